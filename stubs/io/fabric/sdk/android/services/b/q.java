package io.fabric.sdk.android.services.b;

import com.squareup.tape.QueueFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Fabric SDK's queue file, which no registry serves: tape's QueueFile, with the
 * bytes in use counted from its header and entries.
 */
public class q extends QueueFile {
    private static final int HEADER_BYTES = 16;
    private static final int ENTRY_HEADER_BYTES = 4;

    public q(File file) throws IOException {
        super(file);
    }

    public void a(byte[] data) throws IOException {
        add(data);
    }

    public synchronized int a() {
        final int[] used = {HEADER_BYTES};
        try {
            forEach(new ElementReader() {
                @Override
                public void read(InputStream in, int length) {
                    used[0] += ENTRY_HEADER_BYTES + length;
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return used[0];
    }

    public boolean b() {
        return isEmpty();
    }

    public boolean a(int dataBytes, int maxBytes) {
        return a() + ENTRY_HEADER_BYTES + dataBytes <= maxBytes;
    }
}
