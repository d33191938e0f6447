/*
 * Queues tracking events and exceptions on one serial executor and fans each event out to the
 * configured trackers. Calls made before Builder.build are kept in static pending lists and
 * flushed, exceptions first, once an instance exists. An event gets parameters from an optional
 * per-call provider when its task runs, then from the global provider at dispatch, and is then
 * offered to each tracker in order. Options sets the global debug flag and provider, and can start
 * offline time tracking.
 */
package com.torvonex.tracking;

import android.app.Application;
import android.os.AsyncTask;

import com.logging.core.Logger;
import com.torvonex.tracking.event.Event;
import com.torvonex.tracking.tracker.BaseTracker;
import com.torvonex.tracking.tracker.BaseTracker.BaseTrackerBuilder;
import com.torvonex.tracking.util.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class Tracker {
    private List<com.torvonex.tracking.tracker.Tracker> trackers;
    private ExceptionHandler exceptionHandler;
    private static boolean debugEnabled;
    private static ParamsProvider paramsProvider = ParamsProvider.DEFAULT;
    /**
     * All static methods share this executor, so tasks run one at a time in submission order even
     * though the pool underneath is multi-threaded.
     */
    public static final SerialExecutor executor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    private static volatile Tracker instance;
    /**
     * The pending lists are touched only inside synchronized (lock), from executor tasks.
     */
    private static LinkedList<Throwable> pendingExceptions = new LinkedList<>();
    private static LinkedList<Event> pendingEvents = new LinkedList<>();
    private static final Object lock = new Object();

    private Tracker(Builder builder) {
        exceptionHandler = builder.exceptionHandler;
        // Without a configured handler, exceptions are only printed.
        if(exceptionHandler == null) {
            exceptionHandler = new ExceptionHandler() {
                @Override
                public void handleException(Throwable e, boolean debug) {
                    e.printStackTrace();
                }
            };
        }
        // Each builder becomes one tracker, in the order it was added.
        trackers = new ArrayList<>(builder.trackers.size());
        for(BaseTrackerBuilder trackerBuilder : builder.trackers) {
            trackers.add(BaseTracker.create(trackerBuilder));
        }
    }

    /**
     * Each build replaces the shared instance. The flush is queued on the executor, so it runs
     * after tasks submitted earlier and before later ones.
     */
    private synchronized static Tracker createInstance(Builder builder) {
        instance = new Tracker(builder);
        instance.flushPending();
        return instance;
    }

    private synchronized static Tracker getInstance() {
        return instance;
    }


    private void flushPending() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Exceptions are replayed before events, and each list is cleared only after
                    // its replay.
                    for(Throwable pending : pendingExceptions) {
                        reportException(pending);
                    }
                    pendingExceptions.clear();

                    for(Event pending : pendingEvents) {
                        dispatchEvent(pending);
                    }
                    pendingEvents.clear();
                }
            }
        });
    }

    /**
     * Tracking the event with a parameter.
     * The parameter will overwrite the exists parameter with same name if any.
     *
     * @param e
     * @param paramName
     * @param value
     */
    public static void track(Event e, String paramName, Object value) {
        // A null name or value skips the put, but the event is still tracked.
        if(paramName != null && value != null) {
            e.getParams().put(paramName, value);
        }
        track(e);
    }

    /**
     * Tracking the event.
     * The parameters in the event will be used.
     *
     * @param e
     */
    public static void track(Event e) {
        track(e, null);
    }


    public static void track(final Event event, final ParamsProvider pp) {
        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    // The parameters from pp are added when the task runs, even if
                                    // the event then goes to the pending list. The global provider
                                    // is applied later in dispatchEvent, so its values win on
                                    // clashing keys.
                                    applyParams(event, pp);
                                    Tracker inst = getInstance();
                                    if(inst == null) {
                                        Logger.warn("TK", "TrackingUtil hasn't been initialized. Add event to pending list. " + event.getName());
                                        pendingEvents.add(event);
                                        return;
                                    }
                                    inst.dispatchEvent(event);
                                }
                            }
                        });
    }

    /**
     * Leaves the event unchanged when the event, provider, params map or provided map is null, or
     * when the provided map is empty; otherwise putAll overwrites same-named keys.
     */
    private static void applyParams(Event e, ParamsProvider pp) {
        if(e == null) {
            return;
        }
        if(pp == null) {
            return;
        }
        if(e.getParams() == null) {
            return;
        }
        Map<String, Object> params = pp.provider(e);
        if(params == null || params.isEmpty()) {
            return;
        }
        e.getParams().putAll(params);
    }
    /**
     * Tracking exception with Tracker's ExceptionHandler
     * @param t
     */
    public static void trackException(final Throwable t) {
        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    Tracker inst = getInstance();
                                    if (inst == null) {
                                        Logger.warn("TK", "TrackingUtil hasn't been initialized. Add exception to pending list.");
                                        pendingExceptions.add(t);
                                        return;
                                    }
                                    inst.reportException(t);
                                }
                            }
                        });
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private void reportException(Throwable t) {
        try {
            // The handler's own failures are printed here rather than passed to trackException, so
            // a failing handler cannot queue itself again.
            exceptionHandler.handleException(t, isDebugEnabled());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchEvent(Event e) {
        if(isDebugEnabled()) {
            logEvent(e);
        }
        // Runs after logging, so the debug log shows the event before the global provider's
        // parameters are added.
        applyParams(e, paramsProvider);
        for(com.torvonex.tracking.tracker.Tracker tracker : trackers) {
            try {
                // The event decides how it is delivered to each tracker. A failure in one tracker
                // is queued as an exception, and the remaining trackers still receive the event.
                e.accept(tracker);
            } catch (Exception ex) {
                trackException(ex);
            }
        }
    }

    private void logEvent(Event e) {
        Logger.debug("TK", e.getName() + " : " + Utils.toJson(e.getParams()));
    }

    public static class Builder {
        private List<BaseTrackerBuilder> trackers = new ArrayList<>(4);
        private ExceptionHandler exceptionHandler;

        public Builder addTracker(BaseTrackerBuilder bt) {
            trackers.add(bt);
            return this;
        }

        public Builder setExceptionHandler(ExceptionHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        /**
         * Building also installs the result as the shared instance and flushes anything pending.
         */
        public Tracker build() {
            return createInstance(this);
        }
    }

    public static class Options {
        private Application application;
        private boolean debug;
        private ParamsProvider paramsProvider;
        private boolean offlineTracking;

        public Options() {

        }

        public Options setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Options setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Options setParamsProvider(ParamsProvider paramsProvider) {
            this.paramsProvider = paramsProvider;
            return this;
        }

        public Options setOfflineTracking(boolean offlineTracking) {
            this.offlineTracking = offlineTracking;
            return this;
        }


        /**
         * Writes static state, so the latest call wins. It is independent of the Builder and can
         * run before or after build.
         */
        @SuppressWarnings("ConstantConditions")
        public void apply() {
            Tracker.debugEnabled = debug;

            // A null provider keeps the current one instead of clearing it.
            if(paramsProvider != null)
            {
                Tracker.paramsProvider = paramsProvider;
            }

            // Each apply with offline tracking enabled starts another ScreenTimeTracker.
            if(offlineTracking) {
                ScreenTimeTracker.init(application, debug);
            }
        }
    }

    /**
     * Runs tasks one at a time on the delegate. Each task is wrapped, and when it ends the wrapper
     * schedules the next queued task. An exception thrown by a task goes to trackException, which
     * queues a task of its own.
     */
    public static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> taskQueue = new ArrayDeque<Runnable>();
        private Executor delegate;
        Runnable activeTask;

        public SerialExecutor(Executor executor) {
            this.delegate = executor;
        }

        @Override
        public synchronized void execute(final Runnable r) {
            taskQueue.offer(new Runnable() {
                public void run() {
                    try {
                        if(isDebugEnabled()) {
                            Logger.debug("TK", "threadId: " + Thread.currentThread().getId());
                        }
                        r.run();
                    } catch (Exception e) {
                        trackException(e);
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Only an idle executor is started here; otherwise the running task's wrapper picks up
            // the new task.
            if (activeTask == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            if ((activeTask = taskQueue.poll()) != null) {
                try {
                    delegate.execute(activeTask);
                } catch (RejectedExecutionException e) {
                    // If the delegate rejects the task, it goes back to the head of the queue and
                    // the executor becomes idle, so the next execute call tries it first.
                    taskQueue.addFirst(activeTask);
                    activeTask = null;
                }
            }
        }
    }
}
