/*
 * Keeps a foreground service running while immersive lyrics are wanted and drives two modes from
 * it that never act together. Auto entry relaunches MainActivity on the immersive player deep link
 * after a delay. Idle auto-show draws a full-screen React lyrics window over other apps after a
 * period with no touches, and it wins when both modes are on. Static setters update shared static
 * flags and funnel into refreshService, which starts, updates or stops the single running service
 * held in instance. Inside the service, a zero-size observer window restarts the idle timer on
 * touches, and screen broadcasts decide whether that observer should exist.
 */
package com.albetro.music.mobile;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.facebook.react.ReactRootView;

public final class ImmersiveLyricsService extends Service {
    private static final String CHANNEL_ID = "immersive_lyrics";
    private static final int NOTIFICATION_ID = 1043;
    /**
     * The idle delay defaults to 15 s, and applyIdleAutoShow clamps any requested value into the
     * 1–30 s range below.
     */
    private static final int DEFAULT_IDLE_DELAY_MS = 15000;
    private static final int MIN_IDLE_DELAY_MS = 1000;
    private static final int MAX_IDLE_DELAY_MS = 30000;
    /**
     * Shared by static callers and the service. Both scheduled tasks and the updates from
     * setAutoEntry and setIdleAutoShow run on the main thread through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The one running service, published in onCreate only after startForeground succeeds. It is
     * cleared in onDestroy or when refreshService turns the feature off, and static code reaches
     * the service only through it.
     */
    private static ImmersiveLyricsService instance;
    /**
     * Set true by MainActivity.onStart and false by onStop; while it is true, neither the overlay
     * nor auto entry fires.
     */
    private static boolean mainActivityVisible;
    private static boolean lyricsEnabled;
    private static boolean autoEntryEnabled;
    /**
     * Milliseconds before auto entry; zero or a negative value disables auto entry even when
     * autoEntryEnabled is true.
     */
    private static int autoEntryDelay;
    private static boolean idleAutoShowEnabled;
    private static int idleDelayMs = DEFAULT_IDLE_DELAY_MS;

    /**
     * Screen-on, screen-off and user-present broadcasts all re-run showTouchObserver. When the
     * screen turns off, canShowOverlay fails and both windows are torn down. After screen-on or
     * unlock, the observer is added back and the idle timer restarts.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScreenChanged();
        }
    };
    private WindowManager windowManager;
    private View touchObserver;
    private FrameLayout overlayContainer;
    private ReactRootView lyricsView;
    private boolean receiverRegistered;
    /**
     * These Runnables are kept as fields so the same objects can be passed to removeCallbacks. A
     * fresh method reference is a new object each time and would not cancel earlier posts.
     */
    private final Runnable autoEntryTask = this::autoEnterLyrics;
    private final Runnable showOverlayTask = this::showOverlay;

    private void onScreenChanged() {
        showTouchObserver();
    }

    public static void setForeground(Context context, boolean foreground) {
        mainActivityVisible = foreground;
        refreshService(context);
    }

    public static void setLyricsEnabled(Context context, boolean enabled) {
        // An unchanged value returns early, so repeated calls neither restart the service nor
        // repost the notification.
        if (lyricsEnabled == enabled) return;
        lyricsEnabled = enabled;
        refreshService(context);
    }

    public static void setAutoEntry(Context context, boolean enabled, int delayMs) {
        // Posted to the main handler, so the static flags and the service's timers change on the
        // main thread, in order after any earlier posted update.
        mainHandler.post(() -> applyAutoEntry(enabled, delayMs, context));
    }

    public static void setIdleAutoShow(Context context, boolean enabled, int delayMs) {
        mainHandler.post(() -> applyIdleAutoShow(delayMs, enabled, context));
    }

    /**
     * The master switch, checked on every path. Lyrics must be enabled, at least one of the two
     * modes must be on, and VinActivationModule.hasActiveLease() must return true.
     */
    private static boolean isFeatureEnabled() {
        return lyricsEnabled &&
                (autoEntryEnabled || idleAutoShowEnabled) &&
                VinActivationModule.hasActiveLease();
    }

    /**
     * Has three outcomes. If the feature is off, the instance is detached and torn down, then the
     * service is stopped. If the service is running, the timers are re-armed, the observer is
     * ensured and the notification is reposted so its text follows the current mode. If it is not
     * running, it is started only when the activity is visible or idle mode is on.
     */
    private static void refreshService(Context context) {
        Intent service = new Intent(context, ImmersiveLyricsService.class);
        if (!isFeatureEnabled()) {
            ImmersiveLyricsService current = instance;
            if (current != null) {
                instance = null;
                // instance is already null and isFeatureEnabled is false here, so
                // scheduleAutoEntry only cancels any pending auto entry and posts nothing new.
                current.scheduleAutoEntry();
                current.hideOverlay();
            }
            context.stopService(service);
        } else if (instance != null) {
            instance.scheduleAutoEntry();
            instance.showTouchObserver();
            NotificationManager notificationManager =
                    (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, instance.buildNotification());
            }
        } else if (mainActivityVisible || idleAutoShowEnabled) {
            try {
                // startService can throw when the app may not start services, for example from the
                // background on Android 8 and later. The failure is logged, and nothing retries
                // until the next state change.
                context.startService(service);
            } catch (RuntimeException e) {
                Log.w("immersive_lyrics", "Could not start lyrics service", e);
            }
        }
    }

    private static void applyAutoEntry(boolean enabled, int delayMs, Context context) {
        // Identical settings are ignored, so a repeated call leaves the pending auto-entry timer
        // running as it was.
        if (autoEntryEnabled == enabled && autoEntryDelay == delayMs) return;
        autoEntryEnabled = enabled;
        autoEntryDelay = delayMs;
        refreshService(context);
    }

    private static void applyIdleAutoShow(int delayMs, boolean enabled, Context context) {
        // Clamp example: 500 becomes 1000, 60000 becomes 30000, and 20000 stays 20000. The clamped
        // value is what gets compared, so a request that clamps to the current delay does nothing.
        int checkedDelay = Math.max(MIN_IDLE_DELAY_MS, Math.min(MAX_IDLE_DELAY_MS, delayMs));
        if (idleAutoShowEnabled == enabled && idleDelayMs == checkedDelay) return;
        idleAutoShowEnabled = enabled;
        idleDelayMs = checkedDelay;
        refreshService(context);
        // When the observer already exists, refreshService leaves the idle timer alone
        // (showTouchObserver returns early), so the new delay is applied here.
        if (instance != null) instance.scheduleOverlayShow();
    }

    private void autoEnterLyrics() {
        // Every condition is checked again when the task fires, because state may change during
        // the delay. The activity is launched only when it is not visible, overlay permission is
        // granted and the keyguard is unlocked.
        if (mainActivityVisible || !autoEntryEnabled || idleAutoShowEnabled || autoEntryDelay <= 0 ||
                !isFeatureEnabled() || !hasOverlayPermission() || isKeyguardLocked()) return;
        try {
            startActivity(buildLyricsIntent());
        } catch (RuntimeException e) {
            Log.w("immersive_lyrics", "Automatic lyrics entry is unavailable", e);
        }
    }

    private void showOverlay() {
        // The overlay is built only when an observer exists and no overlay is already shown.
        if (overlayContainer != null || touchObserver == null) return;
        if (!canShowOverlay()) {
            hideOverlay();
            return;
        }
        try {
            lyricsView = LyricsWindowFactory.createLyricsWindow(this);
            // A null window means the React view could not be created, so the show is retried one
            // idle delay later.
            if (lyricsView == null) {
                scheduleOverlayShow();
                return;
            }
            // Hides the lyrics subtree from accessibility services. The dismiss view is a sibling,
            // not a descendant, so it stays reachable through its content description.
            lyricsView.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            overlayContainer = new FrameLayout(this);
            overlayContainer.addView(lyricsView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // A transparent view stacked over the full lyrics view, so every tap lands on
            // onOverlayClick instead of the lyrics.
            View dismiss = new View(this);
            dismiss.setContentDescription("收起沉浸歌词屏保");
            dismiss.setOnClickListener(this::onOverlayClick);
            overlayContainer.addView(dismiss, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // The window is not focusable, so key input keeps going to the app underneath.
            // KEEP_SCREEN_ON holds the screen on only while this window is attached.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    overlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.OPAQUE);
            // From Android 11 the window opts out of system-bar insets and extends into every
            // cutout edge. Earlier releases use the older system UI layout flags and the
            // short-edge cutout mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                params.setFitInsetsTypes(0);
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } else {
                overlayContainer.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            params.setTitle("LXImmersiveLyricsOverlay");
            windowManager.addView(overlayContainer, params);
        } catch (RuntimeException e) {
            // On any failure, whatever was attached is removed and the React view is unmounted,
            // leaving the same state as if no overlay had been shown.
            removeOverlayViews();
            Log.w("immersive_lyrics", "Could not show the lyrics overlay", e);
        }
    }

    private void hideOverlay() {
        // Cancels the pending show first. scheduleOverlayShow also needs the observer, so once
        // this runs nothing reappears until showTouchObserver adds the observer again.
        mainHandler.removeCallbacks(showOverlayTask);
        if (touchObserver != null) {
            try {
                windowManager.removeViewImmediate(touchObserver);
            } catch (IllegalArgumentException e) {
                Log.w("immersive_lyrics", "Touch observer was already detached", e);
            }
            touchObserver = null;
        }
        removeOverlayViews();
    }

    private void onOverlayClick(View view) {
        // The overlay goes away but the observer stays, so the idle timer starts over. With a
        // 15000 ms delay, the lyrics return 15 s after the tap unless an outside touch comes
        // first.
        removeOverlayViews();
        scheduleOverlayShow();
    }

    private void showTouchObserver() {
        // Removes everything when the overlay may not show (screen off, keyguard locked, activity
        // visible, no permission or idle mode off) or before onCreate has set windowManager.
        if (!canShowOverlay() || windowManager == null) {
            hideOverlay();
            return;
        }
        // An existing observer is kept as it is, and the idle timer is not restarted.
        if (touchObserver != null) return;
        // Invisible window that only reports touches outside it, restarting the idle timer.
        View observer = new View(this) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // The window has zero size and watches outside touches, so touches elsewhere
                // arrive as ACTION_OUTSIDE. Only those events count as user activity.
                if (event.getActionMasked() != MotionEvent.ACTION_OUTSIDE) return false;
                rescheduleOverlay();
                return true;
            }
        };
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                0,
                0,
                overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // Makes the observer fully transparent.
        params.alpha = 0;
        params.setTitle("LXImmersiveLyricsTouchObserver");
        try {
            windowManager.addView(observer, params);
            // touchObserver is assigned only after addView succeeds. If the add fails, it stays
            // null and a later call tries again.
            touchObserver = observer;
            scheduleOverlayShow();
        } catch (RuntimeException e) {
            Log.w("immersive_lyrics", "Could not observe outside touches", e);
        }
    }

    private void scheduleOverlayShow() {
        // Every call cancels the pending show first, so each outside touch pushes the overlay back
        // by a full idleDelayMs. Nothing is posted without an observer or while the overlay is
        // already up.
        mainHandler.removeCallbacks(showOverlayTask);
        if (touchObserver == null || overlayContainer != null) return;
        mainHandler.postDelayed(showOverlayTask, idleDelayMs);
    }

    private void scheduleAutoEntry() {
        // Cancels first so at most one entry is pending. It posts only under the same conditions
        // that autoEnterLyrics checks again when it fires.
        mainHandler.removeCallbacks(autoEntryTask);
        if (!isFeatureEnabled() || !autoEntryEnabled || idleAutoShowEnabled || mainActivityVisible ||
                autoEntryDelay <= 0) return;
        mainHandler.postDelayed(autoEntryTask, autoEntryDelay);
    }

    private void rescheduleOverlay() {
        scheduleOverlayShow();
    }

    private void removeOverlayViews() {
        try {
            if (overlayContainer != null) windowManager.removeViewImmediate(overlayContainer);
        } catch (IllegalArgumentException e) {
            Log.w("immersive_lyrics", "Lyrics overlay was already detached", e);
        } finally {
            // The finally block clears both references and unmounts the React application even
            // when removal throws, so a detached overlay never keeps its React view mounted.
            overlayContainer = null;
            if (lyricsView != null) {
                lyricsView.unmountReactApplication();
                lyricsView = null;
            }
        }
    }

    private boolean canShowOverlay() {
        // The overlay needs idle mode on, no visible activity, the master switch, overlay
        // permission, an unlocked keyguard and an interactive device (screen on).
        if (!idleAutoShowEnabled || mainActivityVisible || !isFeatureEnabled() ||
                !hasOverlayPermission() || isKeyguardLocked()) return false;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(this);
    }

    private boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    private Intent buildLyricsIntent() {
        // A deep link into MainActivity. SINGLE_TOP with CLEAR_TOP reuses an existing instance
        // through onNewIntent and clears any activities above it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("lxmusic://player/immersive"), this,
                MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // In idle mode the notification only describes the screensaver. It shows the delay in
        // whole seconds (15000 ms reads 15), or a hint when overlay permission is missing.
        // Otherwise it carries a tap action that opens the immersive player.
        if (idleAutoShowEnabled) {
            return builder.setContentTitle("沉浸歌词屏保")
                    .setContentText(hasOverlayPermission()
                            ? "闲置 " + idleDelayMs / 1000 + " 秒自动显示，轻触收起"
                            : "应用外显示需要悬浮权限")
                    .build();
        }
        // Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT keeps one
        // PendingIntent for request code NOTIFICATION_ID and refreshes its intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, buildLyricsIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder
                .setContentTitle("打开沉浸歌词")
                .setContentText("返回当前歌曲和歌词")
                .setContentIntent(contentIntent)
                .build();
    }

    private static int overlayWindowType() {
        // On Android 8 and later, an app's windows drawn over other apps must use
        // TYPE_APPLICATION_OVERLAY.
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stops at once if the feature was switched off between startService and creation.
        if (!isFeatureEnabled()) {
            stopSelf();
            return;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null)
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "沉浸歌词", NotificationManager.IMPORTANCE_LOW));
        try {
            // If startForeground throws, instance is never published, and onStartCommand also
            // stops this service.
            startForeground(NOTIFICATION_ID, buildNotification());
            instance = this;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
            // From Android 13 the not-exported flag is passed. Screen broadcasts come from the
            // system and still arrive with it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(screenReceiver, screenFilter);
            }
            // Recorded so onDestroy unregisters only a receiver that was actually registered,
            // because unregistering an unknown receiver throws.
            receiverRegistered = true;
        } catch (RuntimeException e) {
            Log.w("immersive_lyrics", "Could not promote lyrics service", e);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request either re-arms both timers or stops the service. A service whose
        // onCreate failed is not instance, so it stops here.
        if (instance != this || !isFeatureEnabled()) {
            stopSelf(startId);
        } else {
            scheduleAutoEntry();
            showTouchObserver();
        }
        // The system will not recreate the service after killing it; the next refreshService call
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(autoEntryTask);
        hideOverlay();
        if (receiverRegistered) unregisterReceiver(screenReceiver);
        // instance is cleared only if it still points at this service, so a newer instance is not
        // lost.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
