package com.google.android.gms.ads.identifier;

import android.content.Context;

/**
 * Stand-in for Play services' advertising id client, which no registry serves: this machine has
 * no Play services, so the id is always null.
 */
public class AdvertisingIdClient {
    /**
     * Main-thread calls pass here; Play services throws.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
