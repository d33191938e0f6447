package io.fabric.sdk.android.services.b;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Fabric SDK's common utilities, which no registry serves: stream copy, quiet
 * close and logging.
 */
public class i {
    private static final String TAG = "Fabric";

    public static void a(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static void a(Closeable closeable, String message) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e(TAG, message, e);
        }
    }

    public static void a(Context context, String message) {
        Log.d(TAG, message);
    }
}
