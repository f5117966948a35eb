package com.obbevia.api.data.evidence;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A library the platform matched, as the match answer carries it: its id, coordinates, language
 * and the matched instance (version).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryModel {

    private Long id;
    private String coordinateType;
    private String coordinate1;
    private String coordinate2;
    private String languageType;
    private List<LibraryInstanceModel> instances = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the name of a {@link CoordinateType}
     */
    public String getCoordinateType() {
        return coordinateType;
    }

    public void setCoordinateType(String coordinateType) {
        this.coordinateType = coordinateType;
    }

    public String getCoordinate1() {
        return coordinate1;
    }

    public void setCoordinate1(String coordinate1) {
        this.coordinate1 = coordinate1;
    }

    public String getCoordinate2() {
        return coordinate2;
    }

    public void setCoordinate2(String coordinate2) {
        this.coordinate2 = coordinate2;
    }

    /**
     * @return the name of a {@link LanguageType}, or another language's name
     */
    public String getLanguageType() {
        return languageType;
    }

    public void setLanguageType(String languageType) {
        this.languageType = languageType;
    }

    public List<LibraryInstanceModel> getInstances() {
        return instances;
    }

    public void setInstances(List<LibraryInstanceModel> instances) {
        this.instances = instances;
    }
}
