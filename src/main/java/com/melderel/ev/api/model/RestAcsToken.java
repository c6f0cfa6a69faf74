package com.melderel.ev.api.model;

/**
 * The UCM server's answer to a token request: the ACS JWT and the whiteboard edge server's
 * addresses inside and outside the data center.
 */
public class RestAcsToken {
    private String acsJsonWebToken;
    private String internalEdgeIp;
    private String externalEdgeIp;

    public String getAcsJsonWebToken() {
        return acsJsonWebToken;
    }

    public String getInternalEdgeIp() {
        return internalEdgeIp;
    }

    public String getExternalEdgeIp() {
        return externalEdgeIp;
    }
}
