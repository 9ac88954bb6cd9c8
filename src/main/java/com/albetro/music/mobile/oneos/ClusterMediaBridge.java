/*
 * Receives playback bundles from MusicService and forwards title, artist, album, lyric, duration,
 * play state, position and a cover URI to a cluster media interface that is loaded by reflection.
 * The newest bundle is kept in a volatile field. All publishing runs on a dedicated handler
 * thread, and a dynamic proxy answers the playback info interface from a bundle snapshot. Cover
 * art is decoded by Glide on a single-thread executor, saved as a JPEG, and posted back to the
 * handler thread, where it is used only if the track id and artwork string still match. Publishing
 * skips unchanged paused states and stands aside while factory media is active. After the first
 * failure it may switch once to the other API when both were found, and it disables itself on
 * reflective, security or linkage errors.
 */
package com.albetro.music.mobile.oneos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;
import com.obdanor.trackplayer.service.MusicService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// Publishes the current playback state and cover art to the car instrument cluster
// through either the XUI or the factory adapter MediaInteraction API, switching once on failure.
public final class ClusterMediaBridge {
    /**
     * Packages that may get read access to a FileProvider cover URI when the public documents
     * folder cannot be written.
     */
    private static final String[] grantPackages = {"com.geely.dimservice", "com.autolink.diminteraction"};

    private final Context context;
    private final Class primaryApiClass;
    private final Class factoryApiClass;
    private final Handler handler;
    /**
     * Runs one Glide load at a time, so a new track's load waits until the earlier one finishes or
     * is cancelled.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Object mediaInteraction;
    private Method updateProgressMethod;
    private Method updatePlaybackInfoMethod;
    private Class playbackInfoClass;
    /**
     * Volatile because updateBundle writes it on the caller's thread while the handler thread
     * reads it; the other mutable fields are used only on the handler thread.
     */
    private volatile Bundle currentBundle;
    /**
     * Last bundle actually pushed, compared against the next one so that unchanged paused states
     * are not resubmitted.
     */
    private Bundle publishedBundle;
    private Uri publishedArtworkUri;
    /**
     * Track id and artwork string that the running or finished cover load belongs to.
     */
    private String currentId;
    private String currentArtwork;
    private Future artworkTask;
    /**
     * Cover URI ready for currentId and currentArtwork; it is cleared whenever either of them
     * changes.
     */
    private Uri pendingArtworkUri;
    /**
     * Elapsed-realtime deadline shared by creation attempts and failure logging, spacing both
     * about 10 seconds apart.
     */
    private long retryAfter;
    private boolean useFactoryApi;
    /**
     * Ensures the switch to the other API happens at most once for this bridge.
     */
    private boolean fallbackTried;
    /**
     * Once set, nothing is published again.
     */
    private boolean disabled;

    /**
     * Kept as fields so that removeCallbacks can cancel the exact instance that was posted.
     */
    private final Runnable refreshRunnable;
    private final Runnable progressRunnable;

    private ClusterMediaBridge(Context context, Class primaryApiClass, Class factoryApiClass) {
        this.refreshRunnable = this::refreshArtwork;
        this.progressRunnable = this::pushCurrentState;
        this.context = context;
        this.primaryApiClass = primaryApiClass;
        this.factoryApiClass = factoryApiClass;
        // The factory API is chosen when its class exists and either the XUI class is missing or
        // the factory adapter package is a system app. For example, if both classes load but that
        // package is not installed, XUI is used.
        useFactoryApi = factoryApiClass != null && (primaryApiClass == null || isSystemApp(context, "com.autolink.diminteraction"));
        // This looper serializes every state change, so the fields below need no locking.
        HandlerThread handlerThread = new HandlerThread("lx-cluster-media");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static void start(Context context) {
        try {
            Class primaryApiClass = loadClassOrNull(context, "com.ecarx.xui.adaptapi.diminteraction.DimInteraction");
            Class factoryApiClass = loadClassOrNull(context, "ecarx.fw.api.diminteraction.EcarxMediaInteraction");
            if (primaryApiClass == null && factoryApiClass == null) {
                Log.d("LxClusterMedia", "No factory MediaInteraction API on this firmware");
                return;
            }
            ClusterMediaBridge bridge = new ClusterMediaBridge(context.getApplicationContext(), primaryApiClass, factoryApiClass);
            MusicService.setClusterListener(bridge::updateBundle);
            // Lyric support is guessed here from the chosen API's playback info class.
            // ensureInteraction recomputes it from the class that is actually used.
            MusicService.setClusterLyricsEnabled(supportsLyrics(loadClassOrNull(context, bridge.useFactoryApi ? "ecarx.fw.api.diminteraction.EcarxMediaInteraction$EcarxPlaybackInfo" : "com.ecarx.xui.adaptapi.diminteraction.IMediaInteraction$IPlaybackInfo")));
            // The first refresh runs even before any bundle arrives; with a null bundle and
            // nothing published, publish makes no call.
            bridge.handler.post(bridge.refreshRunnable);
        } catch (RuntimeException | LinkageError th) {
        }
    }

    private void queueArtwork(String id, String artwork) {
        loadArtwork(id, artwork);
    }

    /**
     * Runs on the executor. Absolute paths become file URIs and anything else is parsed, but only
     * file, content, http and https sources are loaded. The bitmap is scaled to fit 480 by 480,
     * and the wait is capped at 8 seconds.
     */
    private void loadArtwork(String id, String artwork) {
        Uri sourceUri;
        if (artwork.startsWith("/")) {
            sourceUri = Uri.fromFile(new File(artwork));
        } else {
            sourceUri = Uri.parse(artwork);
        }
        String scheme = sourceUri.getScheme();
        if (!"file".equals(scheme) && !"content".equals(scheme) && !"http".equals(scheme) && !"https".equals(scheme)) {
            return;
        }
        RequestManager requestManager = Glide.with(context);
        FutureTarget<Bitmap> target = requestManager.asBitmap().load(sourceUri).centerInside().submit(480, 480);
        try {
            Bitmap artworkBitmap = target.get(8L, TimeUnit.SECONDS);
            // refreshArtwork cancels stale loads with cancel(true), which interrupts this thread.
            // The check stops a cover for an old track from being written.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // The file is written here, off the handler thread, and only the resulting URI is
            // handed back to the handler.
            Uri coverUri = publishCoverUri(artworkBitmap);
            handler.post(() -> onArtworkReady(id, artwork, coverUri));
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            Log.d("LxClusterMedia", "Instrument artwork unavailable", exception);
        } finally {
            // Releases the Glide target on success, timeout and failure alike.
            requestManager.clear(target);
        }
    }

    // Applies a loaded cover only if the track it was requested for is still current.
    private void onArtworkReady(String reqId, String reqArt, Uri uri) {
        Bundle bundle = currentBundle;
        // Both the bundle and the tracked fields must still match. For example, after a skip to
        // the next track the id differs and the cover is dropped. It is also dropped while factory
        // media is active.
        if (bundle == null || MusicService.isFactoryMediaActive() || !reqId.equals(bundle.getString("id")) || !reqId.equals(currentId) || !reqArt.equals(bundle.getString("artwork")) || !reqArt.equals(currentArtwork)) {
            return;
        }
        pendingArtworkUri = uri;
        // The new URI differs from publishedArtworkUri, so the info is resubmitted even when
        // playback is paused.
        publish(bundle, false);
    }

    /**
     * Called on the service's thread. Removing the pending refresh before posting coalesces rapid
     * updates into one refresh that reads the latest bundle.
     */
    private void updateBundle(Bundle bundle) {
        OemAudioStatus.publishState(context, bundle);
        currentBundle = bundle;
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
    }

    /**
     * A new cover load starts only when the id or artwork string changes. The previous load is
     * cancelled and the pending URI cleared so an old cover is never attached. A bundle without id
     * or artwork is published at once without a cover.
     */
    private void refreshArtwork() {
        Bundle bundle = currentBundle;
        if (disabled) {
            return;
        }
        String id = bundle == null ? null : bundle.getString("id");
        String artwork = bundle == null ? null : bundle.getString("artwork");
        if (!Objects.equals(id, currentId) || !Objects.equals(artwork, currentArtwork)) {
            Future future = artworkTask;
            if (future != null) {
                future.cancel(true);
            }
            currentId = id;
            currentArtwork = artwork;
            pendingArtworkUri = null;
            if (id != null && artwork != null && !artwork.isEmpty()) {
                // The future is kept so that the next track change can cancel this load.
                artworkTask = executor.submit(() -> queueArtwork(id, artwork));
            } else {
                publish(bundle, false);
                return;
            }
        }
        publish(bundle, false);
    }

    /**
     * forceNow submits both the playback info and the progress even when nothing changed.
     */
    private void publish(Bundle bundle, boolean forceNow) {
        // A bundle that is no longer current is dropped, because a refresh for the newer one is
        // already queued.
        if (disabled || bundle != currentBundle) {
            return;
        }
        if (MusicService.isFactoryMediaActive()) {
            // Forgetting what was published makes the full state go out again once factory media
            // is no longer active.
            publishedBundle = null;
            publishedArtworkUri = null;
            return;
        }
        try {
            // A null bundle is published only when something was published before, so the cluster
            // gets cleared. currentBundle and factory media are checked again because
            // ensureInteraction can take time while new bundles arrive.
            if ((bundle != null || publishedBundle != null) && ensureInteraction() && bundle == currentBundle && !MusicService.isFactoryMediaActive()) {
                boolean isPlaying = bundle != null && bundle.getBoolean("playing");
                // The cover is attached only while the bundle still matches the tracked id and
                // artwork; otherwise null is sent.
                Uri artworkUri = (bundle == null || !Objects.equals(bundle.getString("id"), currentId) || !Objects.equals(bundle.getString("artwork"), currentArtwork)) ? null : pendingArtworkUri;
                // Info is submitted while playing, when forced, when track fields differ, or when
                // the cover changed. A paused bundle with the same fields and cover is skipped.
                if (isPlaying || forceNow || !isSameTrack(bundle, publishedBundle) || !Objects.equals(artworkUri, publishedArtworkUri)) {
                    // The proxy captures this bundle and URI, so later bundles do not change what
                    // it reports.
                    Object playbackInfo = Proxy.newProxyInstance(playbackInfoClass.getClassLoader(), new Class[]{playbackInfoClass},
                            (proxy, method, args) -> invokeProxy(bundle, artworkUri, proxy, method, args));
                    CarJarLoader.invokeMethod(updatePlaybackInfoMethod, mediaInteraction, playbackInfo);
                    // Logs only the first submission and each change of play state.
                    if (publishedBundle == null || isPlaying != publishedBundle.getBoolean("playing")) {
                        Log.d("LxClusterMedia", "MediaInteraction state submitted via " + (useFactoryApi ? "factory adapter" : "XUI") + ", playing=" + isPlaying);
                    }
                }
                if (bundle == currentBundle && !MusicService.isFactoryMediaActive()) {
                    // Negative positions are sent as zero.
                    long position = bundle == null ? 0L : Math.max(0L, bundle.getLong("position"));
                    // Progress is sent when forced, when clearing, or when the position differs
                    // from the last one published.
                    if (forceNow || bundle == null || publishedBundle == null || position != publishedBundle.getLong("position")) {
                        CarJarLoader.invokeMethod(updateProgressMethod, mediaInteraction, position);
                    }
                    // Recorded only after both calls returned without throwing.
                    publishedBundle = bundle;
                    publishedArtworkUri = artworkUri;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError th) {
            // When both APIs exist and no switch has happened yet, this flips the API and drops
            // the instance. It resets retryAfter so creation is tried at once, cancels the
            // scheduled push, and republishes with forceNow. fallbackTried limits this to one
            // nested call.
            if (!fallbackTried && primaryApiClass != null && factoryApiClass != null) {
                Log.w("LxClusterMedia", "Trying the other MediaInteraction API after a publication failure", th);
                fallbackTried = true;
                useFactoryApi = !useFactoryApi;
                mediaInteraction = null;
                retryAfter = 0L;
                handler.removeCallbacks(progressRunnable);
                publish(bundle, true);
            } else if (th instanceof ReflectiveOperationException) {
                disabled = true;
                MusicService.setClusterLyricsEnabled(false);
                Log.w("LxClusterMedia", "Factory MediaInteraction unavailable", th);
            } else if (th instanceof SecurityException) {
                disabled = true;
                MusicService.setClusterLyricsEnabled(false);
                Log.w("LxClusterMedia", "Factory MediaInteraction unavailable", th);
            } else if (th instanceof LinkageError) {
                disabled = true;
                MusicService.setClusterLyricsEnabled(false);
                Log.w("LxClusterMedia", "Factory MediaInteraction unavailable", th);
            } else if (SystemClock.elapsedRealtime() >= retryAfter) {
                retryAfter = SystemClock.elapsedRealtime() + 10000;
                Log.w("LxClusterMedia", "Factory MediaInteraction update failed", th);
            }
        }
    }

    // Creates the MediaInteraction instance at most once every 10 seconds until it succeeds.
    private boolean ensureInteraction() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (mediaInteraction != null) {
            return true;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime < retryAfter) {
            return false;
        }
        // Set before the attempt, so a throw during creation also waits out the window. For
        // example, a failure at 5000 ms allows the next try at 15000 ms.
        retryAfter = elapsedRealtime + 10000;
        Class interactionClass;
        if (useFactoryApi) {
            // Factory path: ECarXAPI.creator(class) gives a creator whose create(context) returns
            // the interaction.
            Class apiClass = CarJarLoader.loadClass(context, "ecarx.fw.api.ECarXAPI");
            Class creatorClass = CarJarLoader.loadClass(context, "ecarx.fw.api.ICreator");
            Method creatorMethod = apiClass.getMethod("creator", Class.class);
            interactionClass = factoryApiClass;
            Object creator = CarJarLoader.invokeMethod(creatorMethod, null, interactionClass);
            mediaInteraction = CarJarLoader.invokeMethod(creatorClass.getMethod("create", Context.class), creator, context);
        } else {
            // XUI path: DimInteraction.create(context) gives an object whose getMediaInteraction()
            // returns the interaction.
            interactionClass = CarJarLoader.loadClass(context, "com.ecarx.xui.adaptapi.diminteraction.IMediaInteraction");
            Object dimInteraction = CarJarLoader.invokeMethod(primaryApiClass.getMethod("create", Context.class), null, context);
            mediaInteraction = CarJarLoader.invokeMethod(primaryApiClass.getMethod("getMediaInteraction"), dimInteraction);
        }
        // A null instance leaves the bridge to try again after the 10-second window.
        if (mediaInteraction == null) {
            return false;
        }
        // The playback info type is a nested class of the interaction class, and its name depends
        // on the API in use.
        playbackInfoClass = Class.forName(interactionClass.getName() + (useFactoryApi ? "$EcarxPlaybackInfo" : "$IPlaybackInfo"), true, interactionClass.getClassLoader());
        updatePlaybackInfoMethod = interactionClass.getMethod("updatePlaybackInfo", playbackInfoClass);
        updateProgressMethod = interactionClass.getMethod("updateCurrentProgress", Long.TYPE);
        MusicService.setClusterLyricsEnabled(supportsLyrics(playbackInfoClass));
        // Schedules one forced republish 1.5 seconds after creation, resending the info and
        // progress.
        handler.postDelayed(progressRunnable, 1500L);
        return true;
    }

    private void pushCurrentState() {
        publish(currentBundle, true);
    }

    private static Object invokeProxy(Bundle bundle, Uri uri, Object proxy, Method method, Object[] args) {
        return handleProxyCall(bundle, uri, proxy, method, args);
    }

    // Answers the playback info interface from the bundle; unknown methods get empty defaults.
    private static Object handleProxyCall(Bundle bundle, Uri uri, Object proxy, Method method, Object[] args) {
        // Object methods are handled too, so the proxy behaves sanely in logging, hashing and
        // identity-based equality.
        String name = method.getName();
        switch (name) {
            case "toString":
                return "LxClusterMedia";
            case "getSourceType":
                // A nonzero source type is reported only when a bundle exists.
                return bundle == null ? 0 : 6;
            case "equals":
                return proxy == args[0];
            case "getUUID":
                return resolveArtworkUuid(bundle, uri);
            case "getNextArtwork":
            case "getArtwork":
                return uri;
            case "getDuration":
                return bundle == null ? 0L : Math.max(0L, bundle.getLong("duration"));
            case "hashCode":
                return System.identityHashCode(proxy);
            case "getArtist":
                return bundleString(bundle, "artist");
            case "getPlaybackStatus":
                // Reports 1 while playing and 0 otherwise, including with no bundle.
                return (bundle == null || !bundle.getBoolean("playing")) ? 0 : 1;
            case "getCurrentLyricSentence":
                return bundleString(bundle, "lyric");
            case "getAlbum":
                return bundleString(bundle, "album");
            case "getTitle":
                return bundleString(bundle, "title");
            default:
                // Other methods get an empty string for String returns, zero for int returns, and
                // null for anything else.
                if (method.getReturnType() == String.class) {
                    return "";
                }
                if (method.getReturnType() == Integer.TYPE) {
                    return 0;
                }
                return null;
        }
    }

    /**
     * True only when the class declares a public getCurrentLyricSentence returning String; a null
     * class means no lyrics.
     */
    private static boolean supportsLyrics(Class cls) {
        if (cls == null) {
            return false;
        }
        Class returnType;
        try {
            returnType = cls.getMethod("getCurrentLyricSentence").getReturnType();
        } catch (NoSuchMethodException e) {
            return false;
        }
        return returnType == String.class;
    }

    // Prefers the public documents folder; falls back to a FileProvider URI granted to the cluster services.
    private Uri publishCoverUri(Bitmap bitmap) throws IOException {
        // Target folder under the shared Documents directory.
        File documentsFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "LX Music/instrument-covers");
        try {
            return Uri.fromFile(saveCoverFile(documentsFile, bitmap));
        } catch (IOException | SecurityException e) {
            File cacheFile = saveCoverFile(new File(context.getCacheDir(), "instrument-covers"), bitmap);
            // The authority is the package name plus ".provider", which must match a provider
            // declared by the app.
            Uri providerUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", cacheFile);
            for (String grantPackage : grantPackages) {
                try {
                    if ((context.getPackageManager().getApplicationInfo(grantPackage, 0).flags
                            & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                        // Read access is granted only to listed packages installed as system apps,
                        // and missing packages are skipped.
                        context.grantUriPermission(grantPackage, providerUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } catch (PackageManager.NameNotFoundException | SecurityException skipped) {
                }
            }
            return providerUri;
        }
    }

    /**
     * Creates the directory if needed and encodes the JPEG at quality 85 into a temp file. The
     * temp file is then renamed to a random UUID name, so readers never see a partly written
     * cover.
     */
    private static File saveCoverFile(File directory, Bitmap bitmap) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cover directory unavailable");
        }
        File coverFile = new File(directory, UUID.randomUUID() + ".jpg");
        File tempFile = File.createTempFile(".cover-", ".tmp", directory);
        try {
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream)) {
                    throw new IOException("JPEG encode failed");
                }
            }
            if (!tempFile.renameTo(coverFile)) {
                throw new IOException("Cover publish failed");
            }
        } finally {
            // After a successful rename the temp file no longer exists, so this only removes
            // leftovers from a failed encode or rename.
            tempFile.delete();
        }
        // Keep only the two most recent older covers besides the new one.
        File[] oldCovers = directory.listFiles((dir, name) -> {
            // Only UUID-named covers match, so temp files and the new cover are never deleted
            // here.
            return name.matches("[a-f0-9-]{36}\\.jpg") && !name.equals(coverFile.getName());
        });
        if (oldCovers != null) {
            // Sorted newest first; indices 0 and 1 are kept. For example, five older covers lose
            // three, leaving three files including the new one.
            Arrays.sort(oldCovers, Comparator.comparingLong(File::lastModified).reversed());
            for (int i = 2; i < oldCovers.length; i++) {
                oldCovers[i].delete();
            }
        }
        return coverFile;
    }

    /**
     * Two nulls count as the same and one null as different. Play state, duration, id, title,
     * artist, album, lyric and artwork are compared, but not position.
     */
    private static boolean isSameTrack(Bundle bundle, Bundle other) {
        if (bundle == null || other == null) {
            return bundle == other;
        }
        if (bundle.getBoolean("playing") != other.getBoolean("playing") || bundle.getLong("duration") != other.getLong("duration") || !Objects.equals(bundle.getString("id"), other.getString("id")) || !Objects.equals(bundle.getString("title"), other.getString("title")) || !Objects.equals(bundle.getString("artist"), other.getString("artist")) || !Objects.equals(bundle.getString("album"), other.getString("album")) || !Objects.equals(bundle.getString("lyric"), other.getString("lyric"))) {
            return false;
        }
        return Objects.equals(bundle.getString("artwork"), other.getString("artwork"));
    }

    /**
     * Either system flag counts; a missing or hidden package counts as not a system app.
     */
    private static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException | SecurityException th) {
            return false;
        }
    }

    /**
     * Linkage errors also yield null, so a class that loads but cannot link counts as absent.
     */
    private static Class loadClassOrNull(Context context, String className) {
        try {
            return CarJarLoader.loadClass(context, className);
        } catch (ClassNotFoundException | LinkageError th) {
            return null;
        }
    }

    /**
     * A cover file such as "<uuid>.jpg" yields its name without the extension. Otherwise a
     * name-based UUID is built from the id's UTF-8 bytes, which is stable for the same id; an
     * empty id gives an empty string.
     */
    private static String resolveArtworkUuid(Bundle bundle, Uri uri) {
        String lastPathSegment = uri == null ? null : uri.getLastPathSegment();
        if (lastPathSegment != null && lastPathSegment.endsWith(".jpg")) {
            return lastPathSegment.substring(0, lastPathSegment.length() - 4);
        }
        String id = bundleString(bundle, "id");
        if (id.isEmpty()) {
            return "";
        }
        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * A null bundle or a missing key gives an empty string, never null.
     */
    private static String bundleString(Bundle bundle, String key) {
        if (bundle == null) {
            return "";
        }
        String value = bundle.getString(key);
        return value != null ? value : "";
    }
}
