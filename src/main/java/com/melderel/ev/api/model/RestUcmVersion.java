package com.melderel.ev.api.model;

/**
 * The UCM server's answer to a version request.
 */
public class RestUcmVersion {
    private String version;

    public String getVersion() {
        return version;
    }
}
