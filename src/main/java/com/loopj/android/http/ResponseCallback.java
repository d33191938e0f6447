/*
 * Callback contract for one HTTP request's lifecycle: start, redirect, header, response, retry,
 * cancel, failure and finish notifications, plus state queries and writing a response body to a
 * file.
 */
package com.loopj.android.http;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.net.URI;

public interface ResponseCallback {
    boolean isFinished ();
    boolean isCancelled();
    public void onStart();

    public void onFinish();
    
    public void onRedirect(final URI url);
    
    public void onRedirectResponse(ResponseCallback from, HttpResponse response);

    public void onCancel();

    public void onResponse(ResponseCallback from, HttpResponse response);

    public void onResponseHeaders(Header[] headers);

    /**
     * A failure carries the status code, headers and raw body alongside the error.
     */
    public void onFailure(final int statusCode, final Header[] headers,
                          final byte[] responseBody, final Throwable error);

    public void onRetry(final int retryNo);
    public void writeResponseToFile(HttpResponse response) throws java.io.FileNotFoundException;

}
