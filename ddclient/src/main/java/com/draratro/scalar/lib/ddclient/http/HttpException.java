/*
 * Checked exception carrying the HttpResponse kind of failure; it starts as OK until HttpClient
 * sets the real kind.
 */
package com.draratro.scalar.lib.ddclient.http;

public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    HttpResponse mResponse = HttpResponse.OK;

    public HttpResponse getResponse() {
        return mResponse;
    }

    public void setResponse(HttpResponse response) {
        this.mResponse = response;
    }

}
