/*
 * Stand-in for the outside library SerialPundit (com.serialpundit, no registry serves it): the members this project
 * calls.
 */
package com.serialpundit.usb;

public interface ISerialComUSBHotPlugListener {

    /**
     * @param event 1: a USB device was added, 2: a USB device was removed
     */
    void onUSBHotPlugEvent(int event, int usbVid, int usbPid, String serialNumber);
}
