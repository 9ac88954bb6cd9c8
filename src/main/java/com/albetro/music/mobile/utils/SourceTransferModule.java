/*
 * Runs a short-lived HTTP server on the device's local network address so another device on the
 * same network can upload a JavaScript file, which is passed to React Native as a "sourceTransfer"
 * event. start picks an address, binds a free port, makes a random token and resolves the URL that
 * contains it. A daemon thread then accepts one connection at a time and passes each to handle.
 * handle reads the header up to the blank line, checks the token path, serves an upload page on
 * GET and reads a length-bounded body on POST. server and connection are shared between the bridge
 * thread and the worker; clearing server ends the accept loop, and the loop also ends after ten
 * minutes by emitting "expired".
 */
package com.albetro.music.mobile.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public final class SourceTransferModule extends ReactContextBaseJavaModule {
  /**
   * Upper bound on the POST body in bytes (2 MiB = 2097152), the same limit the served page checks
   * before sending.
   */
  private static final int MAX_SCRIPT = 2 * 1024 * 1024;

  private final ReactApplicationContext context;
  /**
   * The worker thread checks this field in its loop condition while stop on another thread sets it
   * to null, so each side must see the other's write.
   */
  private volatile ServerSocket server;
  private volatile Socket connection;
  /**
   * Path secret for the current session; each start replaces it, and each worker keeps its own
   * copy, so a later start never changes what an earlier thread accepts.
   */
  private String token;

  public SourceTransferModule(ReactApplicationContext context) { super(context); this.context = context; }
  @Override public String getName() { return "SourceTransfer"; }
  @Override public void invalidate() { stop(); super.invalidate(); }

  @ReactMethod public synchronized void start(Promise promise) {
    // Closes any earlier session first, so only one listener exists; the old worker then sees
    // server changed and exits without emitting "expired".
    stop();
    try {
      String address = null;
      // prefer a site-local IPv4 address on a wlan interface
      for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!network.isUp() || network.isLoopback()) continue;
        for (InetAddress item : Collections.list(network.getInetAddresses())) {
          if (item instanceof Inet4Address && item.isSiteLocalAddress()) {
            address = item.getHostAddress();
            if (network.getName().startsWith("wlan")) break;
          }
        }
        if (address != null && network.getName().startsWith("wlan")) break;
      }
      if (address == null) throw new IOException("请先连接 Wi-Fi 或有线局域网");
      ServerSocket started = new ServerSocket();
      // Port 0 lets the system choose a free port, which getLocalPort reads back for the URL.
      started.bind(new InetSocketAddress(InetAddress.getByName(address), 0));
      // A one-second accept timeout lets the idle loop recheck server and the deadline.
      started.setSoTimeout(1000);
      server = started;
      token = UUID.randomUUID().toString().replace("-", "");
      String accessToken = token;
      String url = "http://" + address + ":" + started.getLocalPort() + "/" + accessToken;
      Thread thread = new Thread(() -> serve(started, accessToken), "LX-source-transfer");
      thread.setDaemon(true);
      thread.start();
      promise.resolve(url);
    } catch (Exception error) { stop(); promise.reject("TRANSFER_START", error.getMessage()); }
  }

  @ReactMethod public synchronized void stop() {
    ServerSocket current = server; server = null;
    // Closing the listening socket makes a blocked accept throw, and the loop then exits because
    // server no longer matches.
    if (current != null) try { current.close(); } catch (IOException ignored) {}
    // Aborts an upload in progress so that handle stops at once.
    try { if (connection != null) connection.close(); } catch (IOException ignored) {}
  }

  private void serve(ServerSocket current, String accessToken) {
    // The ten minutes count from the thread's start, not from the last request.
    long deadline = System.currentTimeMillis() + 10 * 60_000L;
    try {
      while (server == current && System.currentTimeMillis() < deadline) {
        // Each client socket is closed after a single request, which matches the "Connection:
        // close" reply header.
        try (Socket socket = current.accept()) {
          connection = socket;
          // A client that stalls for 8 seconds on any read ends with SocketTimeoutException, and
          // the loop accepts the next client.
          socket.setSoTimeout(8000);
          handle(socket, accessToken);
        } catch (SocketTimeoutException ignored) {
        } catch (IOException ignored) {
        } finally { connection = null; }
      }
    } finally {
      // Runs only if this session was neither stopped nor replaced. Holding the lock makes the
      // check and stop atomic with respect to start and stop.
      synchronized (this) { if (server == current) { stop(); emit("expired", ""); } }
    }
  }

  private void handle(Socket socket, String accessToken) throws IOException {
    InputStream input = new BufferedInputStream(socket.getInputStream());
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    int state = 0;
    byte[] marker = new byte[] {'\r', '\n', '\r', '\n'};
    // state counts the bytes of the terminator matched so far. Example: "\r\n\r" gives 3, a
    // following 'x' resets it to 0, and a stray '\r' restarts it at 1.
    while (header.size() < 16384 && state < 4) {
      int value = input.read();
      // If the client closes before the header ends, no reply is sent.
      if (value < 0) return;
      header.write(value);
      // number of bytes of the blank-line terminator matched so far
      state = value == marker[state] ? state + 1 : value == '\r' ? 1 : 0;
    }
    if (state != 4) { reply(socket, 400, "text/plain", "请求头过长"); return; }
    // The -1 limit keeps trailing empty strings; lines[0] is the request line.
    String[] lines = new String(header.toByteArray(), StandardCharsets.US_ASCII).split("\r\n", -1);
    String[] request = lines[0].split(" ");
    // The path must equal "/" plus the token exactly, so a query string or a trailing slash fails.
    if (request.length < 2 || !request[1].equals("/" + accessToken)) { reply(socket, 404, "text/plain", "连接已失效"); return; }
    if (request[0].equals("GET")) { reply(socket, 200, "text/html", page()); return; }
    if (!request[0].equals("POST")) { reply(socket, 405, "text/plain", "不支持此请求"); return; }
    int length = -1; String origin = "", hostHeader = "";
    for (String line : lines) {
      int separator = line.indexOf(':');
      if (separator < 0) continue;
      String name = line.substring(0, separator).toLowerCase(Locale.ROOT);
      String value = line.substring(separator + 1).trim();
      // An unparseable value leaves -1, which is rejected below; a repeated header overwrites the
      // earlier one.
      if (name.equals("content-length")) try { length = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
      else if (name.equals("host")) hostHeader = value;
      else if (name.equals("origin")) origin = value;
    }
    // only accept uploads coming from the page served by this host
    if (!origin.isEmpty() && !origin.equals("http://" + hostHeader)) { reply(socket, 403, "text/plain", "请使用扫码页面上传"); return; }
    // Rejects a missing, zero, negative or too-large length before the buffer is allocated.
    if (length <= 0 || length > MAX_SCRIPT) { reply(socket, 413, "text/plain", "请选择小于 2 MB 的 JS 音源文件"); return; }
    byte[] body = new byte[length];
    // read may return fewer bytes than asked for, so the loop repeats until the buffer is full;
    // end of stream drops the request with no reply.
    for (int offset = 0; offset < body.length; ) {
      int read = input.read(body, offset, body.length - offset);
      if (read < 0) return;
      offset += read;
    }
    // The event is emitted before the reply, so it fires even if writing the reply fails.
    emit("received", new String(body, StandardCharsets.UTF_8));
    reply(socket, 200, "text/plain", "发送成功，请在播放器上确认导入。");
  }

  private String page() {
    // Self-contained page: it checks for a .js name and a size of at most 2097152 bytes, POSTs the
    // file text to location.pathname, and shows the response text.
    return "<!doctype html><html lang=zh-CN><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>LX-N 音源传送</title><style>body{background:#080d13;color:#f3f5f8;font:18px system-ui;padding:30px;max-width:600px;margin:auto}h1{font-size:28px}p{color:#aeb8c6;line-height:1.7}input,button{display:block;margin:24px 0;max-width:100%;font:inherit}button{background:#e8b94f;color:#14100a;border:0;border-radius:14px;padding:16px 24px}button:disabled{opacity:.5}</style><h1>添加洛雪音源</h1><p>选择手机上的 .js 音源文件，发送后在播放器确认导入。请保持播放器的扫码页面打开。</p><input id=file type=file accept='.js,text/javascript,application/javascript'><button id=send>发送到播放器</button><p id=status role=status></p><script>document.getElementById('send').onclick=async function(){const file=document.getElementById('file').files[0],status=document.getElementById('status');if(!file||!file.name.toLowerCase().endsWith('.js')||file.size>2097152){status.textContent='请选择小于 2 MB 的 .js 文件';return}this.disabled=true;status.textContent='正在发送…';try{const result=await fetch(location.pathname,{method:'POST',headers:{'Content-Type':'text/plain;charset=utf-8'},body:await file.text()});status.textContent=await result.text()}catch(e){status.textContent='发送失败，请检查设备是否在同一 Wi-Fi'}finally{this.disabled=false}}</script></html>";
  }

  private void reply(Socket socket, int statusCode, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    // Content-Length is the UTF-8 byte count, not the character count. Example: three CJK
    // characters give 9.
    String response = "HTTP/1.1 " + statusCode + " OK\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nContent-Security-Policy: default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; connect-src 'self'; frame-ancestors 'none'\r\n\r\n";
    OutputStream output = socket.getOutputStream();
    output.write(response.getBytes(StandardCharsets.US_ASCII));
    output.write(bytes);
    output.flush();
  }

  private void emit(String status, String script) {
    // The event is dropped when no React instance is active.
    if (!context.hasActiveReactInstance()) return;
    WritableMap event = Arguments.createMap();
    event.putString("status", status);
    event.putString("script", script);
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("sourceTransfer", event);
  }

  /**
   * Empty handlers for the listener calls the JavaScript event emitter makes; events are sent
   * either way.
   */
  @ReactMethod public void addListener(String eventName) {}
  @ReactMethod public void removeListeners(double count) {}
}
