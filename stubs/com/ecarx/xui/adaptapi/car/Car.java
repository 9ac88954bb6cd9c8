// Stand-in for the head unit's vehicle SDK: a simulated car whose function values live in memory,
// one per function and zone, starting with an ambient light that is on in theme mode. A value read
// for a zone it was never written in falls back to the function's zoneless value; a function the
// car does not have throws UnsupportedOperationException.
package com.ecarx.xui.adaptapi.car;

import android.content.Context;

import com.ecarx.xui.adaptapi.FunctionStatus;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;

import java.util.HashMap;
import java.util.Map;

public final class Car implements ICar, ICarFunction {
    /** The zone of a zoneless (global) value. */
    public static final int GLOBAL = Integer.MIN_VALUE;
    private static final Car INSTANCE = new Car();
    private final Map<Long, Integer> values = new HashMap<>();
    private final Map<Integer, Integer> defaults = new HashMap<>();

    private Car() {
        reset();
    }

    public static Car create(Context context) {
        return INSTANCE;
    }

    /** Puts the simulated car back in its factory state: ambient light on, theme 1, static. */
    public synchronized void reset() {
        values.clear();
        defaults.clear();
        defaults.put(553979904, 1);          // light power
        defaults.put(537526784, 537526785);  // light mode: theme
        defaults.put(537528576, 0x3366FF);   // light colour
        defaults.put(704709120, 704709121);  // light theme
        defaults.put(705167616, 705167617);  // light effect: static
        defaults.put(704974592, 0);          // music rhythm
        defaults.put(705169920, 0);          // passenger music rhythm
    }

    private static long key(int function, int zone) {
        return ((long) function << 32) | (zone & 0xffffffffL);
    }

    private void require(int function) {
        if (!defaults.containsKey(function)) throw new UnsupportedOperationException("Function " + function);
    }

    @Override
    public ICarFunction getICarFunction() {
        return this;
    }

    @Override
    public synchronized int getFunctionValue(int function, int zone) {
        require(function);
        Integer value = values.get(key(function, zone));
        if (value == null) value = values.get(key(function, GLOBAL));
        return value != null ? value : defaults.get(function);
    }

    @Override
    public int getFunctionValue(int function) {
        return getFunctionValue(function, GLOBAL);
    }

    @Override
    public synchronized boolean setFunctionValue(int function, int zone, int value) {
        require(function);
        values.put(key(function, zone), value);
        // A zoneless write reaches every zone.
        if (zone == GLOBAL) values.keySet().removeIf(k -> (int) (k >> 32) == function && k != key(function, GLOBAL));
        return true;
    }

    @Override
    public boolean setFunctionValue(int function, int value) {
        return setFunctionValue(function, GLOBAL, value);
    }

    @Override
    public synchronized FunctionStatus isFunctionSupported(int function, int zone) {
        return defaults.containsKey(function) ? FunctionStatus.active : FunctionStatus.notavailable;
    }
}
