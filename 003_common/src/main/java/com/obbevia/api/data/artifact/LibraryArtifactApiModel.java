/*
 * Jackson bean holding one vulnerability's id, title and affected components; unknown JSON fields
 * are ignored.
 */
package com.obbevia.api.data.artifact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One vulnerability affecting a matched library, with the affected components and version ranges.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryArtifactApiModel {

    /**
     * Boxed, so a missing id stays null instead of reading as 0.
     */
    private Long id;
    private String title;
    /**
     * Starts empty, so a reply without artifactComponents reads as no components; the setter
     * stores whatever list it is given, null included.
     */
    private List<ArtifactComponent> artifactComponents = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Collection<ArtifactComponent> getArtifactComponents() {
        return artifactComponents;
    }

    public void setArtifactComponents(List<ArtifactComponent> artifactComponents) {
        this.artifactComponents = artifactComponents;
    }
}
