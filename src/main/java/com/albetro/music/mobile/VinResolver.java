/*
 * Finds the vehicle identification number by trying several sources in order and returns the first
 * valid one, or null. A device API loaded through CarJarLoader is asked first. Next comes the
 * Android car service through reflection, first a property read and then the info manager, and
 * last a list of system properties. Every value passes through normalizeVin. Each failure, from a
 * missing class to a denied permission, becomes null so the next source is tried.
 */
package com.albetro.music.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import com.albetro.music.mobile.oneos.CarJarLoader;

import java.util.Locale;

abstract class VinResolver {
    /**
     * Read in this order by readVinFromSystemProperties; the first key holding a valid VIN wins.
     */
    private static final String[] vinPropertyKeys = {
            "persist.ecarx.device.vin",
            "ro.ecarx.device.vin",
            "persist.device.vin"
    };

    /**
     * Normalise a raw string obtained from any VIN source.
     * Returns the upper-case VIN when it matches the required pattern, else null.
     */
    static String normalizeVin(Object value) {
        // Non-string values, including null from a reflective call, count as no VIN.
        if (!(value instanceof String)) {
            return null;
        }

        String candidate = ((String) value).trim().toUpperCase(Locale.ROOT);

        // Allows 17 digits or capitals except I, O and Q, and rejects one character repeated 17
        // times. So " 1abcd23efgh456789 " becomes "1ABCD23EFGH456789", while "00000000000000000"
        // gives null.
        if (!candidate.matches("[A-HJ-NPR-Z0-9]{17}") || candidate.matches("(.)\\1{16}")) {
            return null;
        }

        return candidate;
    }

    /**
     * A source is consulted only when every earlier one returned null.
     */
    static String readVin(Context context) {
        String deviceVin = readVinFromDevice(context);

        if (deviceVin != null) {
            return deviceVin;
        }

        String carVin = readVinFromCar(context);

        return carVin != null ? carVin : readVinFromSystemProperties();
    }

    private static String readVinFromCar(Context context) {
        Class<?> carClass = null;
        Object car = null;

        try {
            // Looked up by reflection, so the code still runs where the car library is absent. A
            // missing class lands in the catch and yields null.
            carClass = Class.forName("android.car.Car");
            car = carClass.getMethod("createCar", Context.class).invoke(null, context);

            if (car == null) {
                return null;
            }

            // Tries the permission-gated property first, then falls back to the info manager's
            // getVehicleId.
            String propertyVin = readVinFromCarProperty(context, carClass, car);
            if (propertyVin != null) {
                return propertyVin;
            }

            Object infoManager = carClass.getMethod("getCarManager", String.class).invoke(car, "info");

            return infoManager == null
                    ? null
                    : normalizeVin(infoManager.getClass().getMethod("getVehicleId").invoke(infoManager));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return null;
        } finally {
            // Disconnects the car connection on every exit path, including early returns and
            // caught failures. A disconnect error is ignored so the VIN result stands.
            if (car != null) {
                try {
                    carClass.getMethod("disconnect").invoke(car);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Ignore cleanup failures
                }
            }
        }
    }

    private static String readVinFromCarProperty(Context context, Class<?> carClass, Object car) {
        // Without this permission the property read is skipped, and readVinFromCar moves on to the
        // info manager.
        if (context.checkSelfPermission("android.car.permission.CAR_IDENTIFICATION") != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        try {
            Object propertyManager = carClass.getMethod("getCarManager", String.class).invoke(car, "property");
            if (propertyManager == null) {
                return null;
            }

            // Asks for a String-typed value by numeric property ID with area 0.
            Object property = propertyManager.getClass()
                    .getMethod("getProperty", Class.class, int.class, int.class)
                    .invoke(propertyManager, String.class, 286261504, 0);

            return property == null
                    ? null
                    : normalizeVin(property.getClass().getMethod("getValue").invoke(property));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return null;
        }
    }

    private static String readVinFromDevice(Context context) {
        try {
            // The class comes from CarJarLoader rather than the app's class loader, and create
            // receives the application context.
            Class<?> deviceClass = CarJarLoader.loadClass(context, "com.ecarx.xui.adaptapi.device.Device");
            Object device = deviceClass.getMethod("create", Context.class).invoke(null, context.getApplicationContext());
            return normalizeVin(deviceClass.getMethod("getVin").invoke(device));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return null;
        }
    }

    private static String readVinFromSystemProperties() {
        try {
            // A hidden platform class reached by reflection. Its get returns the given default ""
            // for unset keys, which normalizeVin rejects.
            Class<?> properties = Class.forName("android.os.SystemProperties");

            // An exception on any key ends the loop and returns null without trying the remaining
            // keys.
            for (String key : vinPropertyKeys) {
                String vin = normalizeVin(
                        properties.getMethod("get", String.class, String.class).invoke(null, key, "")
                );

                if (vin != null) {
                    return vin;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // System properties are not accessible
        }

        return null;
    }
}
