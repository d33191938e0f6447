/*
 * Queues tracked events as TrackingMessage objects, keeps them in a MessageStore and uploads them
 * in batches to an HTTP endpoint. track builds the params, type-checks them in debug mode and
 * hands an EnqueueTask to dispatcher; that task numbers the message, adds it to pending and the
 * store, and calls flush, which cuts a batch once enough data waits and posts an UploadTask to
 * uploadExecutor. The upload always posts a ResponseHandler back to dispatcher, which drops sent
 * messages from the store or returns them to pending. After construction, pending, the store and
 * the counter change only under the tracker's lock.
 */
package com.torvonex.tracking.tracker;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.logging.lib.core.Log;
import com.torvonex.tracking.Debug;
import com.torvonex.tracking.ParamsProvider;
import com.torvonex.tracking.ParamsTransformer;
import com.torvonex.tracking.StringTransform;
import com.torvonex.tracking.Tracker.SerialExecutor;
import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.visitor.EventVisitor;
import com.torvonex.tracking.util.Utils;
import com.torvonex.tracking.tracker.mx.store.MessageStore;
import com.torvonex.tracking.tracker.mx.bean.TrackingBody;
import com.torvonex.tracking.tracker.mx.bean.TrackingBodyRSA;
import com.torvonex.tracking.tracker.mx.bean.TrackingMessage;
import com.torvonex.tracking.tracker.mx.bean.TrackingMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executor;

public class MxTracker extends BaseTracker {

    /**
     * Visitor that passes an event on only when the given tracker is an MxTracker; any other
     * tracker is ignored.
     */
    public static final EventVisitor LISTENER = new EventVisitor() {
        @Override
        public void visit(Event event, Tracker tracker) {
            if (tracker instanceof MxTracker) {
                tracker.track(event);
            }
        }
    };

    private Context context;
    private String endpoint;
    private String rsaKey;
    private StringTransform signer;
    private volatile Executor dispatcher;
    private Executor uploadExecutor;
    /**
     * Messages waiting to upload, in TrackingMessage's natural order; as a TreeSet it keeps only
     * one of two messages that compare as equal.
     */
    private TreeSet<TrackingMessage> pending;
    private MessageStore store;
    private int defaultBatchSize;
    private int batchBytes;
    private boolean retryOn400;
    private boolean gzip;
    private int tmpIdCounter;
    /**
     * Static, so every MxTracker shares it; a value of 0 or more replaces defaultBatchSize as the
     * minimum batch size.
     */
    private static volatile int intervalOverride = -1;

    @Override
    public void track(Event event) {
        if (!shouldTrack(event)) {
            return;
        }
        TrackingMessage message = new TrackingMessage(event.getName());
        message.params = buildParams(event);
        if (Debug.isDebug()) {
            for (String key : message.params.keySet()) {
                Object value = message.params.get(key);
                if (value == null) {
                    continue;
                }
                if (!(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Float)
                        && !(value instanceof Double) && !(value instanceof String) && !(value instanceof Boolean)) {
                    throw new RuntimeException("MXTracker only support Integer, Long, Double, String, Boolean types." + event.getName() + " : " + key + " : " + value.toString());
                }
            }
        }
        // The message is not queued here; numbering, storing and flushing run later as an
        // EnqueueTask on dispatcher.
        dispatcher.execute(new EnqueueTask(message));
    }

    private String serialize(List<TrackingMessage> data) {
        TrackingMessages all = new TrackingMessages();
        all.messages = new ArrayList<>(data);
        return Utils.toJson(all);
    }

    private int getBatchSize() {
        return intervalOverride >= 0 ? intervalOverride : defaultBatchSize;
    }

    private void flush(boolean force) {
        // Without a network connection nothing is cut or sent; messages stay in pending and in the
        // store for a later flush.
        if (!Utils.isNetworkConnected(context)) {
            return;
        }
        List<TrackingMessage> uploadData;
        if (force) {
            // A forced flush passes a minimum of 0, so any non-empty pending set is sent;
            // otherwise the minimum is getBatchSize().
            uploadData = collectBatch(0, batchBytes, pending);
        } else {
            uploadData = collectBatch(getBatchSize(), batchBytes, pending);
        }
        if (uploadData.size() == 0) {
            return;
        }
        uploadExecutor.execute(new UploadTask(uploadData));
    }

    /**
     * Polls messages from the front of pending, adding each one's measureSize, and stops once the
     * total reaches maxBytes, so the last message can push a batch past it; an empty pending set
     * gives an empty list. With minimum 4096 and maximum 65536, three messages totalling 3000 go
     * back and an empty list is returned, while messages totalling 5000 are all returned and
     * removed from pending.
     */
    public static List<TrackingMessage> collectBatch(int minBytes, int maxBytes, TreeSet<TrackingMessage> pending) {
        List<TrackingMessage> messages = new LinkedList<>();
        int size = 0;
        while (pending.size() > 0) {
            TrackingMessage m = pending.pollFirst();
            size += measureSize(m);
            messages.add(m);
            if (size >= maxBytes) {
                break;
            }
        }
        if (messages.size() == 0) {
            return messages;
        }
        // not enough data yet: put the messages back and send nothing
        if (size < minBytes) {
            for (TrackingMessage m : messages) {
                pending.add(m);
            }
            return Collections.emptyList();
        }
        return messages;
    }

    /**
     * Approximate size as a character count, not bytes: keys plus value text plus the event name
     * and logId plus 13. With no params, event "play" and a 10-character logId it gives
     * 4+10+13=27. A null param value counts only its key.
     */
    public static int measureSize(TrackingMessage message) {
        if (message == null) return 0;
        int size = 0;
        for (Map.Entry<String, Object> entry : message.params.entrySet()) {
            size += entry.getKey().length();
            Object value = entry.getValue();
            if (value instanceof String) {
                size += ((String) value).length();
            } else if (value instanceof String[]) {
                for (int i = 0; i < ((String[]) value).length; i++) {
                    size += ((String[]) value)[i].length();
                }
            } else if (value != null) {
                size += value.toString().length();
            }
        }
        size += message.event.length() + message.logId.length() + 13;
        return size;
    }

    private class EnqueueTask implements Runnable {
        final TrackingMessage message;

        public EnqueueTask(TrackingMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            // Numbering and storing run under the same lock that ResponseHandler takes, so each
            // message gets a tmpId above every earlier one and flush sees the updated pending set.
            synchronized (MxTracker.this) {
                message.tmpId = ++tmpIdCounter;
                pending.add(message);
                store.add(message);
                flush(false);
            }
        }
    }

    private class UploadTask implements Runnable {
        private List<TrackingMessage> messages;

        public UploadTask(List<TrackingMessage> messages) {
            this.messages = messages;
        }

        @Override
        public void run() {
            // statusCode starts at -1, so if building or posting the body throws, the finally
            // block still posts a ResponseHandler with -1, which is not a success, and the batch
            // returns to pending.
            int statusCode = -1;
            if (messages.size() == 0) {
                return;
            }
            try {
                TrackingBody body;
                if (TextUtils.isEmpty(rsaKey)) {
                    body = new TrackingBody();
                } else {
                    body = new TrackingBodyRSA();
                }
                body.init();
                // Without an RSA key the password is the signer's transform of the body's ts, read
                // after init; with a key, the key itself is the password and the body is a
                // TrackingBodyRSA.
                final String password = TextUtils.isEmpty(rsaKey) ? signer.transform(body.ts) : rsaKey;
                String data = serialize(messages);
                try {
                    byte[] raw = data.getBytes("utf-8");
                    body.setGzip(gzip);
                    // The gzip flag is set on the body and the bytes are compressed before
                    // setRawData, which also gets the debug flag and the password; any failure
                    // here becomes a RuntimeException, still followed by the finally block.
                    body.setRawData(gzip ? Utils.gzip(raw) : raw, Debug.isDebug(), password);

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                String json = Utils.toJson(body);
                if (Debug.isDebug()) {
                    Log.debug("TK.MxTracker", "raw:" + data + " enc:" + json);
                }
                statusCode = Utils.postJson(endpoint,
                        json,
                        15 * 1000,
                        60 * 1000);
                Log.debugf("TK.MxTracker", "send: statusCode: %d", statusCode);
            } finally {
                dispatcher.execute(new ResponseHandler(messages, statusCode));
            }
        }
    }

    private class ResponseHandler implements Runnable {
        private List<TrackingMessage> messages;
        int statusCode;

        public ResponseHandler(List<TrackingMessage> messages, int statusCode) {
            this.messages = messages;
            this.statusCode = statusCode;
        }

        @Override
        public void run() {
            synchronized (MxTracker.this) {
                // On success the batch leaves the store and stays out of pending; any other code,
                // -1 included, puts the messages back into pending, where a later flush can pick
                // them up again while they remain in the store.
                if (isSuccess(statusCode)) {
                    for (TrackingMessage message : messages) {
                        store.remove(message);
                    }
                } else {
                    for (TrackingMessage it : messages) {
                        pending.add(it);
                    }
                }
            }
        }

        private boolean isSuccess(int statusCode) {
            // Without retryOn400, a 400 counts as success and its messages are dropped from the
            // store; with it they are retried.
            return statusCode == 200 || (statusCode == 400 && !retryOn400);
        }
    }

    protected MxTracker(MxTrackerBuilder builder) {
        super(ParamsTransformer.DEFAULT, ParamsProvider.DEFAULT, builder.filter);
        context = builder.context;
        endpoint = builder.endpoint;
        rsaKey = builder.rsaKey;
        gzip = builder.gzip;
        retryOn400 = builder.retryOn400;
        defaultBatchSize = builder.defaultBatchSize;
        batchBytes = builder.batchBytes;
        signer = StringTransform.DEFAULT;
        // Enqueue tasks and response handlers share dispatcher, while uploads use their own
        // uploadExecutor; each wraps AsyncTask.THREAD_POOL_EXECUTOR in a SerialExecutor.
        dispatcher = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        uploadExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        pending = new TreeSet<>();
        store = new MessageStore(context);
        // Messages left by an earlier tracker go back into pending, numbered after their highest
        // tmpId so that their order and that of later messages hold.
        List<TrackingMessage> stored = store.getAll();
        for (TrackingMessage message : stored) {
            tmpIdCounter = Math.max(tmpIdCounter, message.tmpId);
        }
        for (TrackingMessage message : stored) {
            message.tmpId = ++tmpIdCounter;
            pending.add(message);
        }
    }

    public static class MxTrackerBuilder extends BaseTrackerBuilder {
        private Context context;
        private String endpoint;
        private String rsaKey;
        private boolean gzip;
        private boolean retryOn400;
        /**
         * Defaults: a batch goes out once pending messages measure at least 4096 and is cut at
         * 65536, both counted by measureSize.
         */
        private int defaultBatchSize = 4 * 1024;
        private int batchBytes = 64 * 1024;

        @Override
        protected BaseTracker build() {
            return new MxTracker(this);
        }

        public MxTrackerBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public MxTrackerBuilder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public MxTrackerBuilder setRsaKey(String rsaKey) {
            this.rsaKey = rsaKey;
            return this;
        }

        public MxTrackerBuilder setGzip(boolean gzip) {
            this.gzip = gzip;
            return this;
        }

        public MxTrackerBuilder setRetryOn400(boolean retryOn400) {
            this.retryOn400 = retryOn400;
            return this;
        }

        public MxTrackerBuilder setDefaultBatchSize(int defaultBatchSize) {
            this.defaultBatchSize = defaultBatchSize;
            return this;
        }

        public MxTrackerBuilder setBatchBytes(int batchBytes) {
            this.batchBytes = batchBytes;
            return this;
        }
    }
}
