/*
 * Answers HELLO and CONTROL requests through a ResultReceiver. It stamps a caller-built snapshot
 * bundle with version 1, this instance's random session id and a receipt. A CONTROL request must
 * pass a staleness check, field validation and replay protection before its action name reaches
 * the dispatch callback. lastSequences, kept across calls, maps each client to its highest
 * accepted sequence.
 */
package app.mediacontrol;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ControlReceiver {
	private static final String HELLO = "com.lxmusic.car.media.HELLO";
	private static final String CONTROL = "com.lxmusic.car.media.CONTROL";
	private final String sessionId = UUID.randomUUID().toString();
	private final LinkedHashMap<String, Long> lastSequences = new LinkedHashMap<>();

	public boolean handleMessage(String action, Bundle extras, ResultReceiver result, Supplier<Bundle> snapshot, Consumer<String> dispatch) {
		if(!HELLO.equals(action) && !CONTROL.equals(action)) return false;
		// With no receiver nobody can be answered, so the message is claimed but nothing is
		// checked or dispatched.
		if(result == null) return true;
		Bundle bundle = snapshot.get();
		int code = 0;
		bundle.putInt("version", 1);
		bundle.putString("session", sessionId);
		bundle.putString("receipt", "capabilities");
		if(extras == null || !(extras.get("version") instanceof Integer) || extras.getInt("version") != 1) {
			bundle.putString("receipt", "unsupported-version");
			code = -1;
		}
		else if(CONTROL.equals(action)) {
			String client = extras.get("client") instanceof String ? extras.getString("client") : "";
			String controlAction = extras.get("action") instanceof String ? extras.getString("action") : "";
			long sequence = extras.get("sequence") instanceof Long ? extras.getLong("sequence") : -1L;
			long revision = extras.get("revision") instanceof Long ? extras.getLong("revision") : -1L;
			// Playback action flag for the requested command
			long actionBit = "PLAY".equals(controlAction) ? PlaybackStateCompat.ACTION_PLAY : "PAUSE".equals(controlAction) ? PlaybackStateCompat.ACTION_PAUSE : "NEXT".equals(controlAction) ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT : "PREVIOUS".equals(controlAction) ? PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0L;
			// Commands must match the current session, owner and state revision
			if(!sessionId.equals(extras.get("session")) || !bundle.getString("owner", "none").equals(extras.get("owner")) || revision != bundle.getLong("revision")) {
				// A snapshot with no owner key expects owner "none". A request without revision
				// reads -1, which fails unless the snapshot's revision is -1.
				code = -2;
				bundle.putString("receipt", "stale-owner");
			}
			else if(client.isEmpty() || client.length() > 96 || sequence < 1L || actionBit == 0L || (bundle.getLong("actions") & actionBit) == 0L) {
				code = -1;
				bundle.putString("receipt", "invalid-or-unsupported");
			}
			else if(sequence <= lastSequences.getOrDefault(client, 0L)) {
				bundle.putString("receipt", "duplicate");
			}
			else if(!lastSequences.containsKey(client) && lastSequences.size() >= 32) {
				code = -3;
				bundle.putString("receipt", "client-limit");
			}
			else {
				// Recorded before dispatch, so a failed dispatch still uses up the sequence and a
				// retry with the same number reads as a duplicate.
				lastSequences.put(client, sequence);
				try {
					dispatch.accept(controlAction);
					bundle.putString("receipt", "dispatched");
				}
				catch(RuntimeException exception) {
					code = -4;
					bundle.putString("receipt", "dispatch-failed");
				}
			}
		}
		result.send(code, bundle);
		return true;
	}
}
