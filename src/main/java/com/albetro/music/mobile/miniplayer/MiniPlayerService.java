package com.albetro.music.mobile.miniplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Marks the mini player as running. While it runs the playback island stays hidden; the module
 * that starts and stops it is told of each change.
 */
public final class MiniPlayerService extends Service {
    private static volatile boolean running;
    private static volatile Runnable stateListener;

    static boolean isRunning() {
        return running;
    }

    static void setStateListener(Runnable listener) {
        stateListener = listener;
    }

    private static void setRunning(boolean value) {
        running = value;
        Runnable listener = stateListener;
        if (listener != null) listener.run();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setRunning(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        setRunning(false);
        super.onDestroy();
    }
}
