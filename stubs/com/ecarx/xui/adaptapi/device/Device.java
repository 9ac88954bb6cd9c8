// Stand-in for the head unit's vehicle SDK: the simulated car's identity, held in memory.
package com.ecarx.xui.adaptapi.device;

import android.content.Context;

public final class Device {
    private static volatile String vin = "LB3762HS8NA000417";
    private static volatile String vehicleType = "E245";

    private Device() {}

    public static Device create(Context context) {
        return new Device();
    }

    /** Sets what the simulated car reports. */
    public static void setIdentity(String newVin, String newVehicleType) {
        vin = newVin;
        vehicleType = newVehicleType;
    }

    public String getVin() {
        return vin;
    }

    public String getVehicleType() {
        return vehicleType;
    }
}
