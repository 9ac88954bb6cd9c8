// Stand-in for the head unit's vehicle SDK: a connection to the car.
package com.ecarx.xui.adaptapi.car;

import com.ecarx.xui.adaptapi.car.base.ICarFunction;

public interface ICar {
    ICarFunction getICarFunction();
}
