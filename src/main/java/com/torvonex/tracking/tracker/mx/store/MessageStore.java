/*
 * Persists messages as one Gson JSON file each under mx_messages in the app's files directory,
 * named by logId. Because of that naming, add and remove act on the same file for a message, and a
 * second add with the same logId overwrites the first. getAll reads every file back and sorts by
 * tmpId, which is stored with the message, so the order of a pending queue survives a restart.
 */
package com.torvonex.tracking.tracker.mx.store;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.torvonex.tracking.tracker.mx.bean.TrackingMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps each message as a JSON file in the app's private storage until it is removed, so messages
 * never confirmed outlive the process.
 */
public class MessageStore {
    /**
     * LONG_OR_DOUBLE makes whole numbers in params come back as Long and the rest as Double,
     * rather than every number as Double.
     */
    private static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final File dir;

    public MessageStore(Context context) {
        dir = new File(context.getFilesDir(), "mx_messages");
        // The directory is created up front so that add can open its file; mkdirs does nothing if
        // the directory already exists.
        dir.mkdirs();
    }

    public void add(TrackingMessage message) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(message)), StandardCharsets.UTF_8)) {
            gson.toJson(message, writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void remove(TrackingMessage message) {
        // A file that is already gone makes this a no-op.
        file(message).delete();
    }

    /**
     * Every stored message, in tmpId order; a file that can't be read is skipped.
     */
    public List<TrackingMessage> getAll() {
        List<TrackingMessage> messages = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles gives null if the directory is missing or can't be listed, and that case
        // counts as an empty store.
        if (files == null) {
            return messages;
        }
        for (File file : files) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                TrackingMessage message = gson.fromJson(reader, TrackingMessage.class);
                if (message != null) {
                    messages.add(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Collections.sort(messages);
        return messages;
    }

    private File file(TrackingMessage message) {
        return new File(dir, message.logId + ".json");
    }
}
