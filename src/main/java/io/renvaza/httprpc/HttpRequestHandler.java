/*
 * Callback the server invokes with each matched request and its response.
 */
package io.renvaza.httprpc;

public interface HttpRequestHandler {

    void handle(HttpRequest request, HttpResponse response);

}
