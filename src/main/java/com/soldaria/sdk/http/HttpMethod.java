/*
 * Enumerates the four supported HTTP methods and maps them to and from their exact upper-case
 * names, which HttpClient passes to setRequestMethod.
 */
package com.soldaria.sdk.http;

public enum HttpMethod {
    GET, POST, PUT, DELETE;

    /**
     * Matching is case-sensitive, so "get" throws IllegalArgumentException; a null name throws
     * NullPointerException from the string switch.
     */
    public static HttpMethod fromName(String repr) {
        switch (repr) {
            case "GET":
                return GET;
            case "POST":
                return POST;
            case "PUT":
                return PUT;
            case "DELETE":
                return DELETE;
            default:
                throw new IllegalArgumentException("Invalid http method: <" + repr + ">");
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
            default:
                throw new IllegalArgumentException("Invalid http method: <" + this + ">");
        }
    }
}
//end of enum HttpMethod
