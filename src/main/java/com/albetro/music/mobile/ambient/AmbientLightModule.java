/*
 * Exposes the OEM ambient lighting, driven through AmbientController, to React Native as the
 * native module AmbientLightControl. The bridge calls connect, frame and command run as tasks on
 * one worker thread, so controller access is serialized. A scheduled watchdog thread enforces a
 * 4000 ms limit per request and a 1500 ms lease per frame. Several events funnel into release(),
 * which queues at most one restore of the OEM state: a frame with no newer one inside its lease, a
 * playback stop or error broadcast, a host pause while not playing, a failed request and a
 * timed-out one. The worker monitor guards the counters and flags these threads share.
 */
package com.albetro.music.mobile.ambient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.LifecycleState;
import com.obdanor.trackplayer.service.MusicService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class AmbientLightModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final long COMMAND_TIMEOUT_MS = 4000L;
    private static final long FRAME_LEASE_MS = 1500L;
    private static final long FRAME_LOG_THRESHOLD_MS = 1000L;

    private final ReactApplicationContext context;
    /**
     * One thread with a queue of four; run() refuses new requests once three are queued, so
     * release()'s single restore task still fits.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4));
    /**
     * Runs request timeouts, frame leases and restore deadlines; the remove-on-cancel policy keeps
     * the many cancelled lease timers from piling up in its queue.
     */
    private final ScheduledThreadPoolExecutor watchdog = new ScheduledThreadPoolExecutor(1);
    private AmbientController lights;
    /**
     * Numbers requests for log lines only; incremented under the worker lock.
     */
    private long requestId;
    /**
     * Bumped by every frame() call; a lease timer restores only if its captured revision is still
     * the latest.
     */
    private long frameRevision;
    /**
     * True while a restore task is queued or running, so repeated release() calls collapse into
     * one task.
     */
    private boolean restoreQueued;
    /**
     * Pending lease timer, guarded by this object's monitor via cancelRestore().
     */
    private ScheduledFuture<?> restoreTimer;
    /**
     * Written by the broadcast receiver and read on the worker thread, hence volatile.
     */
    private volatile boolean playing;
    /**
     * Set under the worker lock together with worker shutdown, so release() never calls execute on
     * a shut-down worker.
     */
    private volatile boolean closed;
    /**
     * Touched only on the worker thread; remembers the last logged output state so the transition
     * to running is logged once.
     */
    private String outputMode;

    AmbientLightModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        watchdog.setRemoveOnCancelPolicy(true);
        // Needed so onHostPause and onHostDestroy can restore lighting when nothing is playing.
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "AmbientLightControl";
    }

    @Override
    public void initialize() {
        super.initialize();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(playbackReceiver,
            new IntentFilter("com.obdanor.trackplayer.event"));
    }

    @Override
    public void invalidate() {
        // Unregistering first stops broadcasts from calling release() during teardown; release()
        // must run before closed is set, because it returns early once closed.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(playbackReceiver);
        context.removeLifecycleEventListener(this);
        release();
        synchronized (worker) {
            closed = true;
            // shutdown() still runs already queued tasks, so the restore just queued completes.
            worker.shutdown();
        }
        watchdog.shutdown();
        super.invalidate();
    }

    @ReactMethod
    public void connect(Promise promise) {
        run("connect", promise, () -> {
            // Created lazily on the worker thread; every other path treats a null controller as
            // not connected.
            if (lights == null) lights = new AmbientController(context);
            return lights.getStateMap();
        });
    }

    @ReactMethod
    public void frame(int argb, boolean album, Promise promise) {
        final long revision;
        synchronized (worker) {
            // The revision is taken under the same lock the lease timer checks, e.g. frame 5's
            // timer does nothing once frame 6 has set frameRevision to 6.
            revision = ++frameRevision;
            // Cancels the previous lease at once so it cannot restore while this frame waits in
            // the queue.
            cancelRestore();
            run("frame", promise, () -> {
                boolean factoryMedia = MusicService.isFactoryMediaActive();
                // When MusicService.isFactoryMediaActive() is true, playback is not running, or connect() never ran, the
                // lighting is restored instead of applied.
                if (factoryMedia || !playing || lights == null) {
                    release();
                    return factoryMedia ? "factory" : Boolean.FALSE;
                }
                // A rejected write restores; the result is "released" when the controller reports
                // the OEM side took over, otherwise false.
                if (!lights.applyFrameRgb(argb)) {
                    release();
                    return lights.isOemYielded() ? "released" : Boolean.FALSE;
                }
                cancelRestore();
                synchronized (this) {
                    // Restore the OEM lighting unless a newer frame arrives within the lease.
                    restoreTimer = watchdog.schedule(() -> {
                        synchronized (worker) {
                            if (revision == frameRevision) release();
                        }
                    }, FRAME_LEASE_MS, TimeUnit.MILLISECONDS);
                }
                if (!"running".equals(outputMode)) {
                    outputMode = "running";
                    Log.i("LxAmbient", "Light output=running, factoryMedia=" + factoryMedia);
                }
                return "running";
            });
        }
    }

    @ReactMethod
    public void command(int type, int color, Promise promise) {
        run("command", promise, () -> {
            // Writes need a connected controller, no factory media and a resumed app; the
            // IllegalStateException message reaches JS under LIGHT_UNAVAILABLE.
            if (!canWrite() || !lights.applyLighting(type, color)) {
                throw new IllegalStateException("原车未确认灯光操作");
            }
            return null;
        });
    }

    @ReactMethod
    public void release() {
        cancelRestore();
        synchronized (worker) {
            if (closed || restoreQueued) return;
            restoreQueued = true;
            // When called from a worker task, as frame() does, this restore is queued behind that
            // task rather than run inline.
            worker.execute(() -> {
                Thread current = Thread.currentThread();
                long startedNs = System.nanoTime();
                long restoreLimitNs = COMMAND_TIMEOUT_MS * 1_000_000L;
                // The deadline runs from the restore's own start, giving it the full 4000 ms
                // regardless of queue wait.
                AmbientController.setDeadline(startedNs + restoreLimitNs);
                ScheduledFuture<?> restoreDeadline = null;
                try {
                    // schedule() throws RejectedExecutionException once the watchdog is shut down,
                    // as after invalidate(), even just after the check; the restore runs either way.
                    if (!watchdog.isShutdown()) try {
                        restoreDeadline = watchdog.schedule(() -> {
                            Log.w("LxAmbient", "OEM restore timed out; journal retained for retry");
                            current.interrupt();
                        }, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException shutDown) {}
                    restore();
                } finally {
                    // Cancelled without interrupting so the timer cannot interrupt whatever task
                    // the worker runs next.
                    if (restoreDeadline != null) restoreDeadline.cancel(false);
                    AmbientController.clearDeadline();
                    synchronized (worker) {
                        // Cleared only after the restore finishes, so a release() during the
                        // restore is dropped rather than queued twice.
                        restoreQueued = false;
                    }
                }
            });
        }
    }

    @Override
    public void onHostResume() {}

    @Override
    public void onHostPause() {
        // While music plays the lighting keeps running in the background; otherwise it is
        // restored.
        if (!playing) release();
    }

    @Override
    public void onHostDestroy() {
        if (!playing) release();
    }

    private void run(String name, Promise promise, Callable<?> call) {
        // Whichever of the task or the timeout sets this first settles the promise; the other
        // drops its result.
        AtomicBoolean finished = new AtomicBoolean();
        AtomicReference<ScheduledFuture<?>> timeoutRef = new AtomicReference<>();
        long received = System.nanoTime();
        final long id;
        synchronized (this.worker) {
            id = ++requestId;
        }
        FutureTask<Void> task = new FutureTask<>(new RequestTask(
            received, call, finished, promise, id, name, timeoutRef));
        // run() may be entered while frame() already holds this lock; Java monitors are reentrant.
        synchronized (worker) {
            // Refuse new requests while the single worker is backed up.
            if (closed || worker.getQueue().size() >= 3) {
                promise.reject("LIGHT_BUSY", "原车灯光服务忙，正在等待恢复");
                return;
            }
            try {
                // The timeout is stored before execute so the task's finally block always finds it
                // to cancel.
                timeoutRef.set(watchdog.schedule(() -> {
                    if (!finished.compareAndSet(false, true)) return;
                    // cancel(true) interrupts a running task, and remove() drops one still queued.
                    task.cancel(true);
                    worker.remove(task);
                    Log.w("LxAmbient", "Request " + id + " " + name
                        + " timed out; late writes discarded");
                    release();
                    promise.reject("LIGHT_TIMEOUT", "原车灯光响应超时，正在重试");
                }, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS));
                worker.execute(task);
            } catch (RejectedExecutionException e) {
                task.cancel(false);
                ScheduledFuture<?> timeout = timeoutRef.get();
                if (timeout != null) timeout.cancel(false);
                if (finished.compareAndSet(false, true)) {
                    promise.reject("LIGHT_BUSY", "原车灯光连接已关闭");
                }
            }
        }
    }

    private boolean canWrite() {
        return lights != null && !MusicService.isFactoryMediaActive()
            && context.getLifecycleState() == LifecycleState.RESUMED;
    }

    private synchronized void cancelRestore() {
        if (restoreTimer != null) {
            restoreTimer.cancel(false);
            restoreTimer = null;
        }
    }

    private void restore() {
        cancelRestore();
        // Cleared so the next successful frame logs the running transition again.
        outputMode = null;
        if (lights == null) return;
        try {
            lights.restoreState();
        } catch (Exception | LinkageError e) {
            Log.w("LxAmbient", "OEM lighting restore deferred", e);
        }
    }

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String event = intent.getStringExtra("event");
            // Other events leave playing unchanged.
            if (!"playback-state".equals(event)
                && !"playback-error".equals(event)) return;
            BaseBundle data = intent.getBundleExtra("data");
            // playing is true only for a playback-state event whose state equals STATE_PLAYING. An
            // error event or any other state ends it and restores the lighting.
            playing = "playback-state".equals(event) && data != null
                && data.getInt("state") == PlaybackStateCompat.STATE_PLAYING;
            if (!playing) release();
        }
    };

    private final class RequestTask implements Callable<Void> {
        private final long received;
        private final Callable<?> call;
        private final AtomicBoolean finished;
        private final Promise promise;
        private final long id;
        private final String name;
        private final AtomicReference<ScheduledFuture<?>> timeoutRef;

        RequestTask(long received, Callable<?> call, AtomicBoolean finished,
                Promise promise, long id, String name,
                AtomicReference<ScheduledFuture<?>> timeoutRef) {
            this.received = received;
            this.call = call;
            this.finished = finished;
            this.promise = promise;
            this.id = id;
            this.name = name;
            this.timeoutRef = timeoutRef;
        }

        @Override
        public Void call() {
            // The deadline counts from receipt, so time spent waiting in the queue uses up the
            // 4000 ms budget.
            AmbientController.setDeadline(received + COMMAND_TIMEOUT_MS * 1_000_000L);
            try {
                AmbientController.checkDeadline();
                // Checked here because a task queued before invalidate() can still run after it.
                if (closed) throw new IllegalStateException("原车灯光连接已关闭");
                Object result = call.call();
                AmbientController.checkDeadline();
                if (finished.compareAndSet(false, true)) {
                    promise.resolve(result);
                }
            } catch (Exception | LinkageError e) {
                // Any failure restores the OEM lighting before the promise is rejected.
                release();
                Log.w("LxAmbient", "Request " + id + " " + name + " failed", e);
                // Only SecurityException gets its own code, LIGHT_PERMISSION; the other failures
                // share LIGHT_UNAVAILABLE with a message chosen by exception type, and
                // IllegalStateException passes its own message through.
                String message = e instanceof ClassNotFoundException
                    ? "设备未提供原车氛围灯接口"
                    : e instanceof SecurityException
                    ? "原车系统未授予 LX 氛围灯控制权限"
                    : e instanceof IllegalStateException ? e.getMessage() : "原车氛围灯接口暂不可用，正在重试";
                if (finished.compareAndSet(false, true)) {
                    promise.reject(e instanceof SecurityException
                        ? "LIGHT_PERMISSION" : "LIGHT_UNAVAILABLE", message);
                }
            } finally {
                AmbientController.clearDeadline();
                ScheduledFuture<?> timeout = timeoutRef.get();
                // Stops a timeout that would otherwise fire later and find the promise already
                // settled.
                if (timeout != null) timeout.cancel(false);
                long elapsed = System.nanoTime() - received;
                long elapsedMs = TimeUnit.NANOSECONDS.toMillis(elapsed);
                // Frames are logged only when slow, e.g. 1200 ms is logged and 300 ms is not;
                // other requests are always logged.
                if (!"frame".equals(name) || elapsedMs >= FRAME_LOG_THRESHOLD_MS) {
                    Log.i("LxAmbient", "Request " + id + " " + name
                        + " finished ms=" + elapsedMs);
                }
            }
            return null;
        }
    }
}
