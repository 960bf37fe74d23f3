package com.galvera.Galvera.communication.http;

/**
 * The request methods that HttpHelper.createRequest can build.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE
}
