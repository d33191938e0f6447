/*
 * Runs MxTracker against a local HttpServer that records each posted body and answers with a
 * status the test can set. It also watches the MessageStore directory the tracker uses, so each
 * test sees both what was posted and what stays stored. decode reverses the body encoding to read
 * the posted messages. The tests cover batching, which responses keep messages, offline storage
 * picked up by the next tracker, RSA bodies, debug type checks, and the static batching helpers.
 */
package com.torvonex.tracking.tracker;

import static com.torvonex.tracking.TestSupport.setConnected;
import static com.torvonex.tracking.TestSupport.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.torvonex.tracking.ParamsProvider;
import com.torvonex.tracking.StringTransform;
import com.torvonex.tracking.Tracker;
import com.torvonex.tracking.event.DispatchingEvent;
import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.tracker.mx.bean.TrackingMessage;
import com.torvonex.tracking.tracker.mx.store.MessageStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MxTrackerTest {
    /**
     * Bodies arrive on the server's thread, and a blocking queue lets tests wait for them with a
     * timeout.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    /**
     * Atomic so that a test can change the status the server's handler thread sends.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    private HttpServer server;
    private Application app;
    private MessageStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A store on the same app files directory reads the same mx_messages files that the
        // tracker writes.
        store = new MessageStore(app);
        setConnected(true);
        // Options are global, so the provider is reset to the default here.
        new Tracker.Options().setParamsProvider(ParamsProvider.DEFAULT).apply();
        // Port 0 takes any free port, and builder reads it back for the endpoint.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        new Tracker.Options().setDebug(false).apply();
    }

    @Test
    public void eventsWaitForABatchThenOnePostCarriesThem() throws Exception {
        // gzip makes decode gunzip, and the batch size of 100 holds the first event back, unlike
        // the 0 that builder() sets.
        new Tracker.Builder().addTracker(builder().setGzip(true).setDefaultBatchSize(100)).build();
        Event first = new DispatchingEvent("first", MxTracker.LISTENER);
        first.getParams().put("note", null);
        Tracker.track(first);
        // The first event alone produces no post within half a second.
        assertNull(bodies.poll(500, MILLISECONDS));

        Tracker.track(new DispatchingEvent("second", MxTracker.LISTENER), "level", 2);
        // One post carries both events in the order tracked, and the null note does not stop the
        // upload.
        JSONArray messages = decode(bodies.poll(10, SECONDS), null);
        assertEquals(2, messages.length());
        assertEquals("first", messages.getJSONObject(0).getString("event"));
        assertEquals(2, messages.getJSONObject(1).getJSONObject("params").getInt("level"));
        // After the 200 answer, the stored copies are removed.
        waitFor(() -> store.getAll().isEmpty());
    }

    @Test
    public void responseDecidesWhetherMessagesStay() throws Exception {
        // A 200, or a 400 without retryOn400, drops the message. A 500, or a 400 with retryOn400,
        // keeps it pending and stored.
        assertStays(200, false, false);
        assertStays(500, false, true);
        assertStays(400, false, false);
        assertStays(400, true, true);
    }

    @Test
    public void offlineNothingIsPostedAndTheNextTrackerSendsTheStore() throws Exception {
        setConnected(false);
        BaseTracker.create(builder()).track(new Event("offline"));
        // While offline, the message is only stored and never posted.
        waitFor(() -> store.getAll().size() == 1);
        assertNull(bodies.poll(300, MILLISECONDS));

        setConnected(true);
        // A new tracker sends the stored message ahead of its own, in one post.
        BaseTracker.create(builder()).track(new Event("online"));
        JSONArray messages = decode(bodies.poll(10, SECONDS), null);
        assertEquals("offline", messages.getJSONObject(0).getString("event"));
        assertEquals("online", messages.getJSONObject(1).getString("event"));
    }

    @Test
    public void rsaBodyDecryptsWithThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives the 128-byte encrypted blocks that decode assumes, and 300
        // characters of text need several of them.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        Event event = new Event("secret");
        event.getParams().put("text", "x".repeat(300));
        BaseTracker.create(builder().setRsaKey(publicKey)).track(event);

        JSONObject message = decode(bodies.poll(10, SECONDS), pair.getPrivate()).getJSONObject(0);
        assertEquals("x".repeat(300), message.getJSONObject("params").getString("text"));
    }

    @Test
    public void debugRejectsOtherParamTypes() {
        new Tracker.Options().setDebug(true).apply();
        Event event = new Event("odd");
        event.getParams().put("when", new Object());
        // In debug, a param of a type the tracker does not accept makes track throw.
        assertThrows(RuntimeException.class, () -> BaseTracker.create(builder()).track(event));
    }

    @Test
    public void collectBatchAndMeasureSize() {
        TrackingMessage play = message("play", 1);
        // A fixed ten-character logId makes the size depend only on the event and params; adding
        // lvl = 12 raises the size from 27 to 32.
        assertEquals(27, MxTracker.measureSize(play));
        TrackingMessage level = message("play", 2);
        level.params.put("lvl", 12);
        assertEquals(32, MxTracker.measureSize(level));

        // The TreeSet orders by tmpId through compareTo and would drop a message whose tmpId
        // equals another's; here play, level and a have 1, 2 and 3.
        TreeSet<TrackingMessage> pending = new TreeSet<>(List.of(message("a", 3), play, level));
        // With limits 0 and 50, play and level come out of the three pending messages in tmpId
        // order and are removed from pending, which leaves a.
        assertEquals(List.of(play, level), MxTracker.collectBatch(0, 50, pending));
        assertTrue(MxTracker.collectBatch(100, 1000, pending).isEmpty());
        assertEquals(1, pending.size());
        // Limits 100 and 1000 take nothing, while limits 0 and 10 still yield the single remaining
        // message.
        assertEquals(1, MxTracker.collectBatch(0, 10, pending).size());
    }

    private void assertStays(int code, boolean retryOn400, boolean stays) throws Exception {
        status.set(code);
        MxTracker tracker = (MxTracker) BaseTracker.create(builder().setRetryOn400(retryOn400));
        tracker.track(new Event("sent"));
        assertNotNull(bodies.poll(10, SECONDS));
        if (stays) {
            // A kept message stays both in the tracker's pending set and in the store.
            waitFor(() -> pendingSize(tracker) == 1);
            assertEquals(1, store.getAll().size());
        } else {
            waitFor(() -> store.getAll().isEmpty());
            assertEquals(0, pendingSize(tracker));
        }
        // The store is cleared so that the next case's new tracker has no leftover to send.
        for (TrackingMessage message : store.getAll()) {
            store.remove(message);
        }
    }

    private static int pendingSize(MxTracker tracker) {
        try {
            Field pending = MxTracker.class.getDeclaredField("pending");
            pending.setAccessible(true);
            // The set's size is read while holding the tracker's monitor, so the read does not
            // interleave with code synchronized on the tracker.
            synchronized (tracker) {
                return ((Set<?>) pending.get(tracker)).size();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private MxTracker.MxTrackerBuilder builder() {
        // Batch size 0 is what lets the single-event tests get a post right away.
        return new MxTracker.MxTrackerBuilder().setContext(app).setDefaultBatchSize(0)
                .setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/track");
    }

    private static TrackingMessage message(String event, int tmpId) {
        TrackingMessage message = new TrackingMessage(event);
        // The expected sizes in collectBatchAndMeasureSize are counted with this fixed
        // ten-character logId.
        message.logId = "0123456789";
        message.tmpId = tmpId;
        return message;
    }

    /** Base64, then decrypt (AES under the signature of ts, or RSA), then gunzip when gzip is set. */
    private static JSONArray decode(String body, PrivateKey rsaKey) throws Exception {
        JSONObject json = new JSONObject(body);
        byte[] data = Base64.getDecoder().decode(json.getString("data"));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        if (rsaKey == null) {
            // The AES password is derived from the body's ts, and the key is its MD5 digest,
            // matching TrackingBody.setRawData.
            String password = StringTransform.DEFAULT.transform(json.getString("ts"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes(UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            raw.writeBytes(cipher.doFinal(data));
        } else {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsaKey);
            // Decrypts 128 bytes at a time, the block size of the 1024-bit test key.
            for (int offset = 0; offset < data.length; offset += 128) {
                raw.writeBytes(cipher.doFinal(data, offset, 128));
            }
        }
        byte[] bytes = raw.toByteArray();
        // Gunzip comes after decryption, because the tracker gzips before encrypting.
        if (json.getBoolean("gzip")) {
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        return new JSONObject(new String(bytes, UTF_8)).getJSONArray("messages");
    }
}
