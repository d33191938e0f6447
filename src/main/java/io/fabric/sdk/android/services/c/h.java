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
    private File f;
    private final Context a;
    private final File b;
    private final String c;
    private final File d;
    private q e;

    public h(Context context, File rootDirectory, String fileName, String subDirectory) throws IOException {
        this.a = context;
        this.b = rootDirectory;
        this.c = subDirectory;
        this.d = new File(this.b, fileName);
        this.e = new q(this.d);
        this.e();
    }

    // Makes sure the directory for rolled-over files exists.
    private void e() {
        this.f = new File(this.b, this.c);
        if (!this.f.exists()) {
            this.f.mkdirs();
        }
    }

    @Override
    public void a(byte[] data) throws IOException {
        this.e.a(data);
    }

    @Override
    public int a() {
        return this.e.a();
    }

    @Override
    public void a(String fileName) throws IOException {
        this.e.close();
        // Closing the writer before the copy lets every buffered byte reach the file; a fresh
        // writer on the same path is then opened so later writes start an empty file.
        this.a(this.d, new File(this.f, fileName));
        this.e = new q(this.d);
    }

    // Copies the source file into the target and deletes the source afterwards.
    private void a(File source, File target) throws IOException {
        FileInputStream input = null;
        OutputStream output = null;

        try {
            input = new FileInputStream(source);
            output = this.a(target);
            i.a(input, output, new byte[1024]);
        } finally {
            i.a(input, "Failed to close file input stream");
            i.a((Closeable) output, "Failed to close output stream");
            // The source is deleted even when the copy throws, so a failed rollover can lose that
            // data rather than roll it twice.
            source.delete();
        }

    }

    public OutputStream a(File file) throws IOException {
        return new FileOutputStream(file);
    }

    @Override
    public List<File> a(int maxCount) {
        ArrayList<File> result = new ArrayList<>();
        File[] files;
        // The listing has no set order, so which files fill the batch is not fixed; a missing or
        // unreadable directory makes listFiles return null and this throws.
        int count = (files = this.f.listFiles()).length;

        for (int index = 0; index < count; ++index) {
            File file = files[index];
            result.add(file);
            // A maxCount of zero or less still returns one file, since the check runs after the
            // add.
            if (result.size() >= maxCount) {
                break;
            }
        }

        return result;
    }

    @Override
    public void a(List<File> files) {
        Iterator iterator = files.iterator();

        while (iterator.hasNext()) {
            File file = (File) iterator.next();
            i.a(this.a, String.format("deleting sent analytics file %s", file.getName()));
            file.delete();
        }

    }

    @Override
    public List<File> c() {
        // Throws if the rollover directory cannot be listed, since listFiles then returns null.
        return Arrays.asList(this.f.listFiles());
    }

    @Override
    public void d() {
        try {
            this.e.close();
        } catch (IOException ignored) {
            ;
        }

        // Only the current working file is removed; files already rolled into the subdirectory
        // stay.
        this.d.delete();
    }

    @Override
    public boolean b() {
        return this.e.b();
    }

    @Override
    public boolean a(int first, int second) {
        return this.e.a(first, second);
    }
}
