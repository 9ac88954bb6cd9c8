// Stand-in for the head unit's OEM audio extension service interface (a device), under the names
// OemAudioStatus loads: the one call it makes, and a Stub that is the service's Binder. The stub
// keeps what it was last told; the host's part registers the service that hands it out.
package com.autolink.adapterbinder;

import android.os.Binder;
import android.os.IBinder;

public interface IAudioExtService {
    /** status 1 while the app's media plays, 0 when it does not; id is its track. */
    void notifyMediaStatusChanged(int status, String id);

    class Stub extends Binder implements IAudioExtService {
        private volatile int lastStatus = -1;
        private volatile String lastId;

        /** The service behind a binder: here always the local object. */
        public static IAudioExtService asInterface(IBinder binder) {
            return binder instanceof IAudioExtService ? (IAudioExtService) binder : null;
        }

        @Override
        public void notifyMediaStatusChanged(int status, String id) {
            lastId = id;
            lastStatus = status;
        }

        public int getLastStatus() {
            return lastStatus;
        }

        public String getLastId() {
            return lastId;
        }
    }
}
