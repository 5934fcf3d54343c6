package com.cyrotia.audioguide.data.sqllite;

/** The city (destination) whose guide is loaded: here only its logo, [mobile, tablet]. */
public class DestinationDAO {

    private String[] logo;

    public String[] getLogo() {
        return logo;
    }
}
