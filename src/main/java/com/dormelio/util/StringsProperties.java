package com.dormelio.util;

/**
 * Properties list for the version manager copyright strings.
 */
public enum StringsProperties implements PropertiesEnum {
    /** VersionManager.copyright */
    VERSIONMANAGER_COPYRIGHT("VersionManager.copyright"),

    /** VersionManager.partCopyright */
    VERSIONMANAGER_PARTCOPYRIGHT("VersionManager.partCopyright");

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
