/*
 * Plain holder of a single public int field, a, without behavior.
 */
package io.fabric.sdk.android.services.e;

public class f {

    public int a;


}
