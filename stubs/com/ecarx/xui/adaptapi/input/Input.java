// Stand-in for the head unit's vehicle SDK: steering wheel key interception. The simulated car
// keeps the callback that holds the keys; no key is ever pressed here.
package com.ecarx.xui.adaptapi.input;

import android.content.Context;

public final class Input {
    private volatile IKeyCallback holder;

    private Input() {}

    public static Input create(Context context) {
        return new Input();
    }

    public boolean requestKeysInterception(int[] keyCodes, IKeyCallback callback) {
        holder = callback;
        return true;
    }

    public boolean abandonKeysInterception(IKeyCallback callback) {
        if (holder == callback) holder = null;
        return true;
    }
}
