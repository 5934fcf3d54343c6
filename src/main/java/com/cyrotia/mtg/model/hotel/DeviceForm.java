/*
 * Wraps a device id fixed at construction, with no accessor.
 */
package com.cyrotia.mtg.model.hotel;

/** Request body naming the device. */
public class DeviceForm {

    private final String deviceId;

    public DeviceForm(String deviceId) {
        this.deviceId = deviceId;
    }
}
