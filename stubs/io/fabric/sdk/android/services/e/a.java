package io.fabric.sdk.android.services.e;

/**
 * Stand-in for a Fabric SDK settings holder, which no registry serves: h only names it.
 */
public class a {
}
