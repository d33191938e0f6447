package cz.msebera.android.httpclient.client.c;

/**
 * Stand-in for a type of the obfuscated build of cz.msebera.android.httpclient that the bundled
 * HTTP library was written against, which no registry serves. A request; a type only.
 */
public interface i {
}
