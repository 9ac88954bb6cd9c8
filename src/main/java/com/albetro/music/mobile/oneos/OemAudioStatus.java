/*
 * Forwards the player's playing flag and id to a system audio extension service whose interface
 * classes are loaded by reflection. publishState stores a copy of the latest state in a volatile
 * field and posts a coalesced push to a dedicated worker thread. The push binds to the service
 * when needed, skips a repeat of the last sent state and calls notifyMediaStatusChanged. Binding
 * runs on the main thread, and each binding outcome is posted back to the worker, so bindPending,
 * the binder and the last-sent key change only there. An absent or unexported service, or a
 * missing interface, disables the instance for good.
 */
package com.albetro.music.mobile.oneos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.obdanor.trackplayer.service.MusicService;

import java.lang.reflect.Method;

/**
 * Reports the playback state to the OEM audio extension service through reflection,
 * working on a background thread.
 */
public final class OemAudioStatus {
    /**
     * Created lazily by the synchronized getInstance and never cleared, together with its worker
     * thread.
     */
    private static OemAudioStatus instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler workerHandler;
    private final Runnable pushTask = this::pushStatus;

    private volatile Bundle extras;
    private String lastStatusKey;
    private long nextRetryTime;
    private boolean bindPending;
    private boolean unavailable;
    private Object audioExtBinder;
    private Method notifyMethod;

    private OemAudioStatus(Context context) {
        appContext = context.getApplicationContext();
        // The thread is never quit, so the worker looper lives as long as the singleton.
        HandlerThread thread = new HandlerThread("lx-oem-audio-status");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    private static synchronized OemAudioStatus getInstance(Context context) {
        if (instance == null) {
            instance = new OemAudioStatus(context);
        }
        return instance;
    }

    public static void publishState(Context context, Bundle source) {
        OemAudioStatus owner = getInstance(context);
        // A null source means playback stopped: the last published state is re-sent with playing
        // forced to false, and if nothing was published before, extras stays null and pushes send
        // nothing.
        Bundle next = source != null ? source : owner.extras;
        if (next != null) {
            // Each publish gets its own copy, shielding the stored state from later edits to the
            // caller's Bundle and giving it a new identity for the staleness check in pushStatus.
            next = new Bundle(next);
            if (source == null) {
                next.putBoolean("playing", false);
            }
        }
        owner.extras = next;
        owner.scheduleUpdate();
    }

    private void scheduleUpdate() {
        // Removing before posting collapses a burst of publishes into one pending push.
        workerHandler.removeCallbacks(pushTask);
        workerHandler.post(pushTask);
    }

    private void pushStatus() {
        if (unavailable) return;
        // While MusicService.isFactoryMediaActive() returns true nothing is sent. The key is cleared so the current state is
        // sent again once it returns false.
        if (MusicService.isFactoryMediaActive()) {
            lastStatusKey = null;
            return;
        }
        Bundle info = extras;
        if (info == null) return;

        if (audioExtBinder == null) {
            // A bind is requested at most once per 10 seconds and never while one is pending. A
            // successful connection does not clear bindPending, so after a disconnect, pushes wait
            // for that binding to reconnect.
            if (!bindPending && SystemClock.elapsedRealtime() >= nextRetryTime) {
                bindPending = true;
                nextRetryTime = SystemClock.elapsedRealtime() + 10000L;
                mainHandler.post(this::bindToService);
            }
            return;
        }

        boolean playing = info.getBoolean("playing");
        String id = info.getString("id", "lx");
        // Example: playing with no id gives the key 1:lx, and a key equal to the last successful
        // send returns without a call.
        String statusKey = (playing ? 1 : 0) + ":" + id;
        if (statusKey.equals(lastStatusKey)) return;

        try {
            // Both checks are repeated just before the call; if a newer Bundle arrived meanwhile,
            // this stale one is skipped because the push already queued will send the new one.
            if (MusicService.isFactoryMediaActive() || info != extras) return;
            CarJarLoader.invokeMethod(notifyMethod, audioExtBinder, playing ? 1 : 0, id);
            // Recorded only after a successful call, so a failed send is tried again on the next
            // push.
            lastStatusKey = statusKey;
            Log.i("LxOemMedia", "AudioExt state=" + (playing ? 1 : 0) + ", owner=lx");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            Log.w("LxOemMedia", "OEM audio-status update failed", error);
        }
    }

    private void bindToService() {
        Intent implicit = new Intent("com.autolink.audioextservice.AudioExtService")
                .setPackage("com.autolink.audioextservice");
        try {
            // Only bind to an exported service whose permission, if any, this app holds.
            ResolveInfo resolved = appContext.getPackageManager().resolveService(implicit, 0);
            ServiceInfo service = resolved == null ? null : resolved.serviceInfo;
            // A missing or unexported service disables the instance permanently. A missing
            // permission instead goes to the catch below, which only clears bindPending and so
            // allows a retry after the interval.
            if (service == null || !service.exported) {
                workerHandler.post(this::markUnavailable);
                return;
            }
            if (service.permission != null && appContext.checkPermission(service.permission,
                    Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException(service.permission);
            }
            if (!appContext.bindService(implicit, connection, Context.BIND_AUTO_CREATE)) {
                workerHandler.post(this::onBindNotAvailable);
            }
        } catch (RuntimeException error) {
            workerHandler.post(this::onBindError);
            Log.w("LxOemMedia", "Could not bind OEM audio-status service", error);
        }
    }

    /**
     * Binding callbacks arrive on the main thread and are forwarded to the worker; a dead binding
     * is also unbound on the main thread.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            workerHandler.post(() -> onConnected(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            workerHandler.post(OemAudioStatus.this::onDisconnected);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            mainHandler.post(OemAudioStatus.this::unbindSelf);
            workerHandler.post(OemAudioStatus.this::clearAfterBindingDied);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // A null binder is handled the same as a dead binding.
            onBindingDied(name);
        }
    };

    private void onConnected(IBinder service) {
        try {
            Class<?> stubClass = CarJarLoader.loadClass(appContext, "com.autolink.adapterbinder.IAudioExtService$Stub");
            Class<?> serviceClass = CarJarLoader.loadClass(appContext, "com.autolink.adapterbinder.IAudioExtService");
            Method asInterface = stubClass.getMethod("asInterface", IBinder.class);
            audioExtBinder = CarJarLoader.invokeMethod(asInterface, null, service);
            notifyMethod = serviceClass.getMethod("notifyMediaStatusChanged", int.class, String.class);
            // Clearing the key forces the current state to be sent over the new connection.
            lastStatusKey = null;
            pushStatus();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // A missing interface class or method disables all further pushes, and the binding
            // is let go.
            unavailable = true;
            mainHandler.post(this::unbindSelf);
            Log.w("LxOemMedia", "OEM audio-status interface unavailable", error);
        }
    }

    private void onDisconnected() {
        // The binding itself is kept, so under BIND_AUTO_CREATE the system can call
        // onServiceConnected again when the service returns.
        audioExtBinder = null;
        lastStatusKey = null;
    }

    private void unbindSelf() {
        try {
            appContext.unbindService(connection);
        } catch (IllegalArgumentException ignored) {}
    }

    private void clearAfterBindingDied() {
        // Clearing bindPending lets pushStatus start a new bind once the retry time is reached.
        bindPending = false;
        audioExtBinder = null;
        lastStatusKey = null;
        // The push queued for the end of the retry interval starts a fresh bind.
        workerHandler.postDelayed(this::pushStatus, Math.max(0, nextRetryTime - SystemClock.elapsedRealtime()));
    }

    private void onBindNotAvailable() {
        bindPending = false;
    }

    private void markUnavailable() {
        bindPending = false;
        unavailable = true;
    }

    private void onBindError() {
        bindPending = false;
    }
}
