/*
 * A read-only holder filled by JSON parsing and offering getters only; AppConfig.setUpdater stores
 * it as JSON and getUpdater reads it back with Gson, so the field names must match the stored
 * JSON.
 */
package com.belsatec.weight.model;

/**
 * An app version offered by the server (/app/version.imybest): version is the versionCode it
 * carries, url where to get it, content the text shown, force whether it must be taken.
 */
public class Version {

    private int version;
    private boolean newVersion;
    private boolean force;
    private String url;
    private String content;

    public int getVersion() {
        return version;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public boolean isForce() {
        return force;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
