/*
 * Plain holder pairing a public string a with a public int b.
 */
package io.fabric.sdk.android.services.e;

public class c {
   public String a;
   public int b;
}
