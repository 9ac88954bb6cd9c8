/*
 * Exposes the music service to JavaScript as promise-based methods. setupPlayer binds MusicService
 * and, once connected, configures it inside a task posted through the binder, setting the volatile
 * binder field only at the end; every other method reads that field, rejects when it is null, and
 * otherwise posts its work through the binder and settles the promise there. A local-broadcast
 * receiver turns PlaybackSession's events into JS device events until invalidate unregisters it
 * and unbinds. The normalizer and processor methods call static methods and use the binder only to
 * run on its queue.
 */
package com.obdanor.trackplayer.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.function.Consumer;

import model.TrackData;

/**
 * JS's way into the music service: binds it, hands each call on to its binder on the service's
 * handler, sends every playback event to JS, and switches the loudness processors.
 */
public class TrackPlayerModule extends ReactContextBaseJavaModule {
    /**
     * A call that produces the promise's value; run adapts void calls to it by returning null.
     */
    private interface Call {
        Object run(MusicBinder binder);
    }

    private final ReactApplicationContext context;
    /**
     * Volatile because it is set inside a posted task and by the disconnect callback, and read by
     * each React method.
     */
    private volatile MusicBinder binder;
    private ServiceConnection connection;
    private final BroadcastReceiver events = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A broadcast without data still emits, with an empty map.
            Bundle data = intent.getBundleExtra("data");
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(intent.getStringExtra("event"), Arguments.fromBundle(data != null ? data : new Bundle()));
        }
    };

    TrackPlayerModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "TrackPlayerModule";
    }

    @Override
    public void initialize() {
        // Listens on PlaybackSession.EVENT, the one action that sendEvent uses.
        LocalBroadcastManager.getInstance(context).registerReceiver(events, new IntentFilter(PlaybackSession.EVENT));
    }

    @Override
    public void invalidate() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(events);
        // Unbinds only if setupPlayer left a connection; clearing binder makes later calls reject
        // as not initialized.
        if (connection != null) context.unbindService(connection);
        connection = null;
        binder = null;
    }

    /** JS options as a Bundle; the capabilities list becomes the int array the session reads. */
    private static Bundle bundle(ReadableMap options) {
        // The capabilities entry written by Arguments.toBundle is overwritten with an int array
        // under the same key, e.g. JS [3, 4] becomes int[]{3, 4}; without that key the Bundle
        // stays as converted.
        Bundle data = Arguments.toBundle(options);
        ReadableArray capabilities = options.hasKey("capabilities") ? options.getArray("capabilities") : null;
        if (capabilities != null) {
            int[] values = new int[capabilities.size()];
            for (int i = 0; i < values.length; i++) values[i] = capabilities.getInt(i);
            data.putIntArray("capabilities", values);
        }
        return data;
    }

    /** Runs a call on the service's handler and resolves the promise when it is done. */
    private void run(Promise promise, Consumer<MusicBinder> call) {
        get(promise, bound -> {
            call.accept(bound);
            return null;
        });
    }

    /** Runs a call on the service's handler and settles the promise with its result. */
    private void get(Promise promise, Call call) {
        // Read once so the posted task uses this binder even if the field is cleared in the
        // meantime.
        MusicBinder bound = binder;
        if (bound == null) {
            promise.reject("player_not_initialized", "The player is not initialized. Call setupPlayer first.");
            return;
        }
        // The call and the promise both settle on the binder's queue; only RuntimeExceptions are
        // turned into a player_error rejection, other Throwables are not caught here.
        bound.post(() -> {
            try {
                promise.resolve(call.run(bound));
            } catch (RuntimeException error) {
                promise.reject("player_error", error.getMessage(), error);
            }
        });
    }

    @ReactMethod
    public void setupPlayer(ReadableMap options, Promise promise) {
        // A later setupPlayer after the binder is set resolves at once and ignores its options.
        if (binder != null) {
            promise.resolve(null);
            return;
        }
        Bundle data = bundle(options);
        // Passed on as the string form of the JS integer, e.g. 2 becomes "2", or null when absent.
        String ratingType = options.hasKey("ratingType") ? String.valueOf(options.getInt("ratingType")) : null;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MusicBinder bound = (MusicBinder) service;
                // Setup runs on the binder's queue and the binder is published last, so calls that
                // arrive before setup finishes reject instead of reaching a half-configured
                // service; the binder's setupPlayer settles this promise.
                bound.post(() -> {
                    bound.setupPlayer(data, promise);
                    // maxBuffer is read as a double and truncated, e.g. 12000.7 gives 12000, and
                    // is 50000 when absent; the content type defaults to "music".
                    bound.configureSession((long) data.getDouble("maxBuffer", 50000), data.getString("audioContentType", "music"),
                            null, ratingType);
                    bound.configureOptions(data);
                    binder = bound;
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls reject until a new connection sets the binder again.
                binder = null;
            }
        };
        // When binding fails the connection is dropped so invalidate won't unbind it, and the
        // promise is rejected here; otherwise the binder settles it after connection.
        if (!context.bindService(new Intent(context, MusicService.class), connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            promise.reject("player_error", "The music service could not be bound");
        }
    }

    /** Loads a track (id, url, title, artist, album, artwork, duration in seconds). */
    @ReactMethod
    public void load(ReadableMap track, boolean playWhenReady, Promise promise) {
        // The track is converted on the calling thread, before posting.
        TrackData data = new TrackData(Arguments.toBundle(track));
        run(promise, bound -> bound.loadTrack(data, playWhenReady));
    }

    @ReactMethod
    public void play(Promise promise) {
        // Play goes straight to the player, while pause and stop go through the binder's own
        // methods.
        run(promise, bound -> bound.getPlayer().play());
    }

    @ReactMethod
    public void pause(Promise promise) {
        run(promise, MusicBinder::pause);
    }

    @ReactMethod
    public void stop(Promise promise) {
        run(promise, MusicBinder::stop);
    }

    /** Seeks to a position in seconds. */
    @ReactMethod
    public void seekTo(double seconds, Promise promise) {
        // Seconds to milliseconds with truncation: 12.3456 s seeks to 12345 ms.
        run(promise, bound -> bound.getPlayer().seekTo((long) (seconds * 1000)));
    }

    /** One of PlaybackStateCompat's STATE_ values. */
    @ReactMethod
    public void getState(Promise promise) {
        get(promise, MusicBinder::getPlaybackState);
    }

    /** The position in seconds. */
    @ReactMethod
    public void getPosition(Promise promise) {
        get(promise, bound -> bound.getPlayer().getPosition() / 1000.0);
    }

    /** The duration in seconds, or 0 when unknown. */
    @ReactMethod
    public void getDuration(Promise promise) {
        get(promise, bound -> bound.getPlayer().getDuration() / 1000.0);
    }

    @ReactMethod
    public void updateOptions(ReadableMap options, Promise promise) {
        // Converted before posting, so the ReadableMap is not read on the binder's queue.
        Bundle data = bundle(options);
        run(promise, bound -> bound.updateOptions(data));
    }

    @ReactMethod
    public void updateMetadata(String type, String value, Promise promise) {
        run(promise, bound -> bound.updateMetadata(type, value));
    }

    @ReactMethod
    public void setNormalizerEnabled(boolean enabled, Promise promise) {
        // A static switch; the binder only provides the queue, so this still rejects before
        // setupPlayer.
        run(promise, bound -> LoudnessNormalizer.setEnabled(enabled));
    }

    /** Holds the normalizer off for a while without changing whether it is enabled. */
    @ReactMethod
    public void setNormalizerSuspended(boolean suspended, Promise promise) {
        run(promise, bound -> LoudnessNormalizer.setSuspended(suspended));
    }

    /** The effect settings; a band list the processor refuses rejects. */
    @ReactMethod
    public void updateEffectSettings(boolean parametricEq, ReadableArray bands, double gainDb, boolean normalize,
            boolean compress, double compressThreshold, double compressRatio, Promise promise) {
        // Band values are copied into a plain array on the calling thread.
        double[] values = new double[bands.size()];
        for (int i = 0; i < values.length; i++) values[i] = bands.getDouble(i);
        run(promise, bound -> LoudnessProcessor.updateSettings(parametricEq, values, gainDb, normalize, compress, compressThreshold, compressRatio));
    }

    @ReactMethod
    public void setBalanceAndWidth(double balance, double width, Promise promise) {
        run(promise, bound -> LoudnessProcessor.setBalanceAndWidth(balance, width));
    }

    @ReactMethod
    public void setOutputMode(boolean raw, boolean match, Promise promise) {
        run(promise, bound -> LoudnessProcessor.setMode(raw, match));
    }

    /** The measured values as an array, or null when none are fresh; active keeps measuring on. */
    @ReactMethod
    public void getLoudnessSnapshot(boolean active, Promise promise) {
        get(promise, bound -> {
            // The active flag goes to the processor unchanged; a null snapshot resolves the
            // promise with null.
            LoudnessProcessor.Snapshot snapshot = LoudnessProcessor.getSnapshot(active);
            if (snapshot == null) return null;
            WritableArray values = Arguments.createArray();
            for (double value : snapshot.values) values.pushDouble(value);
            return values;
        });
    }
}
