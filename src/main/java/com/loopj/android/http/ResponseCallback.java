package com.loopj.android.http;

import java.net.URI;

/**
 * Request lifecycle hooks: isFinished and isCancelled report state, the others are notifications.
 * writeResponseToFile may throw FileNotFoundException.
 */
public interface ResponseCallback {
    boolean isFinished ();
    boolean isCancelled();
    public void onStart();

    public void onFinish();
    
    public void onRedirect(final URI url);
    
    public void onRedirectResponse(ResponseCallback from, cz.msebera.android.httpclient.q response);

    public void onCancel();

    public void onResponse(ResponseCallback from, cz.msebera.android.httpclient.q response);

    public void onResponseHeaders(cz.msebera.android.httpclient.d_2[] headers);

    public void onFailure(final int statusCode, final cz.msebera.android.httpclient.d_2[] headers,
                          final byte[] responseBody, final Throwable error);

    public void onRetry(final int retryNo);
    public void writeResponseToFile(cz.msebera.android.httpclient.q response) throws java.io.FileNotFoundException;

}
