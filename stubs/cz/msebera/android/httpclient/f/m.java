package cz.msebera.android.httpclient.f;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Stand-in for a type of the obfuscated build of cz.msebera.android.httpclient that the bundled
 * HTTP library was written against, which no registry serves. A name-value pair on the real
 * BasicNameValuePair: a() gives the name and b() the value.
 */
public class m extends BasicNameValuePair {
    public m(String name, String value) {
        super(name, value);
    }

    public String a() {
        return getName();
    }

    public String b() {
        return getValue();
    }
}
