package cz.msebera.android.httpclient;

/**
 * Stand-in for a type of the obfuscated build of cz.msebera.android.httpclient that the bundled
 * HTTP library was written against, which no registry serves. An HTTP response; a type only.
 */
public interface q {
}
