/*
 * Holds a single public string field, a, with no behavior.
 */
package io.fabric.sdk.android.services.e;

public class b {
   public String a;
}
