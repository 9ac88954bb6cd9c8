/*
 * Resolves a playable audio URL for an 11-character video ID and runs song searches, both through
 * library calls whose HTTP traffic goes through the nested fetcher handed to k_2.d once. Each
 * entry point validates its input and reduces the caller's cookie header to an allowlist. It then
 * stores a per-thread session carrying that cookie and an 18-second deadline, which openConnection
 * and remainingTimeoutMillis read on every request. Every outgoing URL, redirect targets included,
 * must pass isAllowedUrl before a connection opens. Resolved URLs go into a small shared cache
 * keyed by video and cookie hash, guarded by the class lock.
 */
package com.albetro.music.mobile.crypto;

import Y7.j_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import x7.i_2;
import x7.k_2;

import z7.e_2;

abstract class YouTubeAudioResolver {
    /**
     * expiresAt is in epoch milliseconds; resolveAudio reuses an entry only while more than 30
     * seconds of it remain.
     */
    static final class CachedAudio {
        final String url;
        final long length;
        final long expiresAt;

        CachedAudio(String url, long length, long expiresAt) {
            this.url = url;
            this.length = length;
            this.expiresAt = expiresAt;
        }
    }

    static final class SearchResult {
        final String videoId;
        final String title;
        final String artist;
        final long durationMillis;

        SearchResult(String videoId, String title, String artist, long durationMillis) {
            this.videoId = videoId;
            this.title = title;
            this.artist = artist;
            this.durationMillis = durationMillis;
        }
    }

    private static final ThreadLocal<RequestSession> currentSession = new ThreadLocal<>();
    /**
     * Insertion-ordered, and get does not reorder it, so the first key is always the oldest insert
     * and is the one evicted at eight entries; touched only under the class lock.
     */
    private static final LinkedHashMap<String, CachedAudio> resolvedCache = new LinkedHashMap<>();
    /**
     * Read and written only inside the synchronized registerFetcher, so the fetcher is handed over
     * at most once.
     */
    private static boolean registered;

    private static final class RequestSession {
        /**
         * Fixed 18 seconds after construction on the nanoTime clock; every connect, read and
         * downloaded chunk is measured against it.
         */
        final long deadline = System.nanoTime() + 18_000_000_000L;
        final String cookie;

        RequestSession(String cookie) {
            this.cookie = cookie;
        }
    }

    /**
     * Follows redirects by hand because openConnection turns automatic following off, so each
     * Location target is re-checked against the host allowlist before it is contacted.
     */
    private static final class RedirectingFetcher extends z7.a_2 {
        @Override
        public e_2 a(z7.b_2 request) throws IOException {
            String url = request.f();
            // At most four requests; if the fourth still redirects, the loop ends and the call
            // fails. Method, headers and body are resent on every hop.
            for (int redirects = 0; redirects < 4; redirects++) {
                HttpsURLConnection connection = openConnection(url, request.d(), request.c(), request.a(), false);
                try {
                    int status = connection.getResponseCode();
                    // A 3xx without a Location header falls through and is returned as an ordinary
                    // response.
                    if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
                        url = new URL(new URL(url), connection.getHeaderField("Location")).toExternalForm();
                        continue;
                    }
                    // Error statuses are read from the error stream and returned with their body
                    // instead of throwing.
                    InputStream raw = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    if (raw != null) {
                        // Requests ask for identity encoding, but a gzip reply is still decoded.
                        InputStream stream = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw;
                        try (InputStream input = stream) {
                            byte[] buffer = new byte[16 * 1024];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // Called only for its check: it throws once the deadline passes or
                                // the thread is interrupted, cutting off a slow download.
                                remainingTimeoutMillis();
                                // Caps the body at 12 MiB, checked before each chunk is written.
                                if (output.size() + read > 12 * 1024 * 1024) {
                                    throw new IOException("YouTube response too large");
                                }
                                output.write(buffer, 0, read);
                            }
                        }
                    }
                    return new e_2(status, connection.getResponseMessage(), connection.getHeaderFields(),
                            output.toString("UTF-8"), url);
                } finally {
                    connection.disconnect();
                }
            }
            throw new IOException("Too many YouTube redirects");
        }
    }

    // Keeps only the known YouTube/Google session cookies from the given cookie header.
    static String sanitizeCookies(String header) throws IOException {
        // Rejects null, over-32 KiB input, and CR, LF or NUL characters, which could inject extra
        // headers.
        if (header == null || header.length() > 32768 || header.indexOf('\r') >= 0 || header.indexOf('\n') >= 0
                || header.indexOf(0) >= 0) {
            throw new IOException("Invalid YouTube session");
        }
        List<String> cookies = new ArrayList<>();
        for (String part : header.split(";")) {
            int separator = part.indexOf('=');
            // Skips parts with no '=' or with an empty name, such as "=x".
            if (separator <= 0) continue;
            String name = part.substring(0, separator).trim();
            String value = part.substring(separator + 1).trim();
            // matches requires the whole name to fit; the last alternative admits names such as
            // __Secure-1PSID or __Secure-3PAPISIDTS. Example: "SID=abc; foo=1; HSID=" yields
            // "SID=abc".
            if (!value.isEmpty()
                    && name.matches("SID|HSID|SSID|APISID|SAPISID|LSID|LOGIN_INFO|SIDCC|PREF|SOCS|CONSENT|YSC|VISITOR_INFO1_LIVE|VISITOR_PRIVACY_METADATA|__Secure-[13]P(?:APISID|SID)(?:TS|CC)?")) {
                cookies.add(name + "=" + value);
            }
        }
        return String.join("; ", cookies);
    }

    static synchronized void clearCache() {
        resolvedCache.clear();
    }

    private static synchronized void registerFetcher() {
        if (!registered) {
            k_2.d(new RedirectingFetcher());
            registered = true;
        }
    }

    private static boolean isRejected(Y7.a_2 audio) {
        // Drops a candidate when f() is false, when d() is not PROGRESSIVE_HTTP, or when its URL
        // is not on a googlevideo.com host.
        return !audio.f() || audio.d() != Y7.d_2.PROGRESSIVE_HTTP || !isAllowedUrl(audio.c(), true);
    }

    private static int preferenceRank(Y7.a_2 audio) {
        // M4A ranks 0 and every other format 1, so M4A sorts first.
        return audio.e() == i_2.M4A ? 0 : 1;
    }

    private static HttpsURLConnection openConnection(String url, String method, Map<String, List<String>> inputHeaders,
                                                     byte[] body, boolean googleVideo) throws IOException {
        if (!isAllowedUrl(url, googleVideo)) throw new IOException("Unexpected YouTube endpoint");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Both timeouts take what is left of the session deadline, capped at 6.5 seconds; with no
        // session on this thread the call throws, so requests work only inside resolveAudio or
        // searchSongs.
        connection.setConnectTimeout(remainingTimeoutMillis());
        connection.setReadTimeout(remainingTimeoutMillis());
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:153.0) Gecko/20100101 Firefox/153.0");
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (inputHeaders != null) {
            for (Map.Entry<String, List<String>> entry : inputHeaders.entrySet()) {
                // Drops caller-supplied cookie, authorization, accept-encoding and host headers,
                // so the only cookie sent is the sanitized one set below.
                if (entry.getKey() == null || entry.getKey().matches("(?i)cookie|authorization|accept-encoding|host")) continue;
                for (String value : entry.getValue()) {
                    // A CR or LF would split the header line, so the whole request fails instead.
                    if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) throw new IOException("Invalid YouTube header");
                    connection.addRequestProperty(entry.getKey(), value);
                }
            }
        }
        String host = connection.getURL().getHost().toLowerCase(Locale.ROOT);
        RequestSession session = currentSession.get();
        // The cookie goes only to youtube.com and its subdomains, never to google.com hosts or on
        // googlevideo probes.
        if (!googleVideo && session != null && !session.cookie.isEmpty() && (host.equals("youtube.com") || host.endsWith(".youtube.com"))) {
            connection.setRequestProperty("Cookie", session.cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
        }
        return connection;
    }

    private static void probeUrl(String url) throws IOException {
        // Asks for the first 1024 bytes only, and passing googleVideo=true limits the target to
        // googlevideo.com hosts with no cookie attached.
        HttpsURLConnection connection = openConnection(url, "GET",
                Map.of("Range", List.of("bytes=0-1023"), "Origin", List.of("https://www.youtube.com"),
                        "Referer", List.of("https://www.youtube.com/")), null, true);
        try {
            int status = connection.getResponseCode();
            String mime = connection.getContentType();
            // 200 covers servers that ignore Range; the content type must look like media or raw
            // bytes.
            if ((status == 200 || status == 206) && mime != null
                    && (mime.startsWith("audio/") || mime.startsWith("video/") || mime.startsWith("application/octet-stream"))) {
                try (InputStream input = connection.getInputStream()) {
                    // Reading one byte confirms the stream really delivers data.
                    if (input.read() < 0) throw new IOException("Empty YouTube audio");
                }
                return;
            }
            throw new IOException("YouTube media unavailable");
        } finally {
            connection.disconnect();
        }
    }

    private static int remainingTimeoutMillis() throws IOException {
        RequestSession session = currentSession.get();
        // Example: 10,000 ms left returns 6500; 2,000 ms left returns 2000; a passed deadline or a
        // missing session throws.
        long timeout = session == null ? 0 : (session.deadline - System.nanoTime()) / 1_000_000L;
        if (timeout <= 0 || Thread.currentThread().isInterrupted()) throw new IOException("YouTube audio timeout");
        return (int) Math.min(timeout, 6500);
    }

    static CachedAudio resolveAudio(String videoId, String header, boolean refresh)
            throws A7.d_2, IOException, URISyntaxException, NoSuchAlgorithmException {
        // IDs must be exactly 11 characters from letters, digits, '_' and '-'.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) throw new IOException("Invalid YouTube video");
        String cookie = sanitizeCookies(header);
        // Hashing the sanitized cookie keys the cache per session without storing the cookie, so
        // different sessions never share an entry.
        String cacheKey = videoId + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(cookie.getBytes(StandardCharsets.UTF_8)));
        synchronized (YouTubeAudioResolver.class) {
            CachedAudio cached = resolvedCache.get(cacheKey);
            // A refresh request, or an entry within 30 seconds of expiry, is discarded and
            // resolved again.
            if (!refresh && cached != null && cached.expiresAt > System.currentTimeMillis() + 30_000L) return cached;
            resolvedCache.remove(cacheKey);
        }
        registerFetcher();
        // Set after the cache check so hits make no requests; the finally block clears it so a
        // pooled thread keeps no stale cookie.
        currentSession.set(new RequestSession(cookie));
        try {
            Y7.i_2 info = x7.n_2.a.h("https://www.youtube.com/watch?v=" + videoId);
            info.b();
            List<Y7.a_2> audios = new ArrayList<>(info.n());
            audios.removeIf(YouTubeAudioResolver::isRejected);
            // Within each rank, higher g() values come first.
            audios.sort(Comparator.comparingInt(YouTubeAudioResolver::preferenceRank)
                    .thenComparing(Comparator.comparingInt(Y7.a_2::g).reversed()));
            int tried = 0;
            for (Y7.a_2 audio : audios) {
                // Only the first three sorted candidates are probed; a failed probe moves to the
                // next.
                if (++tried > 3) break;
                try {
                    probeUrl(audio.c());
                    // Defaults to five minutes, shortened when the URL's expire value (seconds)
                    // times 1000 minus 30,000 ms is sooner; an expire of E gives E*1000-30000.
                    long expiresAt = System.currentTimeMillis() + 5 * 60_000L;
                    String query = new URI(audio.c()).getRawQuery();
                    if (query != null) {
                        for (String part : query.split("&")) {
                            if (part.matches("expire=[0-9]{9,12}")) expiresAt = Math.min(expiresAt,
                                    Long.parseLong(part.substring(7)) * 1000L - 30_000L);
                        }
                    }
                    CachedAudio result = new CachedAudio(audio.c(), info.o(), expiresAt);
                    synchronized (YouTubeAudioResolver.class) {
                        // Evicts the oldest inserted entry so the cache never holds more than
                        // eight.
                        if (resolvedCache.size() >= 8) resolvedCache.remove(resolvedCache.keySet().iterator().next());
                        resolvedCache.put(cacheKey, result);
                    }
                    return result;
                } catch (IOException ignored) {
                    // Try the next candidate.
                }
            }
            // Reached when no candidate survived filtering or all probed ones failed.
            throw new IOException("No playable YouTube audio");
        } finally {
            currentSession.remove();
        }
    }

    static List<SearchResult> searchSongs(String query, String header) throws A7.d_2, IOException {
        // Rejects blank, over-256-character, and NUL, CR or LF queries before any request.
        if (query == null || query.trim().isEmpty() || query.length() > 256 || query.indexOf(0) >= 0
                || query.indexOf('\r') >= 0 || query.indexOf('\n') >= 0) throw new IOException("Invalid music query");
        String cookie = sanitizeCookies(header);
        registerFetcher();
        currentSession.set(new RequestSession(cookie));
        try {
            F7.a_2 search = x7.n_2.a.d(query.trim(), List.of("music_songs"), "");
            search.b();
            List<SearchResult> results = new ArrayList<>();
            for (x7.d_2 item : search.n().a()) {
                // Skips items that are not j_2 or whose URL is off the allowed hosts.
                if (!(item instanceof j_2) || !isAllowedUrl(item.e(), false)) continue;
                j_2 stream = (j_2) item;
                String id = x7.n_2.a.i().f(item.e());
                // Per the constructor, g() is the duration and b() and h() the title and artist,
                // so only items with all three present are kept.
                if (id.matches("[A-Za-z0-9_-]{11}") && stream.g() > 0
                        && stream.b() != null && stream.h() != null) {
                    results.add(new SearchResult(id, stream.b(), stream.h(), stream.g()));
                    // Stops after 30 kept results.
                    if (results.size() >= 30) break;
                }
            }
            return results;
        } finally {
            currentSession.remove();
        }
    }

    static boolean isAllowedUrl(String value, boolean googleVideo) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // Only https with no explicit port (even :443 is refused), no user info and no
            // fragment.
            if (!"https".equals(uri.getScheme()) || uri.getPort() != -1 || uri.getRawUserInfo() != null || uri.getFragment() != null) return false;
            // googlevideo.com hosts pass in both modes; the other hosts pass only when googleVideo
            // is false.
            if (host.equals("googlevideo.com") || host.endsWith(".googlevideo.com")) return true;
            if (googleVideo) return false;
            return host.equals("youtubei.googleapis.com") || host.equals("youtube.com") || host.endsWith(".youtube.com")
                    || host.equals("youtube-nocookie.com") || host.endsWith(".youtube-nocookie.com")
                    || host.equals("google.com") || host.endsWith(".google.com");
        } catch (Exception ignored) {
            // A null or malformed value lands here and is refused.
            return false;
        }
    }
}
