/*
 * Sets up the tracking library in two steps and supplies the params attached to each event.
 * initGlobal creates a GlobalProvider, registers it with the library along with the application
 * and the debug flag, and listens for activity stops. initDelay then builds a Firebase tracker,
 * disabled when debugging. GlobalProvider.provider builds each event's map from the shared cache,
 * the utm fields that ReferrerReceiver sets, and fresh package, device and network lookups. It
 * writes most lookup results back into the cache so that later events skip them.
 */
package org.cocos2dx.javascript.track;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.torvonex.tracking.ParamsProvider;
import com.torvonex.tracking.Tracker;
import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.tracker.FirebaseTracker;
import com.torvonex.tracking.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeZone;

public class Tracking {
    /**
     * Single calls are synchronized by the wrapper, but bulk copying in provider also locks the
     * map itself, since iterating a synchronizedMap needs that lock.
     */
    public static Map<String, Object> cache = Collections.synchronizedMap(new HashMap<>());
    /**
     * These three fields are written by ReferrerReceiver and read in provider, which skips null or
     * empty values.
     */
    public static String utmCampaign;
    public static String utmMedium;
    public static String utmSource;
    /**
     * Set by initGlobal; null until then.
     */
    public static GlobalProvider globalProvider;

    public static void initGlobal(Application application, boolean isDebugging) {
        globalProvider = new GlobalProvider(application);
        // The provider is registered here before any tracker is built, so every later event gets
        // its params.
        new Tracker.Options().setApplication(application)
                .setParamsProvider(globalProvider)
                .setDebug(isDebugging)
                .apply();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
                Utils.isAppInForeground(activity.getApplicationContext());
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void initDelay(Application application, boolean isDebugging, String fcmToken, String utdid) {
        Tracker.Builder builder = new Tracker.Builder();
        FirebaseTracker.FirebaseTrackerBuilder firebaseTrackerBuilder = new FirebaseTracker.FirebaseTrackerBuilder();
        firebaseTrackerBuilder.setContext(application);
        // With isDebugging true the Firebase tracker is built but disabled.
        firebaseTrackerBuilder.setEnabled(!isDebugging);
        builder.addTracker(firebaseTrackerBuilder);
        // Events tracked before this call wait in Tracker's pending queue and reach the Firebase
        // tracker once it is built.
        builder.build();
    }

    /**
     * Called for each event; it returns a new map each time, so changes to the result do not reach
     * the cache.
     */
    public static class GlobalProvider implements ParamsProvider {
        private final Context context;

        public GlobalProvider(Context context) {
            this.context = context;
        }

        public Map<String, Object> provider(Event event) {
            HashMap<String, Object> map = new HashMap<>();
            // Cached values are copied first, and each later null check tests whether a key came
            // from the cache.
            synchronized (Tracking.cache) {
                map.putAll(Tracking.cache);
            }
            if (!TextUtils.isEmpty(Tracking.utmSource)) {
                map.put("utmSource", Tracking.utmSource);
            }

            if (!TextUtils.isEmpty(Tracking.utmMedium)) {
                map.put("utmMedium", Tracking.utmMedium);
            }

            if (!TextUtils.isEmpty(Tracking.utmCampaign)) {
                map.put("utmCampaign", Tracking.utmCampaign);
            }

            try {
                // Any failure or empty id leaves the key uncached, so the lookup is tried again on
                // the next event.
                if (map.get("advertiseId") == null) {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                    String advertiseId = adInfo.getId();
                    if (!TextUtils.isEmpty(advertiseId)) {
                        map.put("advertiseId", advertiseId);
                        Tracking.cache.put("advertiseId", advertiseId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String packageName = this.context.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                map.put("packageName", packageName);
            }

            PackageManager packageManager = this.context.getPackageManager();

            try {
                // Recomputed on every event and never cached; a null or empty installer becomes
                // "unknown".
                String installerPackageName = packageManager.getInstallerPackageName(packageName);
                map.put("installMarket", TextUtils.isEmpty(installerPackageName) ? "unknown" : installerPackageName);
            } catch (Exception ignored) {
            }

            // versionCode acts as the marker for the whole block: every field in it is cached, so
            // later events take them from the cache.
            if (map.get("versionCode") == null) {
                try {
                    // The fields read here do not need GET_PROVIDERS.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
                    map.put("versionCode", String.valueOf(packageInfo.versionCode));
                    Tracking.cache.put("versionCode", String.valueOf(packageInfo.versionCode));
                    map.put("versionName", packageInfo.versionName);
                    Tracking.cache.put("versionName", packageInfo.versionName);
                    map.put("lastUpdateTime", String.valueOf(packageInfo.lastUpdateTime));
                    Tracking.cache.put("lastUpdateTime", String.valueOf(packageInfo.lastUpdateTime));
                    map.put("firstInstallTime", String.valueOf(packageInfo.firstInstallTime));
                    Tracking.cache.put("firstInstallTime", String.valueOf(packageInfo.firstInstallTime));
                } catch (Exception ignored) {
                }

                // These device fields sit inside the versionCode check. If getPackageInfo throws,
                // versionCode stays uncached and they are read and re-cached on every event.
                map.put("osVersion", Build.VERSION.RELEASE);
                Tracking.cache.put("osVersion", Build.VERSION.RELEASE);
                map.put("osName", "Android");
                Tracking.cache.put("osName", "Android");
                map.put("model", Build.MODEL);
                Tracking.cache.put("model", Build.MODEL);
                map.put("manufacturer", Build.MANUFACTURER);
                Tracking.cache.put("manufacturer", Build.MANUFACTURER);
            }

            if (map.get("androidId") == null) {
                try {
                    // A null result is stored as null, so the null check repeats this lookup on
                    // the next event.
                    String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    map.put("androidId", androidId);
                    Tracking.cache.put("androidId", androidId);
                } catch (Exception ignored) {
                }
            }

            if (map.get("uuid") == null) {
                try {
                    // UUIDUtil keeps its own static copy, so this normally reads a file only on
                    // the first call.
                    String uuid = UUIDUtil.getUUID(this.context);
                    map.put("uuid", uuid);
                    Tracking.cache.put("uuid", uuid);
                } catch (Exception ignored) {
                }
            }

            try {
                // Network values change, so they are never cached. With no active network,
                // getActiveNetworkInfo returns null and both keys are left out.
                ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                String typeName = connectivityManager.getActiveNetworkInfo().getTypeName();
                if (!TextUtils.isEmpty(typeName)) {
                    map.put("networkType", typeName);
                }

                String subtypeName = connectivityManager.getActiveNetworkInfo().getSubtypeName();
                if (!TextUtils.isEmpty(subtypeName)) {
                    map.put("networkSubType", subtypeName);
                }
            } catch (Exception ignored) {
            }

            if (map.get("timezone") == null) {
                try {
                    // Uses Joda's default zone; it is cached after the first success and never
                    // refreshed here.
                    String timezone = DateTimeZone.getDefault().getID();
                    map.put("timezone", timezone);
                    Tracking.cache.put("timezone", timezone);
                } catch (Exception ignored) {
                }
            }

            if (map.get("mcc") == null) {
                try {
                    // Configuration.mcc is 0 when it is undefined. That gives "0", which is
                    // non-null, so it stays cached.
                    String mcc = String.valueOf(this.context.getResources().getConfiguration().mcc);
                    map.put("mcc", mcc);
                    Tracking.cache.put("mcc", mcc);
                } catch (Exception ignored) {
                }
            }

            if (map.get("mnc") == null) {
                try {
                    String mnc = String.valueOf(this.context.getResources().getConfiguration().mnc);
                    map.put("mnc", mnc);
                    Tracking.cache.put("mnc", mnc);
                } catch (Exception ignored) {
                }
            }

            // The map has the cached keys plus whatever lookups succeeded; failed lookups leave
            // their keys out.
            return map;
        }
    }
}
