package cz.msebera.android.httpclient.client.f;

import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.f.m;

import java.util.List;

/**
 * Stand-in for a type of the obfuscated build of cz.msebera.android.httpclient that the bundled
 * HTTP library was written against, which no registry serves. Form-encodes pairs with the real
 * URLEncodedUtils.
 */
public class e {
    public static String a(List<m> parameters, String charset) {
        return URLEncodedUtils.format(parameters, charset);
    }
}
