package com.dormelio.platform;

import com.dormelio.util.PropertiesEnum;

/**
 * Properties list for the platform's strings.
 */
public enum StringsProperties implements PropertiesEnum {
    /** GenericPlatform.memoryDisplay */
    GENERICPLATFORM_MEMORYDISPLAY("GenericPlatform.memoryDisplay"),

    /** GenericPlatform.extendedMemoryDisplay */
    GENERICPLATFORM_EXTENDEDMEMORYDISPLAY("GenericPlatform.extendedMemoryDisplay"),

    /** GenericPlatform.winPlatformName */
    GENERICPLATFORM_WINPLATFORMNAME("GenericPlatform.winPlatformName"),

    /** GenericPlatform.macPlatformName */
    GENERICPLATFORM_MACPLATFORMNAME("GenericPlatform.macPlatformName"),

    /** GenericPlatform.unixPlatformName */
    GENERICPLATFORM_UNIXPLATFORMNAME("GenericPlatform.unixPlatformName"),

    /** GenericPlatform.genericPlatformName */
    GENERICPLATFORM_GENERICPLATFORMNAME("GenericPlatform.genericPlatformName"),

    /** GenericPlatform.x86ArchName */
    GENERICPLATFORM_X86ARCHNAME("GenericPlatform.x86ArchName"),

    /** GenericPlatform.ppcArchName */
    GENERICPLATFORM_PPCARCHNAME("GenericPlatform.ppcArchName"),

    /** GenericPlatform.sparcArchName */
    GENERICPLATFORM_SPARCARCHNAME("GenericPlatform.sparcArchName"),

    /** GenericPlatform.genericArchName */
    GENERICPLATFORM_GENERICARCHNAME("GenericPlatform.genericArchName"),

    /** GenericPlatform.macXOS */
    GENERICPLATFORM_MACXOS("GenericPlatform.macXOS"),

    /** GenericPlatform.solarisOS */
    GENERICPLATFORM_SOLARISOS("GenericPlatform.solarisOS"),

    /** GenericPlatform.linuxOS */
    GENERICPLATFORM_LINUXOS("GenericPlatform.linuxOS"),

    /** GenericPlatform.win95OS */
    GENERICPLATFORM_WIN95OS("GenericPlatform.win95OS"),

    /** GenericPlatform.win98OS */
    GENERICPLATFORM_WIN98OS("GenericPlatform.win98OS"),

    /** GenericPlatform.winMeOS */
    GENERICPLATFORM_WINMEOS("GenericPlatform.winMeOS"),

    /** GenericPlatform.winNTOS */
    GENERICPLATFORM_WINNTOS("GenericPlatform.winNTOS"),

    /** GenericPlatform.win2kOS */
    GENERICPLATFORM_WIN2KOS("GenericPlatform.win2kOS"),

    /** GenericPlatform.winXPOS */
    GENERICPLATFORM_WINXPOS("GenericPlatform.winXPOS"),

    /** GenericPlatform.winVistaOS */
    GENERICPLATFORM_WINVISTAOS("GenericPlatform.winVistaOS"),

    /** GenericPlatform.win7OS */
    GENERICPLATFORM_WIN7OS("GenericPlatform.win7OS"),

    /** GenericPlatform.genericOS */
    GENERICPLATFORM_GENERICOS("GenericPlatform.genericOS"),

    /** WindowsPlatform.winNTPrefix */
    WINPLATFORM_WINNTPREFIX("WindowsPlatform.winNTPrefix"),

    /** WindowsPlatform.win95Key */
    WINPLATFORM_WIN95KEY("WindowsPlatform.win95Key"),

    /** WindowsPlatform.win98Key */
    WINPLATFORM_WIN98KEY("WindowsPlatform.win98Key"),

    /** WindowsPlatform.winMeKey */
    WINPLATFORM_WINMEKEY("WindowsPlatform.winMeKey"),

    /** WindowsPlatform.win2kKey */
    WINPLATFORM_WIN2KKEY("WindowsPlatform.win2kKey"),

    /** WindowsPlatform.winXPKey */
    WINPLATFORM_WINXPKEY("WindowsPlatform.winXPKey"),

    /** WindowsPlatform.win2003Key */
    WINPLATFORM_WIN2003KEY("WindowsPlatform.win2003Key"),

    /** WindowsPlatform.winVistaKey */
    WINPLATFORM_WINVISTAKEY("WindowsPlatform.winVistaKey"),

    /** WindowsPlatform.win7Key */
    WINPLATFORM_WIN7KEY("WindowsPlatform.win7Key");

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
