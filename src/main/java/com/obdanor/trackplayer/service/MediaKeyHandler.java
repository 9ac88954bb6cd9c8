/*
 * Routes hardware media keys to keyListener while this app, rather than a vehicle service, owns
 * them. Keys arrive by four paths: a bound system service that calls back through
 * InputListenerStub, a vendor input API reached by reflection and a dynamic proxy, and KeyEvents
 * forwarded from the media session or an activity. Each path normalizes the code and posts to the
 * main-looper handler, where handleKeyAction turns press and release pairs into one report per
 * release and drops the same release seen through another path. updateOwner decides ownership from
 * postActive and whether a vehicle service is running, then requests or gives back the
 * interceptions; close stops rechecks and releases everything.
 */
package com.obdanor.trackplayer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;

final class MediaKeyHandler implements ServiceConnection, AutoCloseable {

    /**
     * Codes requested from both interception paths: the three standard media keys plus vendor
     * codes that normalizeKeyCode maps onto them.
     */
    private static final int[] keyCodes = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS, 200085, 200087, 200088, 210005, 210006};
    /**
     * Framework jars that loadXuiInput puts on a PathClassLoader classpath when they are readable
     * under /system/framework.
     */
    private static final String[] jarNames = {
        "ecarx.adaptapi.jar",
        "ecarx.xui.adaptapi.jar",
        "ecarx.car.jar",
        "autolink.adapterservice.jar"
    };

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IntConsumer keyListener;
    /**
     * Keys the bound input manager has granted (request code 1 returned true); onInputEvent
     * ignores any key outside this set, and releaseInputs gives each back with code 2.
     */
    private final Set<Integer> heldKeys = new HashSet<>();
    /**
     * Last reported release per key, used to drop the same release arriving from another source
     * within 220 ms.
     */
    private final HashMap<Integer, KeyPress> releases = new HashMap<>();
    /**
     * Per key, the sources that delivered a down not yet matched by an up.
     */
    private final HashMap<Integer, EnumSet<KeySource>> pressedSources = new HashMap<>();
    /**
     * Per key, every source that has delivered a down since the last owner change; entries are
     * never removed, only cleared by updateOwner.
     */
    private final HashMap<Integer, EnumSet<KeySource>> activeSources = new HashMap<>();
    private final InputListenerStub inputListener = new InputListenerStub();
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending one-second recheck.
     */
    private final Runnable recheckTask = this::updateOwner;
    private IBinder oneOsBinder;
    private Object inputInstance;
    private Object keyCallback;
    private Method requestKeysMethod;
    private Method abandonKeysMethod;
    /**
     * True once registering inputListener with the input manager succeeded; gates syncKeyRequests
     * and the unregistration call.
     */
    private boolean inputManagerReady;
    /**
     * True after bindService accepted the binding and until it is unbound; unbindService is only
     * called while set.
     */
    private boolean bound;
    /**
     * Set through postActive; ownership is possible and rechecks run only while true.
     */
    private boolean active;
    private String owner;
    /**
     * True once the reflective request returned without throwing, until an abandon call returns
     * TRUE.
     */
    private volatile boolean intercepting;
    /**
     * Whether this app owns the keys, as last decided by updateOwner; every key path reads it
     * before posting.
     */
    private volatile boolean lxOwner;
    private volatile boolean closed;

    MediaKeyHandler(Context context, IntConsumer listener) {
        appContext = context.getApplicationContext();
        keyListener = listener;
    }

    // Performs a raw binder call; any failure yields null.
    private static Object transactParcel(
        IBinder binder,
        String descriptor,
        int code,
        ParcelWriter writer,
        ParcelReader reader
    ) {
        // A null binder also yields null, so a call chained after a failed lookup quietly fails.
        if (binder == null) return null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            writer.writeTo(data);
            // transact returns false when the remote does not handle the code, which counts as
            // failure.
            if (!binder.transact(code, data, reply, 0)) return null;
            // An exception the remote wrote into the reply is rethrown here as a RuntimeException,
            // which the catch turns into null.
            reply.readException();
            return reader.readFrom(reply);
        } catch (RemoteException | RuntimeException exception) {
            return null;
        } finally {
            // Both parcels are recycled on every exit, including the early returns.
            reply.recycle();
            data.recycle();
        }
    }

    private static Boolean readBoolean(Parcel reply) {
        // Remote booleans arrive as an int; any non-zero value means true.
        return reply.readInt() != 0;
    }

    private static void writeProtocolVersion(Parcel data) {
        // Argument written for service-manager call code 2 in onServiceConnected.
        data.writeInt(8);
    }

    private static Boolean readRegistrationResult(Parcel reply) {
        // Nothing is read from the registration reply; reaching this reader means transact and
        // readException succeeded, so the result is TRUE.
        return Boolean.TRUE;
    }

    private static Boolean readUnregistrationResult(Parcel reply) {
        // Same as registration: reaching this reader means the call succeeded.
        return Boolean.TRUE;
    }

    // Returns the package of an enabled, non-stopped vehicle service that handles the keys itself, or null.
    private String findOwnerPackage() {
        // Checked in order; the first enabled, not-stopped service wins.
        String[] components = {
            "com.geely.desktop.vehicle.bridge/VehicleBridgeService",
            "com.geely.desktop/VehicleVoiceService"
        };
        for (String component : components) {
            String[] parts = component.split("/");
            try {
                // The class name is the package plus the simple name, so "pkg/Svc" resolves to
                // class pkg.Svc in package pkg.
                ComponentName name = new ComponentName(parts[0], parts[0] + "." + parts[1]);
                ServiceInfo service = appContext.getPackageManager().getServiceInfo(name, 0);
                ApplicationInfo application = service.applicationInfo;
                // FLAG_STOPPED marks an app that was force-stopped or never launched, so its
                // service does not count as owning the keys.
                if (service.enabled && application.enabled && (application.flags & ApplicationInfo.FLAG_STOPPED) == 0) return parts[0];
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {}
        }
        return null;
    }

    private boolean shouldHandleKey(int keyCode) {
        return !closed && lxOwner && isMediaKey(keyCode);
    }

    /**
     * Returning true consumes the event, both when a vehicle service owns the keys (an owner
     * recheck is posted instead) and when this app owns them.
     */
    private boolean handleKeyEvent(KeyEvent event, KeySource source) {
        int keyCode = normalizeKeyCode(event.getKeyCode());
        if (closed || !isMediaKey(keyCode)) return false;
        if (findOwnerPackage() != null) {
            handler.post(this::updateOwner);
            return true;
        }
        if (!shouldHandleKey(keyCode)) return false;
        // Only the first down and the up are posted; auto-repeat downs are consumed without
        // dispatch.
        if (event.getRepeatCount() == 0) {
            // Events without a time get the current uptime so the 220 ms duplicate window still
            // applies.
            long eventTime = event.getEventTime() > 0 ? event.getEventTime() : SystemClock.uptimeMillis();
            handler.post(() -> dispatchKeyEvent(keyCode, source, event, eventTime));
        }
        return true;
    }

    // Maps vendor-specific key codes to the standard Android ones.
    private static int normalizeKeyCode(int keyCode) {
        // Unlisted codes pass through unchanged, so the standard media keys keep their values.
        switch (keyCode) {
            case 200085:
                return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            case 200087:
            case 210005:
                return KeyEvent.KEYCODE_MEDIA_NEXT;
            case 200088:
            case 210006:
                return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            // These map to 110, which isMediaKey rejects, so they are never reported.
            case 210004:
            case 200110:
                return 110;
            default:
                return keyCode;
        }
    }

    private static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
            || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    private void dispatchKeyEvent(int keyCode, KeySource source, KeyEvent event, long eventTime) {
        handleKeyAction(keyCode, source, event.getAction(), eventTime, event.isCanceled());
    }

    // Reports a key once on release, dropping the same release delivered by another source within 220 ms.
    private void handleKeyAction(
        int keyCode,
        KeySource source,
        int action,
        long eventTime,
        boolean canceled
    ) {
        // Checked again on the main thread because ownership may have changed since the event was
        // posted.
        if (!shouldHandleKey(keyCode)) return;
        if (findOwnerPackage() != null) {
            updateOwner();
            return;
        }
        // Sets are created lazily per key and cleared on each owner change.
        EnumSet<KeySource> pressed = pressedSources.computeIfAbsent(
            keyCode,
            value -> EnumSet.noneOf(KeySource.class)
        );
        EnumSet<KeySource> active = activeSources.computeIfAbsent(
            keyCode,
            value -> EnumSet.noneOf(KeySource.class)
        );
        if (action == KeyEvent.ACTION_DOWN) {
            active.add(source);
            pressed.add(source);
            return;
        }
        // Any action other than down or up is ignored.
        if (action != KeyEvent.ACTION_UP) return;
        boolean wasPressed = pressed.remove(source);
        // Drops canceled ups and an up from a source that sent downs before but has none pending,
        // such as a second up; a source that never sends downs, such as ONEOS_SHORT, passes.
        if (canceled || (active.contains(source) && !wasPressed)) return;
        KeyPress previous = releases.get(keyCode);
        // Within 220 ms of this key's last reported release, an up without a matching down is a
        // duplicate, and an up with one is a duplicate only if its source is new to that release.
        // E.g. ACTIVITY reports at t=1000; MEDIA_SESSION's up at 1100 is added and dropped;
        // another ACTIVITY press at 1150 finds ACTIVITY already present, add returns false, and it
        // is reported.
        if (previous != null && Math.abs(eventTime - previous.timestamp) <= 220
            && (!wasPressed || previous.sources.add(source))) return;
        // The new release restarts the window with only this source.
        releases.put(keyCode, new KeyPress(eventTime, source));
        Log.d("LXSteering", source + " released media key " + keyCode);
        keyListener.accept(keyCode);
    }

    private void retryBind() {
        if (closed) return;
        connectInputService();
    }

    void connectInputService() {
        if (closed || !lxOwner) return;
        String device = (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT).toLowerCase(Locale.ROOT);
        // Device builds whose model, device or product strings match try the XUI path first.
        boolean prefersXui = device.contains("g636") || device.contains("fx11_low") || device.contains("galaxy l6");
        if (prefersXui && loadXuiInput()) return;
        try {
            Intent service = new Intent().setClassName(
                "com.geely.service.oneosapi",
                "com.geely.service.oneosapi.OneOSApiService"
            );
            // Otherwise the service is bound; bound records whether bindService accepted, and
            // onNullBinding and onBindingDied clear it.
            bound = appContext.bindService(service, this, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException exception) {
            Log.d("LXSteering", "OneOS input unavailable", exception);
        }
        // Without a binding, XUI is the fallback, unless it was already tried above.
        if (!bound && !prefersXui) loadXuiInput();
    }

    boolean onMediaSessionKeyEvent(KeyEvent event) {
        return handleKeyEvent(event, KeySource.MEDIA_SESSION);
    }

    boolean onActivityKeyEvent(KeyEvent event) {
        return handleKeyEvent(event, KeySource.ACTIVITY);
    }

    /**
     * The change and the owner update run on the main looper, whichever thread calls this.
     */
    void postActive(boolean value) {
        handler.post(() -> setActive(value));
    }

    private void setActive(boolean value) {
        if (closed) return;
        active = value;
        updateOwner();
    }

    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        if (closed) return;
        // Asks the service manager (code 2) for the input manager binder; a failure leaves
        // oneOsBinder null, so the registration below also yields null.
        oneOsBinder = (IBinder) transactParcel(
            binder,
            "com.geely.lib.oneosapi.IServiceManager",
            2,
            MediaKeyHandler::writeProtocolVersion,
            Parcel::readStrongBinder
        );
        inputManagerReady = Boolean.TRUE.equals(transactParcel(
            oneOsBinder,
            "com.geely.lib.oneosapi.input.IInputManager",
            3,
            this::writeRegistration,
            MediaKeyHandler::readRegistrationResult
        ));
        // Without a registered input manager the binding is dropped in favor of the XUI path.
        if (inputManagerReady) syncKeyRequests();
        else onNullBinding(name);
    }

    /**
     * Only local state is cleared; the binding stays, so the system can reconnect it.
     */
    @Override public void onServiceDisconnected(ComponentName name) {
        oneOsBinder = null;
        inputManagerReady = false;
        heldKeys.clear();
    }

    /**
     * Also called from onServiceConnected when registration fails; the bound check prevents
     * unbinding twice.
     */
    @Override public void onNullBinding(ComponentName name) {
        if (closed || !bound) return;
        appContext.unbindService(this);
        bound = false;
        oneOsBinder = null;
        loadXuiInput();
    }

    /**
     * Unbinds the dead binding and retries connectInputService after one second.
     */
    @Override public void onBindingDied(ComponentName name) {
        onServiceDisconnected(name);
        if (bound) {
            appContext.unbindService(this);
            bound = false;
        }
        if (!closed) handler.postDelayed(this::retryBind, 1000);
    }

    /**
     * Setting closed first makes posted tasks and callbacks return early; releaseInputs does not
     * check closed, so its retries still run.
     */
    @Override public void close() {
        closed = true;
        handler.removeCallbacks(recheckTask);
        releaseInputs();
    }

    // Gives back every key interception, retrying every second until the services accept.
    private void releaseInputs() {
        // A non-TRUE abandon result retries in one second and skips the rest; a thrown call is
        // treated as done.
        if (intercepting) {
            try {
                if (!Boolean.TRUE.equals(abandonKeysMethod.invoke(inputInstance, keyCallback))) {
                    handler.postDelayed(this::releaseInputs, 1000);
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
            intercepting = false;
        }
        keyCallback = null;
        inputInstance = null;
        // Iterates a copy because each successful release removes the key from heldKeys.
        for (Integer keyCode : new HashSet<>(heldKeys)) {
            if (callInputManager(2, keyCode)) heldKeys.remove(keyCode);
        }
        // Held keys are retried only while the service binder is alive; otherwise they are dropped
        // below.
        if (!heldKeys.isEmpty() && oneOsBinder != null && oneOsBinder.isBinderAlive()) {
            handler.postDelayed(this::releaseInputs, 1000);
            return;
        }
        // Unregisters inputListener with code 4 before unbinding.
        if (inputManagerReady && oneOsBinder != null) {
            transactParcel(
                oneOsBinder,
                "com.geely.lib.oneosapi.input.IInputManager",
                4,
                this::writeUnregistration,
                MediaKeyHandler::readUnregistrationResult
            );
        }
        if (bound) {
            appContext.unbindService(this);
            bound = false;
        }
        oneOsBinder = null;
        inputManagerReady = false;
        heldKeys.clear();
    }

    /**
     * Registration layout for code 3: listener binder, package name, requested codes.
     */
    private void writeRegistration(Parcel data) {
        data.writeStrongBinder(inputListener);
        data.writeString(appContext.getPackageName());
        data.writeIntArray(keyCodes);
    }

    private void writeUnregistration(Parcel data) {
        data.writeStrongBinder(inputListener);
        data.writeString(appContext.getPackageName());
    }

    /**
     * method is the transaction code, 1 to request a key and 2 to release it; true only when the
     * service replies non-zero.
     */
    private boolean callInputManager(int method, int keyCode) {
        return Boolean.TRUE.equals(transactParcel(
            oneOsBinder,
            "com.geely.lib.oneosapi.input.IInputManager",
            method,
            data -> writeKeyCode(keyCode, data),
            MediaKeyHandler::readBoolean
        ));
    }

    private void writeKeyCode(int keyCode, Parcel data) {
        data.writeInt(keyCode);
        data.writeString(appContext.getPackageName());
    }

    // Requests (1) or releases (2) each key with the OneOS input manager to match the current owner.
    private void syncKeyRequests() {
        // Each key is requested only if not held and released only if held, so repeated calls
        // change nothing once in sync; a failed call leaves heldKeys for the next sync.
        boolean requested = lxOwner && findOwnerPackage() == null;
        for (int keyCode : keyCodes) {
            if (requested && !heldKeys.contains(keyCode) && callInputManager(1, keyCode)) {
                heldKeys.add(keyCode);
            }
            if (!requested && heldKeys.contains(keyCode) && callInputManager(2, keyCode)) {
                heldKeys.remove(keyCode);
            }
        }
    }

    // Loads the vendor XUI input API from the system framework jars through reflection.
    private boolean loadXuiInput() {
        // With no readable jar, the app's own class loader is tried.
        StringBuilder classpath = new StringBuilder();
        for (String jarName : jarNames) {
            File jar = new File("/system/framework", jarName);
            if (!jar.canRead()) continue;
            if (classpath.length() > 0) classpath.append(File.pathSeparator);
            classpath.append(jar);
        }
        ClassLoader parent = appContext.getClassLoader();
        ClassLoader loader = classpath.length() == 0
            ? parent
            : new PathClassLoader(classpath.toString(), parent);
        try {
            Class input = Class.forName("com.ecarx.xui.adaptapi.input.Input", true, loader);
            Class callback = Class.forName("com.ecarx.xui.adaptapi.input.IKeyCallback", true, loader);
            requestKeysMethod = input.getMethod("requestKeysInterception", int[].class, callback);
            abandonKeysMethod = input.getMethod("abandonKeysInterception", callback);
            inputInstance = input.getMethod("create", Context.class).invoke(null, appContext);
            if (inputInstance == null) return false;
            // The vendor callback interface is implemented by a proxy whose calls all go to
            // handleProxyCall.
            keyCallback = Proxy.newProxyInstance(
                callback.getClassLoader(),
                new Class[]{callback},
                this::handleProxyCall
            );
            // connect is optional: only its absence is ignored, other failures reach the outer
            // catch.
            try {
                input.getMethod("connect").invoke(inputInstance);
            } catch (NoSuchMethodException ignored) {}
            requestKeys();
            // ensureKeysRequested repeats the request 1.8 s later.
            handler.postDelayed(this::ensureKeysRequested, 1800);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            Log.d("LXSteering", "XUI input unavailable", exception);
            inputInstance = null;
            keyCallback = null;
            return false;
        }
    }

    /**
     * The proxy has no real target, so Object methods are answered here; for key callbacks true
     * means the key was taken.
     */
    private Object handleProxyCall(Object target, Method method, Object[] args) {
        switch (method.getName()) {
            case "onKeyPressed":
            case "onKeyReleased":
                // Keys are only taken while an interception is active and the first argument is
                // the key code.
                if (closed || !intercepting || args == null || !(args[0] instanceof Integer)) return false;
                int keyCode = normalizeKeyCode((Integer) args[0]);
                if (!shouldHandleKey(keyCode)) return false;
                long eventTime = SystemClock.uptimeMillis();
                // Press maps to ACTION_DOWN and release to ACTION_UP, as handleKeyAction expects.
                int action = "onKeyPressed".equals(method.getName()) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
                handler.post(() -> dispatchXuiKey(keyCode, action, eventTime));
                return true;
            case "toString":
                return "LX media keys";
            case "hashCode":
                return System.identityHashCode(target);
            case "equals":
                // Identity equality, consistent with identityHashCode above.
                return target == args[0];
            default:
                return false;
        }
    }

    private void dispatchXuiKey(int keyCode, int action, long eventTime) {
        handleKeyAction(keyCode, KeySource.XUI, action, eventTime, false);
    }

    /**
     * intercepting is set once the call returns without throwing; its return value is not checked.
     */
    private void requestKeys() {
        if (closed || !lxOwner || findOwnerPackage() != null) return;
        try {
            requestKeysMethod.invoke(inputInstance, keyCodes, keyCallback);
            intercepting = true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            Log.d("LXSteering", "XUI key request failed", exception);
        }
    }

    private void ensureKeysRequested() {
        if (!closed && keyCallback != null) requestKeys();
    }

    /**
     * Runs only when this app lost ownership while still intercepting; retries each second until
     * the call returns TRUE or ownership returns.
     */
    private void abandonKeyRequest() {
        if (closed || lxOwner || !intercepting) return;
        try {
            if (Boolean.TRUE.equals(abandonKeysMethod.invoke(inputInstance, keyCallback))) {
                intercepting = false;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        handler.postDelayed(this::abandonKeyRequest, 1000);
    }

    // Decides whether this app or the vehicle software owns the keys; rechecked every second while active.
    private void updateOwner() {
        // Removing first keeps at most one recheck queued.
        handler.removeCallbacks(recheckTask);
        if (closed) return;
        String currentOwner = findOwnerPackage();
        boolean ownsKeys = active && currentOwner == null;
        // State changes only when the owner package or lxOwner changes; key tracking resets so
        // presses begun under the old owner are not reported.
        if (!Objects.equals(currentOwner, owner) || ownsKeys != lxOwner) {
            owner = currentOwner;
            lxOwner = ownsKeys;
            pressedSources.clear();
            activeSources.clear();
            releases.clear();
            Log.d("LXSteering", "hardware owner=" + (owner == null ? (ownsKeys ? "lx" : "factory") : owner));
            // Connects lazily the first time this app gains ownership with no input path open.
            if (ownsKeys && inputInstance == null && !bound) connectInputService();
            if (inputManagerReady) syncKeyRequests();
            if (ownsKeys && keyCallback != null) requestKeys();
            else abandonKeyRequest();
        }
        // While inactive no recheck is scheduled; postActive(true) restarts the loop.
        if (active) handler.postDelayed(recheckTask, 1000);
    }

    /**
     * The path a key arrived by; handleKeyAction deduplicates releases across paths per key.
     */
    private enum KeySource {
        ONEOS_RAW,
        ONEOS_SHORT,
        XUI,
        MEDIA_SESSION,
        ACTIVITY
    }

    /**
     * Binder registered with the input manager, which calls it back with key events.
     */
    private final class InputListenerStub extends Binder implements IInterface {

        InputListenerStub() {
            attachInterface(this, "com.geely.lib.oneosapi.input.IInputListener");
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override protected boolean onTransact(
            int code,
            Parcel data,
            Parcel reply,
            int requestFlags
        ) throws RemoteException {
            // Codes 1 to 6 are accepted and acknowledged, but onInputEvent acts only on 1,
            // carrying an action, and 2, a release alone.
            if (code < 1 || code > 6) return super.onTransact(code, data, reply, requestFlags);
            data.enforceInterface("com.geely.lib.oneosapi.input.IInputListener");
            int keyCode = data.readInt();
            int keyAction = code == 1 ? data.readInt() : -1;
            long eventTime = SystemClock.uptimeMillis();
            // Binder calls arrive on a binder thread, so the event moves to the main looper.
            handler.post(() -> onInputEvent(keyCode, code, keyAction, eventTime));
            // reply is null for one-way calls.
            if (reply != null) reply.writeNoException();
            return true;
        }

        private void onInputEvent(int keyCode, int code, int keyAction, long eventTime) {
            int normalizedKey = normalizeKeyCode(keyCode);
            // A key counts if its raw or its normalized code is held.
            if (closed || !lxOwner || (!heldKeys.contains(keyCode) && !heldKeys.contains(normalizedKey))) {
                return;
            }
            if (code == 1) {
                handleKeyAction(normalizedKey, KeySource.ONEOS_RAW, keyAction, eventTime, false);
            } else if (code == 2) {
                handleKeyAction(normalizedKey, KeySource.ONEOS_SHORT, KeyEvent.ACTION_UP, eventTime, false);
            }
        }
    }

    /**
     * Writing and reading steps passed to transactParcel, mostly as method references.
     */
    private interface ParcelWriter {
        void writeTo(Parcel data);
    }

    private interface ParcelReader {
        Object readFrom(Parcel reply);
    }

    /**
     * Last reported release of a key: its time and every source that delivered that same release.
     */
    private static final class KeyPress {
        final long timestamp;
        final EnumSet<KeySource> sources;

        KeyPress(long timestamp, KeySource source) {
            this.timestamp = timestamp;
            this.sources = EnumSet.of(source);
        }
    }
}
