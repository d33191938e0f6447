package io.fabric.sdk.android.services.c;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the Fabric SDK's event storage interface, which no registry serves: the methods
 * that its queue-file storage h implements.
 */
public interface c {
    void a(byte[] data) throws IOException;

    int a();

    void a(String fileName) throws IOException;

    List<File> a(int maxCount);

    void a(List<File> files);

    List<File> c();

    void d();

    boolean b();

    boolean a(int dataBytes, int maxBytes);
}
