// Stand-in for the head unit's vehicle SDK: steering wheel key callbacks.
package com.ecarx.xui.adaptapi.input;

public interface IKeyCallback {
    boolean onKeyPressed(int keyCode);

    boolean onKeyReleased(int keyCode);
}
