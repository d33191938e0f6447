package cz.msebera.android.httpclient.i;

/**
 * Stand-in for a type of the obfuscated build of cz.msebera.android.httpclient that the bundled
 * HTTP library was written against, which no registry serves. The context of a request: a(name) gives
 * the attribute of that name.
 */
public interface e {
    Object a(String name);
}
