package com.torvonex.tracking.tracker.mx.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One tracked event as uploaded; tmpId orders the messages waiting to be sent.
 */
public class TrackingMessage implements Comparable<TrackingMessage> {
    public String event;
    public String logId;
    public Map<String, Object> params = new HashMap<>();
    /**
     * Not set here. compareTo uses only tmpId, so two messages with equal tmpId count as equal,
     * and a TreeSet keeps one of them.
     */
    public int tmpId;

    public TrackingMessage(String event) {
        this.event = event;
        // Random per message. MessageStore names each file by it.
        this.logId = UUID.randomUUID().toString();
    }

    @Override
    public int compareTo(TrackingMessage other) {
        return Integer.compare(tmpId, other.tmpId);
    }
}
