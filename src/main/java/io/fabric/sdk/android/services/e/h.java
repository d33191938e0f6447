/*
 * Groups one instance each of b, f, e, d, a and c.
 */
package io.fabric.sdk.android.services.e;

public class h {
   public b a;
   public f b;
   public e c;
   public d d;
   public a e;
   public c f;
}
