package com.albetro.music.mobile.miniplayer;

import com.facebook.react.bridge.WritableMap;

/**
 * Where the playback island sends what the user does with it.
 */
interface MiniPlayerEmitter {
    void emit(String eventName, WritableMap event);
}
