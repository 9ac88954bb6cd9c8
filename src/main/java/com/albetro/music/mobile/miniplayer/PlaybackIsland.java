/*
 * Shows the current track in a floating overlay window whose header can be dragged around the
 * screen and tapped to reveal previous, play-pause and next buttons. The setters store track text
 * and the active, overlay and media-ready flags, then call refreshIsland, which either tears the
 * window down or builds it lazily and fills in the text and cover. The position is kept as two
 * fractions of the free screen area. applyWindowParams turns them into pixel offsets, dragging
 * turns offsets back into fractions, and the fractions are saved to shared preferences when a drag
 * ends. Control taps leave through the emitter as onMiniPlayerAction events.
 */
package com.albetro.music.mobile.miniplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.albetro.music.mobile.DrawableResIds;
import com.albetro.music.mobile.MainActivity;

/**
 * Draggable overlay window showing the current track; tapping it expands the
 * playback controls.
 */
final class PlaybackIsland {
    private final Context context;
    private final MiniPlayerEmitter emitter;
    private final WindowManager windowManager;
    private final SharedPreferences preferences;

    private LinearLayout container;
    private LinearLayout headerRow;
    private LinearLayout controlsRow;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView coverView;
    private WindowManager.LayoutParams windowParams;

    private boolean active;
    /**
     * True while the controls row is shown; removeIsland resets it, so a rebuilt window starts
     * collapsed.
     */
    private boolean expanded;
    /**
     * Set once a touch moves past the touch slop; it turns the release into a drag end instead of
     * a tap and suppresses the height-change reposition.
     */
    private boolean dragging;
    private boolean overlayEnabled;
    private boolean mediaReady;
    private String title = "";
    private String subtitle = "";
    private String coverUrl = "";
    /**
     * Cover URL last handed to Glide, so a refresh with the same cover skips reloading;
     * removeIsland nulls it so a rebuilt window loads the cover again.
     */
    private String loadedCoverUrl;

    /**
     * 0 means the left or top margin and 1 the right or bottom one.
     */
    private float anchorX;
    private float anchorY;
    /**
     * Raw pointer position and window offsets captured at ACTION_DOWN, the base for each move's
     * delta.
     */
    private float touchStartX;
    private float touchStartY;
    private int startWindowX;
    private int startWindowY;

    PlaybackIsland(Context context, MiniPlayerEmitter emitter) {
        this.context = context;
        this.emitter = emitter;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        preferences = context.getSharedPreferences("lx_playback_island", Context.MODE_PRIVATE);
        // Saved position as fractions of the free screen area.
        anchorX = preferences.getFloat("x", 0.5f);
        // With these defaults a first island sits horizontally centred at the top margin, since 8
        // dp plus half the free width centres the window.
        anchorY = preferences.getFloat("y", 0.0f);
    }

    /**
     * Nulls become empty strings, and an update identical to the stored one returns before any
     * window work.
     */
    void setTrackInfo(String nextTitle, String nextSubtitle, String nextCoverUrl) {
        String safeTitle = nextTitle == null ? "" : nextTitle;
        String safeSubtitle = nextSubtitle == null ? "" : nextSubtitle;
        String safeCoverUrl = nextCoverUrl == null ? "" : nextCoverUrl;
        if (title.equals(safeTitle) && subtitle.equals(safeSubtitle) && coverUrl.equals(safeCoverUrl)) {
            return;
        }
        title = safeTitle;
        subtitle = safeSubtitle;
        coverUrl = safeCoverUrl;
        refreshIsland();
    }

    void setActiveState(boolean nextActive, boolean nextOverlayEnabled) {
        active = nextActive;
        overlayEnabled = nextOverlayEnabled;
        refreshIsland();
    }

    void setOverlayEnabled(boolean nextOverlayEnabled) {
        overlayEnabled = nextOverlayEnabled;
        refreshIsland();
    }

    void setMediaReady(boolean nextMediaReady) {
        mediaReady = nextMediaReady;
        refreshIsland();
    }

    /**
     * Removes the window unless every show condition holds: active, overlay enabled, media ready,
     * a non-empty title, a window manager, MiniPlayerService.isRunning() false and overlay
     * permission granted.
     */
    void refreshIsland() {
        if (!active || !overlayEnabled || !mediaReady || title.isEmpty() || windowManager == null
                || MiniPlayerService.isRunning() || !Settings.canDrawOverlays(context)) {
            removeIsland();
            return;
        }
        if (container == null) {
            buildView();
        }
        // buildView sets container back to null when the window manager rejects the view, so this
        // stops before touching views that were never attached.
        if (container == null) {
            return;
        }

        titleView.setText(title);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        // Only a changed URL reaches Glide; an empty URL is passed as null so the fallback icon
        // shows, and the placeholder and error cases use the same icon.
        if (!coverUrl.equals(loadedCoverUrl)) {
            loadedCoverUrl = coverUrl;
            Glide.with(context)
                    .load(coverUrl.isEmpty() ? null : coverUrl).centerCrop()
                    .placeholder(DrawableResIds.ic_music)
                    .error(DrawableResIds.ic_music)
                    .fallback(DrawableResIds.ic_music)
                    .into(coverView);
        }
        // The description depends on expanded, so it is rebuilt on every refresh, including the
        // one after each toggle.
        headerRow.setContentDescription("灵动岛，" + title
                + (subtitle.isEmpty() ? "" : "，" + subtitle)
                + (expanded ? "，收起播放控制" : "，展开播放控制"));
    }

    private void buildView() {
        // Configuration changes such as rotation alter the display size; relayout is posted so the
        // window update runs after the current callback returns.
        container = new LinearLayout(context) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                post(PlaybackIsland.this::relayout);
            }
        };
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPx(6), dpToPx(4), dpToPx(6), dpToPx(4));
        GradientDrawable containerBackground = createRoundedBackground(0xFF101925, 22);
        containerBackground.setStroke(dpToPx(1), 0xFF394557);
        container.setBackground(containerBackground);
        container.setElevation(dpToPx(6));

        headerRow = new LinearLayout(context);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setMinimumHeight(dpToPx(48));
        // handleTouch consumes the header's events, so this listener runs only through
        // performClick when a touch ends without a drag.
        headerRow.setOnClickListener(this::onHeaderClick);
        headerRow.setOnTouchListener(this::handleTouch);
        headerRow.setFocusable(true);
        container.addView(headerRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackground(createRoundedBackground(0xFF263142, 11));
        // Clipping to the outline makes the loaded image follow the rounded background's corners.
        coverView.setClipToOutline(true);
        headerRow.addView(coverView, new LinearLayout.LayoutParams(dpToPx(42), dpToPx(42)));

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(dpToPx(9));
        headerRow.addView(textColumn, textParams);

        titleView = createTextView(14, 0xFFF3F5F8);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        subtitleView = createTextView(12, 0xFFA0ADBF);
        textColumn.addView(titleView);
        textColumn.addView(subtitleView);

        ImageButton openButton = createIconButton(DrawableResIds.ic_arrow_back, "返回 LX Music", 0xFFE8B94F);
        openButton.setOnClickListener(this::onOpenAppClick);
        headerRow.addView(openButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));

        controlsRow = new LinearLayout(context);
        controlsRow.setGravity(Gravity.CENTER);
        controlsRow.setVisibility(View.GONE);
        container.addView(controlsRow);
        addControlButton(DrawableResIds.ic_skip_previous, "上一首", "previous");
        addControlButton(DrawableResIds.ic_pause, "暂停", "playPause");
        addControlButton(DrawableResIds.ic_skip_next, "下一首", "next");

        // TYPE_APPLICATION_OVERLAY needs the overlay permission checked in refreshIsland, and
        // FLAG_NOT_FOCUSABLE leaves key input to the window underneath.
        windowParams = new WindowManager.LayoutParams(
                computeWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which is
        // what applyWindowParams computes.
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.setTitle("LXPlaybackIsland");
        // Runs before addView, when the container has no height yet, so computePosition uses the
        // 56 or 104 dp estimate; the layout listener corrects the position once the real height is
        // known.
        applyWindowParams();
        try {
            windowManager.addView(container, windowParams);
            // Re-position the window when the island's height changes.
            container.addOnLayoutChangeListener(this::onIslandLayoutChange);
        } catch (RuntimeException ignored) {
            // Clearing container makes refreshIsland and the handlers treat the island as absent.
            container = null;
        }
    }

    private TextView createTextView(int textSize, int color) {
        TextView textView = new TextView(context);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    private ImageButton createIconButton(int icon, String description, int color) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setContentDescription(description);
        button.setColorFilter(color);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, value, true)) {
            button.setBackgroundResource(value.resourceId);
        }
        return button;
    }

    private void addControlButton(int icon, String description, String action) {
        ImageButton button = createIconButton(
                icon,
                description,
                "playPause".equals(action) ? 0xFFE8B94F : 0xFFF3F5F8);
        button.setOnClickListener(v -> sendControlAction(action));
        // Zero width with weight 1 splits the row equally among the three buttons.
        controlsRow.addView(button, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
    }

    private void onHeaderClick(View view) {
        if (container == null) {
            return;
        }
        // Toggling changes both width (260 versus 306 dp) and height, so updateWindow repositions
        // before refreshIsland rewrites the description.
        expanded = !expanded;
        controlsRow.setVisibility(expanded ? View.VISIBLE : View.GONE);
        updateWindow();
        refreshIsland();
    }

    private void onOpenAppClick(View view) {
        openPlayerActivity();
    }

    private void openPlayerActivity() {
        // setClass makes the intent explicit to MainActivity while the URI travels as its data;
        // NEW_TASK is required when starting from a non-activity context, and SINGLE_TOP reuses an
        // instance already on top.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("lxmusic://player/open"))
                .setClass(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
            // Launch failures are ignored.
        }
    }

    private void onIslandLayoutChange(View view, int left, int top, int right, int bottom,
                                      int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only height changes matter, because the vertical free range depends on the height;
        // during a drag the move handler updates the window itself.
        if (!dragging && bottom - top != oldBottom - oldTop) {
            updateWindow();
        }
    }

    private void sendControlAction(String action) {
        WritableMap event = Arguments.createMap();
        event.putString("action", action);
        emitter.emit("onMiniPlayerAction", event);
    }

    private boolean handleTouch(View view, MotionEvent event) {
        if (container == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            // Returning true on DOWN claims the gesture, so the later MOVE and UP events reach
            // this handler.
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                startWindowX = windowParams.x;
                startWindowY = windowParams.y;
                dragging = false;
                view.setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - touchStartX;
                float deltaY = event.getRawY() - touchStartY;
                // Until the pointer moves the scaled touch slop away from its start, the gesture
                // may still be a tap and the window stays put.
                if (!dragging && Math.hypot(deltaX, deltaY) < ViewConfiguration.get(context).getScaledTouchSlop()) {
                    return true;
                }
                dragging = true;
                view.setPressed(false);
                // Inverse of applyWindowParams. At density 2 on a 1080 px wide display, a 520 px
                // window leaves 1080 - 520 - 32 = 528 px free. Dragging 100 px from x = 280 gives
                // (280 - 16 + 100) / 528 ≈ 0.69, clamped to 0..1 so the window stays inside the
                // margins.
                Point bounds = computePosition();
                // A zero free extent leaves the anchor unchanged instead of dividing by zero.
                if (bounds.x > 0) {
                    anchorX = Math.max(0, Math.min(1, (startWindowX - dpToPx(8) + deltaX) / bounds.x));
                }
                if (bounds.y > 0) {
                    anchorY = Math.max(0, Math.min(1, (startWindowY - dpToPx(8) + deltaY) / bounds.y));
                }
                updateWindow();
                return true;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                if (dragging) {
                    // Position is saved once per drag, at release, not on every move.
                    preferences.edit().putFloat("x", anchorX).putFloat("y", anchorY).apply();
                } else {
                    view.performClick();
                }
                dragging = false;
                return true;
            // A cancelled drag keeps the anchors already applied in memory but does not save them.
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void updateWindow() {
        if (container == null) {
            return;
        }
        applyWindowParams();
        try {
            windowManager.updateViewLayout(container, windowParams);
        } catch (RuntimeException ignored) {
            // Any rejection of the update by the window manager removes the whole island.
            removeIsland();
        }
    }

    private void relayout() {
        updateWindow();
    }

    private void applyWindowParams() {
        // Width must be set first because computePosition subtracts windowParams.width from the
        // display width.
        windowParams.width = computeWidth();
        Point position = computePosition();
        windowParams.x = dpToPx(8) + Math.round(anchorX * position.x);
        windowParams.y = dpToPx(8) + Math.round(anchorY * position.y);
    }

    private int computeWidth() {
        Point display = getDisplaySize();
        // 16 dp covers the 8 dp margin on each side, and the floor of 1 keeps the width positive;
        // at density 2 on 1080 px the collapsed width is min(1048, 520) = 520 px.
        int available = Math.max(1, display.x - dpToPx(16));
        return Math.min(available, dpToPx(expanded ? 306 : 260));
    }

    private Point computePosition() {
        Point display = getDisplaySize();
        // Before the first layout the height is 0, so an estimate for the current state is used;
        // both extents are clamped at 0 when the window is larger than the display.
        int height = container.getHeight() > 0
                ? container.getHeight()
                : dpToPx(expanded ? 104 : 56);
        return new Point(
                Math.max(0, display.x - windowParams.width - dpToPx(16)),
                Math.max(0, display.y - height - dpToPx(16)));
    }

    private Point getDisplaySize() {
        Point display = new Point();
        windowManager.getDefaultDisplay().getSize(display);
        return display;
    }

    private void removeIsland() {
        if (coverView != null) {
            // Clearing the Glide request before dropping the view stops a pending load from
            // targeting the discarded ImageView.
            Glide.with(context).clear(coverView);
        }
        if (container != null) {
            try {
                // An IllegalArgumentException, thrown when the view is not attached, is ignored.
                windowManager.removeViewImmediate(container);
            } catch (IllegalArgumentException ignored) {}
        }
        // Every view reference is reset so the next refresh builds and fills a fresh window.
        container = null;
        headerRow = null;
        controlsRow = null;
        titleView = null;
        subtitleView = null;
        coverView = null;
        loadedCoverUrl = null;
        expanded = false;
    }

    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dpToPx(radiusDp));
        return background;
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel, so 8 dp at density 2.625 becomes 21 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
