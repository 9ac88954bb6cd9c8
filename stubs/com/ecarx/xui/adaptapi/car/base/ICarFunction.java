// Stand-in for the head unit's vehicle SDK: reads and writes vehicle function values by id and
// zone.
package com.ecarx.xui.adaptapi.car.base;

import com.ecarx.xui.adaptapi.FunctionStatus;

public interface ICarFunction {
    int getFunctionValue(int function, int zone);

    int getFunctionValue(int function);

    boolean setFunctionValue(int function, int zone, int value);

    boolean setFunctionValue(int function, int value);

    FunctionStatus isFunctionSupported(int function, int zone);
}
