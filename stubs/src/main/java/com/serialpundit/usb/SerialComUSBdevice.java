/*
 * Stand-in for the outside library SerialPundit (com.serialpundit, no registry serves it): the members this project
 * calls.
 */
package com.serialpundit.usb;

/**
 * A USB device with its serial port.
 */
public class SerialComUSBdevice {

    private final int vendorId;
    private final int productId;
    private final String serialNumber;
    private final String product;
    private final String manufacturer;
    private final String location;

    /**
     * @param vendorId the vendor id as hex digits
     * @param productId the product id as hex digits
     */
    public SerialComUSBdevice(String vendorId, String productId, String serialNumber, String product,
        String manufacturer, String location) {
        this.vendorId = Integer.parseInt(vendorId, 16);
        this.productId = Integer.parseInt(productId, 16);
        this.serialNumber = serialNumber;
        this.product = product;
        this.manufacturer = manufacturer;
        this.location = location;
    }

    public int getVendorID() {
        return vendorId;
    }

    public int getProductID() {
        return productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProductString() {
        return product;
    }

    public String getManufacturerString() {
        return manufacturer;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return String.format("%04X:%04X %s %s %s %s", vendorId, productId, serialNumber, product, manufacturer,
            location);
    }
}
