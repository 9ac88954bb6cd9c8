// Stand-in for the head unit's vehicle SDK (a device): whether a function is there and on.
package com.ecarx.xui.adaptapi;

public enum FunctionStatus {
    active,
    notactive,
    notavailable,
    error
}
