/*
 * Checks RetryHandler.retryRequest with a handler built from (2, 0) and a context that carries an
 * http.request attribute. The tests cover execution counts, exceptions that are always or never
 * retried, and plain IOExceptions, whose outcome depends on the request in the context.
 */
package com.loopj.android.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

@RunWith(RobolectricTestRunner.class)
public class RetryHandlerTest {
    private final RetryHandler handler = new RetryHandler(2, 0);
    private final HttpContext context = new BasicHttpContext();

    {
        // Set in an instance initializer so that every test's context has a request;
        // otherExceptionsRetryOnlyWithARequest passes a bare context to show the opposite case.
        context.setAttribute("http.request", new HttpGet("http://localhost/"));
    }

    @Test
    public void neverPastMaxRetries() {
        // Count 3 is refused even for an exception type that count 2 retries.
        assertFalse(handler.retryRequest(new NoHttpResponseException("no response"), 3, context));
    }

    @Test
    public void alwaysRetryExceptionsAndTheirSubclassesRetry() {
        assertTrue(handler.retryRequest(new NoHttpResponseException("no response"), 2, context));
        assertTrue(handler.retryRequest(new ConnectException("refused"), 1, context));
    }

    @Test
    public void neverRetryExceptionsDoNot() {
        // Timeouts and SSL failures are not retried, even at the first count.
        assertFalse(handler.retryRequest(new SocketTimeoutException("timeout"), 1, context));
        assertFalse(handler.retryRequest(new SSLException("handshake"), 1, context));
    }

    @Test
    public void otherExceptionsRetryOnlyWithARequest() {
        assertTrue(handler.retryRequest(new IOException("other"), 1, context));
        assertFalse(handler.retryRequest(new IOException("other"), 1, new BasicHttpContext()));
    }
}
