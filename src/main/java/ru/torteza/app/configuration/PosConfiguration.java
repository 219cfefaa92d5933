/*
 * Extends the device and port pair with a model code and contact and contactless flags for a POS
 * device, and builds from them a Properties set once at construction.
 */
package ru.torteza.app.configuration;

import java.util.Properties;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;

public class PosConfiguration<T extends Port> extends DeviceConfiguration<T> {

    private final String modelCode;
    private final Boolean contact;
    private final Boolean contactless;
    private final Properties properties;

    public PosConfiguration(DeviceType deviceType, T port, String modelCode, Boolean contact, Boolean contactless) {
        super(deviceType, port);
        this.modelCode = modelCode;
        this.contact = contact;
        this.contactless = contactless;
        // Only the type key is always set; model, contact and contactless keys appear only for
        // non-null values, so a null flag leaves its key absent rather than false. Contact TRUE
        // with contactless null gives the keys type and contact.
        properties = new Properties();
        properties.setProperty("type", getDeviceType().getName());
        if (modelCode != null)
            properties.setProperty("model", modelCode);
        if (contact != null)
            properties.setProperty("contact", contact.toString());
        if (contactless != null)
            properties.setProperty("contactless", contactless.toString());
    }

    public String getModelCode() {
        return modelCode;
    }

    public Boolean isContact() {
        return contact;
    }

    public Boolean isContactless() {
        return contactless;
    }

    public Properties getProperties()
    {
        return properties;
    }


}
