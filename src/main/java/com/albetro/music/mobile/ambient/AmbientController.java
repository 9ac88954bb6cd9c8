/*
 * Controls the vehicle's ambient lamp through a vehicle SDK reached by reflection, serving
 * one-shot lighting changes (applyLighting) and a stream of per-frame RGB colours (applyFrameRgb).
 * Before frames take over the lamp, the current lamp state is read, stored in SharedPreferences
 * tagged with the build fingerprint, and kept in savedState. restoreState writes that state back
 * and clears the store. applyLighting always calls restoreState first, and applyFrameRgb and
 * getStateMap call it first when frames do not own the lamp. Every SDK read and write goes through
 * readProperty and trySetProperty, which check a per-thread deadline around each call, and written
 * values are confirmed by reading them back. If the mode or effect is changed from elsewhere while
 * frames run, detectOemOverride drops ownership and the saved state and sets oemYielded.
 */
package com.albetro.music.mobile.ambient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.albetro.music.mobile.oneos.CarJarLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The constructor resolves every SDK handle or throws, so a constructed instance always has all
 * reflective methods; the ownership fields below are plain mutable state shared by the instance
 * methods.
 */
final class AmbientController {

    /**
     * Property codes passed as the first int argument of the SDK get, set and isSupported calls;
     * here they serve only as opaque keys.
     */
    private static final int PROP_POWER = 553979904;
    private static final int PROP_MODE = 537526784;
    private static final int PROP_COLOR = 537528576;
    private static final int PROP_THEME = 704709120;
    private static final int PROP_EFFECT = 705167616;
    private static final int PROP_MUSIC = 704974592;
    private static final int PROP_PASSENGER_MUSIC = 705169920;
    /**
     * ZONE_MAIN is the area argument for colour, and for power when the zoneless power read fails;
     * Integer.MIN_VALUE is used throughout as the no-zone marker that enables the zoneless
     * fallbacks in readProperty and trySetProperty.
     */
    private static final int ZONE_MAIN = 537526528;
    /**
     * MODE_MIN..MODE_MAX bound the accepted mode readings; MODE_THEME equals MODE_MIN, so theme
     * mode is the lowest valid mode.
     */
    private static final int MODE_MIN = 537526785;
    private static final int MODE_MAX = 537526792;
    private static final int MODE_THEME = 537526785;
    private static final int MODE_DYNAMIC = 537526787;
    /**
     * Effect codes from EFFECT_STATIC to EFFECT_MAX are accepted; frame output needs the static
     * effect, and any effect above it is read as an outside change by detectOemOverride.
     */
    private static final int EFFECT_STATIC = 705167617;
    private static final int EFFECT_MAX = 705167619;
    /**
     * Colours are limited to 24 bits, and INVALID_COLOR is rejected both as a colour and, for
     * zoneless reads, as a reading, so 0x0000FF can never be sent.
     */
    private static final int MAX_RGB_COLOR = 16777215;
    private static final int INVALID_COLOR = 255;

    /**
     * Snapshot of the lamp settings; -1 marks a value that could not be read or failed its range
     * check, and Integer.MIN_VALUE in powerZone means power was read without a zone.
     */
    private static final class LampState {
        private final int power;
        private final int powerZone;
        private final int mode;
        private final int color;
        private final int theme;
        private final int effect;

        private LampState(
                int power,
                int powerZone,
                int mode,
                int color,
                int theme,
                int effect
        ) {
            this.power = power;
            this.powerZone = powerZone;
            this.mode = mode;
            this.color = color;
            this.theme = theme;
            this.effect = effect;
        }

        /**
         * Decides whether a snapshot may be persisted and later restored: power must be 0 or 1,
         * and a known theme is required only in theme mode. Example: mode MODE_DYNAMIC with theme
         * -1 passes, but mode MODE_THEME with theme -1 fails, as does any snapshot with power -1.
         */
        private boolean isValid() {
            return (power == 0 || power == 1)
                    && (powerZone == Integer.MIN_VALUE
                    || powerZone == ZONE_MAIN)
                    && mode >= MODE_MIN
                    && mode <= MODE_MAX
                    && isUsableColor(color)
                    && (mode != MODE_THEME
                    || indexOfTheme(theme) >= 0)
                    && (effect == -1
                    || effect >= EFFECT_STATIC
                    && effect <= EFFECT_MAX);
        }
    }

    /**
     * getWithArea and setWithArea take a zone argument; getValue and setValue are the zoneless
     * overloads used only as fallbacks for no-zone calls.
     */
    private final Object carFunction;
    private final Method getValue;
    private final Method getWithArea;
    private final Method setValue;
    private final Method setWithArea;
    private final Method isSupported;
    private final SharedPreferences prefs;
    /**
     * Absolute System.nanoTime deadline for the current thread only; when unset, checkDeadline
     * aborts only on interruption.
     */
    private final static ThreadLocal<Long> deadlineNanos = new ThreadLocal<>();
    /**
     * A theme index from callers (applyLighting's colour for type 2, the "theme" key of
     * getStateMap) is a position 0..4 in this array.
     */
    private final static int[] themeCodes = {
        704709121,
        704709122,
        704709123,
        704709126,
        704709127,
    };
    /**
     * takenOver is true while frames own the lamp. lastRgb is -1 until a frame colour has been
     * written and read back.
     */
    private boolean takenOver;
    private int lastRgb = -1;
    /**
     * Lamp state captured before frames took over, or reloaded from preferences at construction;
     * null means there is nothing to restore.
     */
    private LampState savedState;
    /**
     * Time of the last logState call, used to throttle frame logging to one line per two seconds.
     */
    private long lastFrameNanos;
    /**
     * Set by detectOemOverride and cleared at the start of each applyFrameRgb, so after a frame it
     * tells whether that frame ended by yielding.
     */
    private boolean oemYielded;

    AmbientController(Context context) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // The application context is used for both the SDK connection and the preferences, so
        // neither is tied to the caller's context.
        Context app = context.getApplicationContext();
        Class<?> carClass = CarJarLoader.loadClass(app, "com.ecarx.xui.adaptapi.car.Car");
        Method create = carClass.getMethod("create", Context.class);
        Object car = CarJarLoader.invokeMethod(create, null, app);
        // Checked after the create call so that a slow connect on a deadlined or interrupted
        // thread aborts before any further setup.
        checkDeadline();
        if (car == null) {
            throw new IllegalStateException("Vehicle SDK did not create a connection");
        }
        Class<?> interfaceCarClass = CarJarLoader.loadClass(app, "com.ecarx.xui.adaptapi.car.ICar");
        carFunction = CarJarLoader.invokeMethod(
                interfaceCarClass.getMethod("getICarFunction"),
                car
        );
        checkDeadline();
        if (carFunction == null) {
            throw new IllegalStateException("Vehicle SDK did not provide ICarFunction");
        }
        Class<?> functionClass = CarJarLoader.loadClass(app, "com.ecarx.xui.adaptapi.car.base.ICarFunction");
        // Resolving all five methods here makes a missing SDK method fail construction with
        // NoSuchMethodException rather than fail later during a frame.
        getWithArea = functionClass.getMethod(
                "getFunctionValue",
                Integer.TYPE,
                Integer.TYPE
        );
        getValue = functionClass.getMethod("getFunctionValue", Integer.TYPE);
        setWithArea = functionClass.getMethod(
                "setFunctionValue",
                Integer.TYPE,
                Integer.TYPE,
                Integer.TYPE
        );
        setValue = functionClass.getMethod(
                "setFunctionValue",
                Integer.TYPE,
                Integer.TYPE
        );
        isSupported = functionClass.getMethod(
                "isFunctionSupported",
                Integer.TYPE,
                Integer.TYPE
        );
        // The keys read here are exactly those written by applyFrameRgb before takeover.
        prefs = app.getSharedPreferences("lx_ambient_restore", Context.MODE_PRIVATE);
        // A saved lamp state is only trusted on the firmware it was recorded on.
        if (Build.FINGERPRINT.equals(
                prefs.getString("firmware", ""))) {
            // Missing keys default to -1 or Integer.MIN_VALUE, so a partial record fails isValid
            // and is ignored rather than restored.
            LampState state = new LampState(
                    prefs.getInt("power", -1),
                    prefs.getInt(
                            "powerZone",
                            Integer.MIN_VALUE
                    ),
                    prefs.getInt("mode", -1),
                    prefs.getInt("color", -1),
                    prefs.getInt("theme", -1),
                    prefs.getInt("effect", -1)
            );
            if (state.isValid()) {
                savedState = state;
            }
        } else if (prefs.contains("firmware")) {
            // A record from other firmware is erased; apply is asynchronous, unlike the commit
            // used everywhere else.
            prefs.edit().clear().apply();
        }
    }

    /**
     * Takes an absolute System.nanoTime value and stays in force on this thread until
     * clearDeadline, so each setDeadline should be paired with a clearDeadline on the same thread.
     */
    static void setDeadline(long nanos) {
        deadlineNanos.set(nanos);
    }

    static void clearDeadline() {
        deadlineNanos.remove();
    }

    /**
     * Throws IllegalStateException when the thread is interrupted or the deadline has passed,
     * leaving the interrupt flag set; it runs before and after each SDK call, so it stops the
     * remaining sequence but cannot cut short a call already in progress.
     */
    static void checkDeadline() {
        Long deadline = deadlineNanos.get();
        if (Thread.currentThread().isInterrupted()
                || deadline != null && System.nanoTime() >= deadline) {
            throw new IllegalStateException("原车灯光响应超时，正在重试");
        }
    }

    /**
     * Linear search returning the position 0..4, or -1 for an unknown code, including the -1 a
     * snapshot uses for an unread theme.
     */
    private static int indexOfTheme(int code) {
        for (int index = 0; index < themeCodes.length; index++) {
            if (themeCodes[index] == code) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Example: 0x123456 passes; negative values, 0x1000000 and 0xFF fail.
     */
    private static boolean isRgbInRange(int rgb) {
        return rgb >= 0
                && rgb <= MAX_RGB_COLOR
                && rgb != INVALID_COLOR;
    }

    private static boolean isUsableColor(int rgb) {
        return isRgbInRange(rgb);
    }

    /**
     * Refreshes lastFrameNanos before reading so the throttle resets even on the fallback path;
     * SDK failures only shorten the log line, but a deadline IllegalStateException from
     * readProperty is not caught and propagates.
     */
    private void logState(String label, int rgb) {
        lastFrameNanos = System.nanoTime();
        try {
            Log.i("LxAmbient", label
                    + " rgb=" + Integer.toHexString(rgb)
                    + " mode=" + Integer.toHexString(readProperty(
                    PROP_MODE,
                    Integer.MIN_VALUE
            ))
                    + " effect=" + Integer.toHexString(readProperty(
                    PROP_EFFECT,
                    Integer.MIN_VALUE
            ))
                    + " music=" + readProperty(
                    PROP_MUSIC,
                    Integer.MIN_VALUE
            )
                    + " passengerMusic=" + readProperty(
                    PROP_PASSENGER_MUSIC,
                    Integer.MIN_VALUE
            ));
        } catch (SecurityException | ReflectiveOperationException ignored) {
            Log.i("LxAmbient", label
                    + " rgb=" + Integer.toHexString(rgb)
                    + " optional diagnostics unavailable");
        }
    }

    /**
     * A zoned read returns its value as is, and UnsupportedOperationException there gives -1. A
     * zoneless read whose area getter yields 255 or -1, or is unsupported, retries with the
     * zoneless getter, and that getter's result is final. Example: PROP_MODE read with
     * Integer.MIN_VALUE returning 255 falls through to getValue.
     */
    private int readProperty(
            int property,
            int zone
    ) throws IllegalAccessException, InvocationTargetException {
        checkDeadline();
        try {
            int value = (Integer) CarJarLoader.invokeMethod(
                    getWithArea,
                    carFunction,
                    property,
                    zone
            );
            checkDeadline();
            if (zone != Integer.MIN_VALUE
                    || value != INVALID_COLOR
                    && value != -1) {
                return value;
            }
        } catch (UnsupportedOperationException exception) {
            if (zone != Integer.MIN_VALUE) {
                return -1;
            }
        }
        // Global reads without a usable value fall back to the zoneless getter.
        try {
            int value = (Integer) CarJarLoader.invokeMethod(
                    getValue,
                    carFunction,
                    property
            );
            checkDeadline();
            return value;
        } catch (UnsupportedOperationException exception) {
            return -1;
        }
    }

    /**
     * A property counts as controllable when isFunctionSupported returns an enum constant named
     * "active" or "notactive", so a reported "notactive" still counts; any other constant, a
     * non-enum result or an unsupported call gives false.
     */
    private boolean isPropertyActive(int property, int zone)
            throws IllegalAccessException, InvocationTargetException {
        checkDeadline();
        try {
            Object value = CarJarLoader.invokeMethod(
                    isSupported,
                    carFunction,
                    property,
                    zone
            );
            checkDeadline();
            if (!(value instanceof Enum<?>)) {
                return false;
            }
            String name = ((Enum<?>) value).name();
            return name.equals("active")
                    || name.equals("notactive");
        } catch (UnsupportedOperationException exception) {
            return false;
        }
    }

    /**
     * True only when the SDK returns Boolean.TRUE. A zoned call that is refused or unsupported
     * stops there, and only no-zone calls retry through the zoneless setter. The result means the
     * value was sent, not that it took effect, so callers confirm it with verifyProperty.
     */
    private boolean trySetProperty(
            int property,
            int zone,
            int value
    ) throws IllegalAccessException, InvocationTargetException {
        checkDeadline();
        try {
            boolean sent = Boolean.TRUE.equals(CarJarLoader.invokeMethod(
                    setWithArea,
                    carFunction,
                    property,
                    zone,
                    value
            ));
            checkDeadline();
            if (sent) {
                return true;
            }
        } catch (UnsupportedOperationException exception) {
            if (zone != Integer.MIN_VALUE) {
                return false;
            }
        }
        if (zone != Integer.MIN_VALUE) {
            return false;
        }
        try {
            boolean sent = Boolean.TRUE.equals(CarJarLoader.invokeMethod(
                    setValue,
                    carFunction,
                    property,
                    value
            ));
            checkDeadline();
            return sent;
        } catch (UnsupportedOperationException exception) {
            return false;
        }
    }

    /**
     * True when power is already on or can be switched on in its recorded zone. If that write
     * fails and power was unreadable, it tries ZONE_MAIN, and failing that still returns true when
     * a mode in range was read. A known power of 0 whose write fails gives false.
     */
    private boolean isPowerReady(LampState state)
            throws IllegalAccessException, InvocationTargetException {
        if (state.power == 1) {
            return true;
        }
        if (trySetProperty(
                PROP_POWER,
                state.powerZone,
                1
        )) {
            return true;
        }
        return state.power < 0 && (trySetProperty(
                PROP_POWER,
                ZONE_MAIN,
                1
        ) || state.mode >= MODE_MIN);
    }

    /**
     * Needs power, then dynamic mode (written unless already set), then the effect. The effect is
     * accepted when it is already static, or when it is unread and the effect property is not
     * active; otherwise the static effect is written. Example: an effect of -1 with the property
     * active, or an effect above static, leads to a write of EFFECT_STATIC.
     */
    private boolean isDynamicReady(LampState state)
            throws IllegalAccessException, InvocationTargetException {
        if (!isPowerReady(state)) {
            return false;
        }
        if (state.mode != MODE_DYNAMIC
                && !trySetProperty(
                PROP_MODE,
                Integer.MIN_VALUE,
                MODE_DYNAMIC
        )) {
            return false;
        }
        return state.effect == EFFECT_STATIC
                || state.effect < EFFECT_STATIC
                && !isPropertyActive(
                PROP_EFFECT,
                Integer.MIN_VALUE
        )
                || trySetProperty(
                PROP_EFFECT,
                Integer.MIN_VALUE,
                EFFECT_STATIC
        );
    }

    /**
     * Power is read zoneless first and, if that is not 0 or 1, with ZONE_MAIN, which is then
     * recorded as powerZone. Every field is reduced to -1 when out of range, so each field is
     * either valid or -1.
     */
    private LampState readState()
            throws IllegalAccessException, InvocationTargetException {
        int power = readProperty(
                PROP_POWER,
                Integer.MIN_VALUE
        );
        int powerZone = Integer.MIN_VALUE;
        if (power != 0 && power != 1) {
            power = readProperty(
                    PROP_POWER,
                    ZONE_MAIN
            );
            if (power == 0 || power == 1) {
                powerZone = ZONE_MAIN;
            } else {
                power = -1;
            }
        }
        int mode = readProperty(PROP_MODE, Integer.MIN_VALUE);
        int color = readProperty(
                PROP_COLOR,
                ZONE_MAIN
        );
        int theme = readProperty(
                PROP_THEME,
                Integer.MIN_VALUE
        );
        int effect = readProperty(
                PROP_EFFECT,
                Integer.MIN_VALUE
        );
        return new LampState(
                power,
                powerZone,
                mode >= MODE_MIN
                        && mode <= MODE_MAX ? mode : -1,
                isUsableColor(color) ? color : -1,
                indexOfTheme(theme) >= 0 ? theme : -1,
                effect >= EFFECT_STATIC
                        && effect <= EFFECT_MAX
                        ? effect : -1
        );
    }

    /**
     * Skips the write when the current value already matches; a refused write returns false
     * without polling.
     */
    private boolean ensureProperty(
            int property,
            int zone,
            int expected
    ) throws IllegalAccessException, InvocationTargetException {
        return readProperty(property, zone) == expected
                || trySetProperty(property, zone, expected)
                && verifyProperty(property, zone, expected);
    }

    /**
     * Restores colour, effect, theme, mode and power in that order, skipping fields at -1. Each
     * ensureProperty is evaluated before "&& restored", so later fields are still attempted after
     * an earlier failure, and the result is true only when all succeed.
     */
    private boolean verifyState(LampState state)
            throws IllegalAccessException, InvocationTargetException {
        boolean restored = state.color < 0
                || ensureProperty(
                PROP_COLOR,
                ZONE_MAIN,
                state.color
        );
        if (state.effect >= EFFECT_STATIC) {
            restored = ensureProperty(
                    PROP_EFFECT,
                    Integer.MIN_VALUE,
                    state.effect
            ) && restored;
        }
        if (indexOfTheme(state.theme) >= 0) {
            restored = ensureProperty(
                    PROP_THEME,
                    Integer.MIN_VALUE,
                    state.theme
            ) && restored;
        }
        if (state.mode >= MODE_MIN) {
            restored = ensureProperty(
                    PROP_MODE,
                    Integer.MIN_VALUE,
                    state.mode
            ) && restored;
        }
        if (state.power >= 0) {
            restored = ensureProperty(
                    PROP_POWER,
                    state.powerZone,
                    state.power
            ) && restored;
        }
        return restored;
    }

    /**
     * A mode in range other than dynamic, or an effect beyond static, means the lamp was changed
     * elsewhere. Ownership is then dropped and the saved state and its stored copy are discarded
     * with a synchronous commit, so restoreState does not write the old state over the new
     * settings. Unread values of -1 never trigger this.
     */
    private boolean detectOemOverride()
            throws IllegalAccessException, InvocationTargetException {
        int mode = readProperty(PROP_MODE, Integer.MIN_VALUE);
        int effect = readProperty(
                PROP_EFFECT,
                Integer.MIN_VALUE
        );
        if (mode >= MODE_MIN
                && mode != MODE_DYNAMIC
                || effect > EFFECT_STATIC) {
            oemYielded = true;
            Log.i("LxAmbient", "OEM effect changed; yielding RGB output"
                    + " mode=" + Integer.toHexString(mode)
                    + " effect=" + Integer.toHexString(effect));
            takenOver = false;
            lastRgb = -1;
            savedState = null;
            prefs.edit().clear().commit();
            return true;
        }
        return false;
    }

    /**
     * Reads up to 5 times with 75 ms sleeps between attempts (at most 4 sleeps), blocking the
     * caller; checkDeadline inside each read can end the polling early with IllegalStateException.
     */
    private boolean verifyProperty(
            int property,
            int zone,
            int expected
    ) throws IllegalAccessException, InvocationTargetException {
        int value = -1;
        for (int attempt = 0;
             attempt < 5;
             attempt++) {
            value = readProperty(property, zone);
            if (value == expected) {
                return true;
            }
            if (attempt < 5 - 1) {
                SystemClock.sleep(75L);
            }
        }
        Log.w("LxAmbient", "Readback mismatch property="
                + Integer.toHexString(property)
                + " expected=" + Integer.toHexString(expected)
                + " actual=" + Integer.toHexString(value));
        return false;
    }

    /**
     * Type 0 with colour 0 turns power off, type 1 sets an RGB colour, and type 2 selects a theme
     * by index; any other combination, such as type 0 with colour 5, returns false. restoreState
     * runs first so a frame takeover is undone before the current state is read.
     */
    boolean applyLighting(int type, int color)
            throws IllegalAccessException, InvocationTargetException {
        if (!restoreState()) {
            return false;
        }
        LampState state = readState();
        // Power off needs readable power; the write is skipped when power is already 0, but the
        // readback still runs.
        if (type == 0 && color == 0) {
            return state.power >= 0
                    && (state.power == 0
                    || trySetProperty(
                    PROP_POWER,
                    state.powerZone,
                    0
            ))
                    && verifyProperty(
                    PROP_POWER,
                    state.powerZone,
                    0
            );
        }
        boolean rgb = type == 1 && isUsableColor(color);
        boolean theme = type == 2
                && color >= 0
                && color < themeCodes.length;
        if (!(rgb || theme)) {
            return false;
        }
        // Gives up before changing anything when the current colour or theme is unknown and the
        // property is not reported controllable.
        if (rgb && state.color < 0 && !isPropertyActive(
                PROP_COLOR,
                ZONE_MAIN
        )) {
            return false;
        }
        if (theme && indexOfTheme(state.theme) < 0 && !isPropertyActive(
                PROP_THEME,
                Integer.MIN_VALUE
        )) {
            return false;
        }
        // applied stays false if an exception such as a deadline IllegalStateException escapes the
        // try, so the finally block also restores the earlier state in that case.
        boolean applied = false;
        try {
            if (rgb) {
                applied = isDynamicReady(state)
                        && trySetProperty(
                        PROP_COLOR,
                        ZONE_MAIN,
                        color
                )
                        && verifyProperty(
                        PROP_COLOR,
                        ZONE_MAIN,
                        color
                );
            } else if (isPowerReady(state)
                    && (state.mode == MODE_THEME
                    || trySetProperty(
                    PROP_MODE,
                    Integer.MIN_VALUE,
                    MODE_THEME
            ))) {
                // Mode is switched to theme before the theme code is written and read back.
                applied = trySetProperty(
                        PROP_THEME,
                        Integer.MIN_VALUE,
                        themeCodes[color]
                )
                        && verifyProperty(
                        PROP_THEME,
                        Integer.MIN_VALUE,
                        themeCodes[color]
                );
            }
        } finally {
            // Put the previous lamp state back when the change did not take.
            if (!applied) {
                verifyState(state);
            }
        }
        return applied;
    }

    /**
     * When frames own the lamp and a colour was confirmed, it first checks for an outside change,
     * which counts as success with nothing restored. Otherwise the saved state is written back. On
     * failure savedState and the stored record remain so a later call retries, and the record is
     * cleared with commit only after success.
     */
    boolean restoreState()
            throws IllegalAccessException, InvocationTargetException {
        if (takenOver && lastRgb >= 0) {
            if (detectOemOverride()) {
                return true;
            }
        }
        // Ownership is dropped before restoring, so even after a failed restore the next frame
        // passes through restoreState and readState again.
        takenOver = false;
        lastRgb = -1;
        if (savedState == null) {
            return true;
        }
        if (!verifyState(savedState)) {
            return false;
        }
        savedState = null;
        prefs.edit().clear().commit();
        return true;
    }

    boolean applyFrameRgb(int rgb)
            throws IllegalAccessException, InvocationTargetException {
        // Only detectOemOverride sets the flag again during this call, so isOemYielded reflects
        // this frame alone.
        oemYielded = false;
        if (!isUsableColor(rgb)) {
            return false;
        }
        // Checked only once a frame colour has been confirmed; a yield returns false and leaves
        // the lamp as it was changed.
        if (takenOver && lastRgb >= 0 && detectOemOverride()) {
            return false;
        }
        if (!takenOver) {
            if (!restoreState()) {
                return false;
            }
            LampState state = readState();
            // Takeover is refused when the state could not be fully restored later, or when the
            // effect is unread yet its property is active, because verifyState skips an effect of
            // -1 and could not put it back.
            if (!state.isValid()
                    || state.effect < EFFECT_STATIC
                    && isPropertyActive(
                    PROP_EFFECT,
                    Integer.MIN_VALUE
            )) {
                return false;
            }
            // Persist the original state before taking over the lamp.
            if (!prefs.edit()
                    .putString("firmware", Build.FINGERPRINT)
                    .putInt("power", state.power)
                    .putInt("powerZone", state.powerZone)
                    .putInt("mode", state.mode)
                    .putInt("color", state.color)
                    .putInt("theme", state.theme)
                    .putInt("effect", state.effect)
                    .commit()) {
                return false;
            }
            // savedState is set before the mode changes, so if isDynamicReady fails partway, the
            // next restoreState still puts the original state back.
            savedState = state;
            if (!isDynamicReady(state)) {
                return false;
            }
            takenOver = true;
        }
        // The write is skipped when the colour equals the last confirmed one, but the readback
        // still runs. After takeover lastRgb is -1, so the first frame always writes.
        if (lastRgb != rgb && !trySetProperty(
                PROP_COLOR,
                ZONE_MAIN,
                rgb
        )) {
            return false;
        }
        if (!verifyProperty(
                PROP_COLOR,
                ZONE_MAIN,
                rgb
        )) {
            return false;
        }
        lastRgb = rgb;
        // Logs at most once per 2_000 × 1_000_000 ns, which is two seconds, because logState
        // refreshes lastFrameNanos.
        if (System.nanoTime() - lastFrameNanos
                >= 2_000L * 1_000_000L) {
            logState("frame", rgb);
        }
        return true;
    }

    /**
     * While frames own the lamp, it reports the saved pre-takeover state rather than the live
     * frame colour; otherwise it restores and then reads the live state.
     */
    WritableMap getStateMap()
            throws IllegalAccessException, InvocationTargetException {
        LampState state = savedState;
        if (!takenOver) {
            if (!restoreState()) {
                throw new IllegalStateException(
                        "Previous lamp state could not be restored"
                );
            }
            state = readState();
        }
        logState("connect", state.color);
        boolean colorControl = state.color >= 0
                || isPropertyActive(
                PROP_COLOR,
                ZONE_MAIN
        );
        boolean themeControl = indexOfTheme(state.theme) >= 0
                || isPropertyActive(
                PROP_THEME,
                Integer.MIN_VALUE
        );
        // Fails only when power, colour and theme are all unavailable.
        if (state.power < 0 && !colorControl && !themeControl) {
            throw new UnsupportedOperationException(
                    "Vehicle did not expose ambient lighting"
            );
        }
        // power, rgb and theme are added only when known, while colorControl, themeControl and
        // dynamic are always present. dynamic mirrors applyFrameRgb's takeover test: for example,
        // an unread effect with the effect property active gives false.
        WritableMap map = Arguments.createMap();
        if (state.power >= 0) {
            map.putBoolean("power", state.power == 1);
        }
        if (state.color >= 0) {
            map.putInt("rgb", state.color);
        }
        int theme = indexOfTheme(state.theme);
        if (theme >= 0) {
            map.putInt("theme", theme);
        }
        map.putBoolean("colorControl", colorControl);
        map.putBoolean("themeControl", themeControl);
        map.putBoolean("dynamic", colorControl
                && state.isValid()
                && (state.effect >= EFFECT_STATIC
                || !isPropertyActive(
                PROP_EFFECT,
                Integer.MIN_VALUE
        )));
        return map;
    }

    /**
     * Reports whether the last frame, or a restore through restoreState, ended by giving up
     * ownership.
     */
    boolean isOemYielded() {
        return oemYielded;
    }

}
