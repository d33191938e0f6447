package cz.msebera.android.httpclient.client;

import cz.msebera.android.httpclient.i.e;

import java.io.IOException;

/**
 * Stand-in for a type of the obfuscated build of cz.msebera.android.httpclient that the bundled
 * HTTP library was written against, which no registry serves. Decides whether a failed request is
 * retried.
 */
public interface h {
    boolean a(IOException exception, int executionCount, e context);
}
