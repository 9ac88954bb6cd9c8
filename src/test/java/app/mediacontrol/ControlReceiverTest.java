/*
 * Drives ControlReceiver.handleMessage directly with HELLO and CONTROL actions, a fixed state
 * snapshot and a list recording dispatched commands, then reads back the result code and reply
 * Bundle. One test covers the version handshake; the other covers session matching, sequence
 * deduplication and refusal of an action.
 */
package app.mediacontrol;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlReceiverTest {
    private static final String HELLO = "com.lxmusic.car.media.HELLO";
    private static final String CONTROL = "com.lxmusic.car.media.CONTROL";

    private final ControlReceiver receiver = new ControlReceiver();
    private final List<String> dispatched = new ArrayList<>();
    /**
     * The owner and revision here match what control sends, so only the session, sequence and
     * action decide each CONTROL outcome.
     */
    private final Supplier<Bundle> snapshot = () -> {
        Bundle state = new Bundle();
        state.putString("owner", "lx");
        state.putLong("revision", 7L);
        state.putLong("actions", 4L | 2L | 32L);
        return state;
    };
    private int lastCode;
    private Bundle lastReply;

    private Bundle send(String action, Bundle extras) {
        // With a null Handler, ResultReceiver calls onReceiveResult directly during send, so
        // lastCode and lastReply are set before send returns.
        receiver.handleMessage(action, extras, new ResultReceiver((Handler) null) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                lastCode = code;
                lastReply = data;
            }
        }, snapshot, dispatched::add);
        return lastReply;
    }

    private Bundle control(String session, String action, long sequence) {
        Bundle extras = new Bundle();
        extras.putInt("version", 1);
        extras.putString("session", session);
        extras.putString("owner", "lx");
        extras.putLong("revision", 7L);
        extras.putString("client", "cluster");
        extras.putString("action", action);
        extras.putLong("sequence", sequence);
        return extras;
    }

    @Test
    public void helloAnswersCapabilitiesAndRefusesOtherVersions() {
        Bundle hello = new Bundle();
        hello.putInt("version", 1);
        Bundle reply = send(HELLO, hello);
        assertEquals(0, lastCode);
        assertEquals("capabilities", reply.getString("receipt"));
        // 36 characters, the length of a standard UUID string.
        assertEquals(36, reply.getString("session").length());
        hello.putInt("version", 2);
        assertEquals("unsupported-version", send(HELLO, hello).getString("receipt"));
        // An unsupported version is answered with result code -1.
        assertEquals(-1, lastCode);
    }

    @Test
    public void controlDispatchesOncePerSequenceForTheCurrentSession() {
        // The session returned here is the one later CONTROL messages must carry.
        String session = send(HELLO, control("", "PLAY", 1)).getString("session");
        // A wrong session gives stale-owner with result code -2 and dispatches nothing.
        assertEquals("stale-owner", send(CONTROL, control("other", "NEXT", 1)).getString("receipt"));
        assertEquals(-2, lastCode);
        assertEquals("dispatched", send(CONTROL, control(session, "NEXT", 1)).getString("receipt"));
        // Repeating sequence 1 is reported as a duplicate and is not dispatched again.
        assertEquals("duplicate", send(CONTROL, control(session, "NEXT", 1)).getString("receipt"));
        // A new sequence with PREVIOUS is refused, so NEXT stays the only dispatched action.
        assertEquals("invalid-or-unsupported", send(CONTROL, control(session, "PREVIOUS", 2)).getString("receipt"));
        assertEquals(List.of("NEXT"), dispatched);
    }
}
