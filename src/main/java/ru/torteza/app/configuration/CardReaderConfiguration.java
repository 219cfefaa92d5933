/*
 * Holds the settings of a card reader reached through a port of type T: a required name and port
 * fixed at construction, plus optional vendor, product and serial number filled in later through
 * setters.
 */
package ru.torteza.app.configuration;

import ru.torteza.io.Port;

/**
 * Класс, описывающий кард ридер
 */
public class CardReaderConfiguration<T extends Port> {

    private String name;
    private T port;
    /**
     * Vendor and product stay 0 and serialNo stays null until their setters are called.
     */
    private int vendor;
    private int product;
    private String serialNo;

    /**
     * @param name - Наименование кард ридера
     * @param port - Порт на котором находится кард ридер
     */
    public CardReaderConfiguration(String name, T port)
    {
        // The name is checked first, so when both arguments are null the message reports the
        // missing name.
        if (name == null) {
            throw new IllegalArgumentException("Не указан код устройства");
        }

        if (port == null) {
            throw new IllegalArgumentException("Не указан порт");
        }

        this.name = name;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public T getPort() {
        return port;
    }

    public int getVendor() {
        return vendor;
    }

    public void setVendor(int vendor) {
        this.vendor = vendor;
    }

    public int getProduct() {
        return product;
    }

    public void setProduct(int product) {
        this.product = product;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
