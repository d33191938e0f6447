package com.torvonex.tracking.tracker.mx.bean;

import java.util.List;

/**
 * The messages of one upload, serialized together.
 */
public class TrackingMessages {
    /**
     * Serialized as the "messages" array that MxTrackerTest.decode reads back.
     */
    public List<TrackingMessage> messages;
}
