/*
 * Keeps a working file in the root directory wrapped in a q instance and forwards writes, the
 * count and the two state checks to it. a(String) closes that q, moves the file's bytes into the
 * roll-over subdirectory under the given name, and opens a new q on the same path. The roll-over
 * directory is made in the constructor, and the listing and deletion methods read it.
 * File.listFiles returns null when the directory is absent, so a(int) and c() need it to exist.
 */
package io.fabric.sdk.android.services.c;

import android.content.Context;

import io.fabric.sdk.android.services.b.i;
import io.fabric.sdk.android.services.b.q;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class h implements c {
    /**
     * Not final because createRollOverDirectory assigns it; it holds every file moved out by
     * a(String).
     */
    private File rollOverDirectory;
    private final Context context;
    private final File rootDirectory;
    private final String subDirectory;
    private final File workingFile;
    private q queueFile;

    public h(Context context, File rootDirectory, String fileName, String subDirectory) throws IOException {
        this.context = context;
        this.rootDirectory = rootDirectory;
        this.subDirectory = subDirectory;
        this.workingFile = new File(this.rootDirectory, fileName);
        // q is opened before the roll-over directory is made, so if this throws, no directory is
        // created.
        this.queueFile = new q(this.workingFile);
        this.createRollOverDirectory();
    }

    // Makes sure the directory for rolled-over files exists.
    private void createRollOverDirectory() {
        this.rollOverDirectory = new File(this.rootDirectory, this.subDirectory);
        if (!this.rollOverDirectory.exists()) {
            this.rollOverDirectory.mkdirs();
        }
    }

    @Override
    public void a(byte[] data) throws IOException {
        this.queueFile.a(data);
    }

    @Override
    public int a() {
        return this.queueFile.a();
    }

    @Override
    public void a(String fileName) throws IOException {
        // The working file is closed before the move and its q is replaced afterwards, so the path
        // can be copied, deleted and then reopened.
        this.queueFile.close();
        this.move(this.workingFile, new File(this.rollOverDirectory, fileName));
        this.queueFile = new q(this.workingFile);
    }

    // Copies the source file into the target and deletes the source afterwards.
    private void move(File source, File target) throws IOException {
        FileInputStream input = null;
        OutputStream output = null;

        try {
            // The source is deleted in the finally block even when opening or copying throws, so
            // the working file is gone after any call.
            input = new FileInputStream(source);
            output = this.a(target);
            i.a(input, output, new byte[1024]);
        } finally {
            i.a(input, "Failed to close file input stream");
            i.a((Closeable) output, "Failed to close output stream");
            source.delete();
        }

    }

    /**
     * move opens its target through this public method, so a subclass can return a different
     * stream.
     */
    public OutputStream a(File file) throws IOException {
        return new FileOutputStream(file);
    }

    @Override
    public List<File> a(int maxCount) {
        ArrayList<File> result = new ArrayList<>();
        File[] files;
        // Files come in listFiles order, which has no fixed sort.
        int count = (files = this.rollOverDirectory.listFiles()).length;

        for (int index = 0; index < count; ++index) {
            File file = files[index];
            result.add(file);
            // The size check runs after the add, so any maxCount of 1 or less returns one file
            // when any exist; for example, maxCount 0 with 3 files returns 1.
            if (result.size() >= maxCount) {
                break;
            }
        }

        return result;
    }

    @Override
    public void a(List<File> files) {
        // Each file's name goes to i.a with the context before the delete; the delete result is
        // not checked.
        Iterator<File> iterator = files.iterator();

        while (iterator.hasNext()) {
            File file = iterator.next();
            i.a(this.context, String.format("deleting sent analytics file %s", file.getName()));
            file.delete();
        }

    }

    @Override
    public List<File> c() {
        // Arrays.asList gives a fixed-size list backed by the listFiles array.
        return Arrays.asList(this.rollOverDirectory.listFiles());
    }

    @Override
    public void d() {
        // Close errors are swallowed so the delete still runs; queueFile is not replaced here,
        // unlike in a(String).
        try {
            this.queueFile.close();
        } catch (IOException ignored) {
        }

        this.workingFile.delete();
    }

    @Override
    public boolean b() {
        return this.queueFile.b();
    }

    @Override
    public boolean a(int first, int second) {
        return this.queueFile.a(first, second);
    }
}
