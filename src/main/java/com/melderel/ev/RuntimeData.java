package com.melderel.ev;

/**
 * The values shared during a run: the UCM server (host or host:port), and what the server's
 * token answer gives for the whiteboard. They are set from network threads and read on the main
 * thread.
 */
public class RuntimeData {
    private static volatile String ucmServer;
    private static volatile String acsJsonWebToken;
    private static volatile String internalEdgeIp;
    private static volatile String externalEdgeIp;
    private static volatile String whiteBoardUrl;
    private static volatile String ucmVersion;

    public static String getUcmServer() {
        return ucmServer;
    }

    public static void setUcmServer(String ucmServer) {
        RuntimeData.ucmServer = ucmServer;
    }

    public static String getAcsJsonWebToken() {
        return acsJsonWebToken;
    }

    public static void setAcsJsonWebToken(String acsJsonWebToken) {
        RuntimeData.acsJsonWebToken = acsJsonWebToken;
    }

    public static String getInternalEdgeIp() {
        return internalEdgeIp;
    }

    public static void setInternalEdgeIp(String internalEdgeIp) {
        RuntimeData.internalEdgeIp = internalEdgeIp;
    }

    public static String getExternalEdgeIp() {
        return externalEdgeIp;
    }

    public static void setExternalEdgeIp(String externalEdgeIp) {
        RuntimeData.externalEdgeIp = externalEdgeIp;
    }

    public static String getWhiteBoardUrl() {
        return whiteBoardUrl;
    }

    public static void setWhiteBoardUrl(String whiteBoardUrl) {
        RuntimeData.whiteBoardUrl = whiteBoardUrl;
    }

    public static String getUcmVersion() {
        return ucmVersion;
    }

    public static void setUcmVersion(String ucmVersion) {
        RuntimeData.ucmVersion = ucmVersion;
    }
}
