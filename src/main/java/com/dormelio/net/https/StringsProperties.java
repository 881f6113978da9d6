package com.dormelio.net.https;

import com.dormelio.util.PropertiesEnum;

/**
 * Properties list for the net.https strings.
 */
public enum StringsProperties implements PropertiesEnum {
    /** HttpsEndpoint.refused */
    HTTPSENDPOINT_REFUSED("HttpsEndpoint.refused");

    private String propertyName;

    /**
     * Creates property where the enum name is used as the property name.
     */
    StringsProperties() {
    }

    /**
     * Create an enumeration property with an explicit property name.
     * 
     * @param propName
     *            the property name to associate with this enum entry
     */
    StringsProperties(String propName) {
        propertyName = propName;
    }

    /**
     * Returns the name of the property associated with this enum.
     * 
     * @return property name to use for this property
     */
    public String propName() {
        return propertyName == null ? name() : propertyName;
    }
}
