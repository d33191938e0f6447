/*
 * Plain holder of three public boolean fields, with no methods.
 */
package io.fabric.sdk.android.services.e;

public class d {
   public boolean a;
   public boolean b;
   public boolean c;
}
