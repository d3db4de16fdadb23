/*
 * Pairs a USB descriptor with the COM port names it exposes and gives the pair an identity. equals
 * and hashCode use only the six descriptor values and ignore comPorts. A copy made by withComPorts
 * therefore still matches the original in sets and maps. asKey and the ID-hash in toString do
 * include the ports.
 */
package org.calnevan.broker.bidibser;

import com.serialpundit.usb.SerialComUSBdevice;

import java.util.Objects;
import java.util.Set;

public record CalnevanDevice(SerialComUSBdevice usbDevice, Set<String> comPorts) {
    /**
     * Leaves comPorts empty. Code that reads the first port, such as the raw message handler,
     * needs at least one entry.
     */
    public CalnevanDevice(SerialComUSBdevice usbDevice) {
        this(usbDevice, Set.of());
    }

    /**
     * Builds a descriptor from fixed literal values plus the given port name, and makes that name
     * the only entry in comPorts. Callers that take the first COM port get this name back.
     */
    public CalnevanDevice(String preferredSerialPort) {
        this(
                new SerialComUSBdevice(
                        "0000",
                        "00000",
                        "noSerialNo",
                        "preferred serial port",
                        preferredSerialPort,
                        "unknown location"),
                Set.of(preferredSerialPort));
    }

    public CalnevanDevice withComPorts(Set<String> comPorts) {
        return new CalnevanDevice(this.usbDevice, comPorts);
    }

    /**
     * Joins the six descriptor values with spaces, then a colon and the set's string form of
     * comPorts. Unlike equals, two devices that differ only in their ports give different keys.
     * With more than one port, the order inside the brackets depends on the set's iteration order.
     */
    public String asKey() {
        return usbDevice.getVendorID() + " "
                + usbDevice.getProductID() + " "
                + usbDevice.getSerialNumber() + " "
                + usbDevice.getProductString() + " "
                + usbDevice.getManufacturerString() + " "
                + usbDevice.getLocation() + ":"
                + comPorts;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Result is 31 plus the combined hash of the six descriptor values. comPorts is left out
        // so that objects equal under equals get the same hash.
        result = (prime * result)
                + Objects.hash(
                        usbDevice.getLocation(),
                        usbDevice.getManufacturerString(),
                        usbDevice.getProductID(),
                        usbDevice.getProductString(),
                        usbDevice.getSerialNumber(),
                        usbDevice.getVendorID());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CalnevanDevice other = (CalnevanDevice) obj;
        return Objects.equals(usbDevice.getLocation(), other.usbDevice.getLocation())
                && Objects.equals(usbDevice.getManufacturerString(), other.usbDevice.getManufacturerString())
                && (usbDevice.getProductID() == other.usbDevice.getProductID())
                && Objects.equals(usbDevice.getProductString(), other.usbDevice.getProductString())
                && Objects.equals(usbDevice.getSerialNumber(), other.usbDevice.getSerialNumber())
                && (usbDevice.getVendorID() == other.usbDevice.getVendorID());
    }

    @Override
    public String toString() {
        return "CalnevanDevice:" + "\n" + "vendorId = " + usbDevice.getVendorID() + "\n" + "  productId = "
                + usbDevice.getProductID() + ", serialNumber = " + usbDevice.getSerialNumber() + ", product = "
                + usbDevice.getProductString() + ", manufacturer = " + usbDevice.getManufacturerString() + "\n"
                + "  location  = " + usbDevice.getLocation() + "]\n" + "  comPorts  = " + comPorts + "\n"
                + "    ID-hash = " + asKey().hashCode();
    }
}
