/*
 * Exposes status as a public field with no accessors; readers read it directly.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.enums.ServerStatus;

/**
 * Body of a server's /management/health endpoint, {"status":"UP"}. Not wrapped in FCSResponse.
 * status is null when the key is absent or names no ServerStatus constant.
 */
public class ServerHealthResponse {

    public ServerStatus status;

}
