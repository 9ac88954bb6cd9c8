/*
 * Tests SourceTransferModule, which UtilsPackage registers as SourceTransfer. The first test
 * starts the module and expects either a URL on a site-local IPv4 address with a 32-hex-digit
 * path, or a TRANSFER_START rejection when the host has no such address. It then stops the module
 * twice. The second test reaches the private handle method by reflection and feeds it a loopback
 * connection whose request holds only blank lines.
 */
package com.albetro.music.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.albetro.music.mobile.RecordingPromise;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourceTransferModuleTest {
    private static boolean hasSiteLocalAddress() throws Exception {
        // Interfaces that are down or loopback are skipped, and the first IPv4 site-local address
        // found decides which outcome the test expects.
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback()) continue;
            for (InetAddress item : Collections.list(network.getInetAddresses())) {
                if (item instanceof Inet4Address && item.isSiteLocalAddress()) return true;
            }
        }
        return false;
    }

    @Test
    public void utilsPackageRegistersSourceTransferWhoseStartNeedsALocalNetwork() throws Exception {
        List<NativeModule> modules = new UtilsPackage().createNativeModules(
                new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        SourceTransferModule module = (SourceTransferModule) modules.stream()
                .filter(item -> "SourceTransfer".equals(item.getName())).findFirst().orElseThrow();
        RecordingPromise started = new RecordingPromise();
        module.start(started);
        // The server is only bound, never connected to: it listens on a site-local address.
        if (hasSiteLocalAddress()) {
            // The URL has a dotted address, a port and a 32-character lowercase hex path.
            assertTrue(String.valueOf(started.value).matches("http://[0-9.]+:\\d+/[0-9a-f]{32}"));
        } else {
            assertEquals("TRANSFER_START", started.code);
            assertEquals("请先连接 Wi-Fi 或有线局域网", started.message);
        }
        // Calling stop a second time on an already stopped module must not throw.
        module.stop();
        module.stop();
    }

    /**
     * A request whose header is only the blank line gets 404 like any other wrong path. The server
     * binds only a site-local address, so the connection it accepted is handed to handle directly.
     */
    @Test
    public void anEmptyRequestHeaderGetsNotFound() throws Exception {
        SourceTransferModule module = new SourceTransferModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // handle takes the accepted socket and a 32-character string of the same form as the URL
        // path.
        Method handle = SourceTransferModule.class.getDeclaredMethod("handle", Socket.class, String.class);
        handle.setAccessible(true);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 gives a free port on a loopback-only listener; the client connects before accept,
        // so accept returns at once with the server side.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, listener.getLocalPort());
             Socket accepted = listener.accept()) {
            // The five-second read timeout keeps the test from hanging if no reply is written.
            client.setSoTimeout(5000);
            client.getOutputStream().write("\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            handle.invoke(module, accepted, "0123456789abcdef0123456789abcdef");
            BufferedReader reply = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            // Only the status line is read and compared with what the server writes.
            assertEquals("HTTP/1.1 404 OK", reply.readLine());
        }
    }
}
