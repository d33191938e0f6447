package com.loopj.android.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.i.e;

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
    private final cz.msebera.android.httpclient.client.c.i request = new cz.msebera.android.httpclient.client.c.i() {
    };
    private final e context = name -> "http.request".equals(name) ? request : null;

    @Test
    public void neverPastMaxRetries() {
        assertFalse(handler.a(new NoHttpResponseException("no response"), 3, context));
    }

    @Test
    public void alwaysRetryExceptionsAndTheirSubclassesRetry() {
        assertTrue(handler.a(new NoHttpResponseException("no response"), 2, context));
        assertTrue(handler.a(new ConnectException("refused"), 1, context));
    }

    @Test
    public void neverRetryExceptionsDoNot() {
        assertFalse(handler.a(new SocketTimeoutException("timeout"), 1, context));
        assertFalse(handler.a(new SSLException("handshake"), 1, context));
    }

    @Test
    public void otherExceptionsRetryOnlyWithARequest() {
        assertTrue(handler.a(new IOException("other"), 1, context));
        assertFalse(handler.a(new IOException("other"), 1, name -> null));
    }
}
