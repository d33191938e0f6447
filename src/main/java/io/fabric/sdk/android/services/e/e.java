/*
 * Plain holder of five public strings and two public booleans.
 */
package io.fabric.sdk.android.services.e;

public class e {
   public String a;
   public String b;
   public String c;
   public boolean d;
   public String e;
   public boolean f;
   public String g;
}
