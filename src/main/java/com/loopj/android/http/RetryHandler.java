/*
 * Decides whether the HTTP client should retry a failed request, and pauses between attempts.
 * Exceptions are matched by type against two static sets. Always-retry types win over never-retry
 * types, and an exception in neither set is retried until the attempt limit is reached.
 */
package com.loopj.android.http;

import android.os.SystemClock;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

class RetryHandler implements HttpRequestRetryHandler {
    private final int maxRetries;
    private final int retryIntervalMs;

    private static final HashSet<Class<?>> alwaysRetryExceptions;
    private static final HashSet<Class<?>> neverRetryExceptions;
    
    static {
        alwaysRetryExceptions = new HashSet<Class<?>> ();
        alwaysRetryExceptions.add(NoHttpResponseException.class); // retry on "The target server failed to respond"
        alwaysRetryExceptions.add(UnknownHostException.class); // retry on "No address associated with hostname"
        alwaysRetryExceptions.add(SocketException.class); // retry on "Connection reset"

        neverRetryExceptions = new HashSet<Class<?>> ();
        neverRetryExceptions.add(InterruptedIOException.class); // never retry if timeout
        neverRetryExceptions.add(SSLException.class); // never retry when ssl handshake failed
    }
    
    public RetryHandler (int maxRetries, int retryIntervalMs) {
        this.maxRetries = maxRetries;
        this.retryIntervalMs = retryIntervalMs;
    }
    
    /**
     * Adds to the static set that every instance shares, so it changes retry decisions for all
     * handlers.
     */
    static void addAlwaysRetryException(Class<?> exception) {
        alwaysRetryExceptions.add(exception);
    }

    @Override
    public boolean retryRequest (IOException exception, int executionCount, HttpContext context) {
        boolean retry = true; // 默认为重试，以下按重试白名单和黑名单排除
        // The attempt limit is checked first. With maxRetries 3, the fourth execution is never
        // retried, even for an always-retry exception.
        if (executionCount > maxRetries) {
            retry = false;
        } else if (containsInstanceOf (alwaysRetryExceptions, exception)) {
            retry = true;
        } else if (containsInstanceOf(neverRetryExceptions, exception)) {
            retry = false;
        }
        // Without the request stored in the context there is nothing to resend, so no retry is
        // offered.
        if (retry && ((HttpUriRequest) context.getAttribute("http.request")) == null) {
            return false;
        }
        // The pause blocks the calling thread for retryIntervalMs before the client resends.
        if (retry) SystemClock.sleep (retryIntervalMs);
        else exception.printStackTrace();
        return retry;
    }

    /**
     * Uses isInstance, so subclasses of a listed type also match.
     */
    protected boolean containsInstanceOf (HashSet<Class<?>> exceptions, Throwable e) {
        for (Class<?> c: exceptions) {
            if (c.isInstance(e)) return true;
        }
        return false;
    }
}
