package com.obbevia.api.data.evidence;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.obbevia.api.data.methods.MethodModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One version of a matched library, with the public methods it defines (sent when asked for).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryInstanceModel {

    private String libraryVersion;
    private List<MethodModel> publicMethods = new ArrayList<>();

    public String getLibraryVersion() {
        return libraryVersion;
    }

    public void setLibraryVersion(String libraryVersion) {
        this.libraryVersion = libraryVersion;
    }

    public List<MethodModel> getPublicMethods() {
        return publicMethods;
    }

    public void setPublicMethods(List<MethodModel> publicMethods) {
        this.publicMethods = publicMethods;
    }
}
