package com.dormelio.net.httpCommon;

import com.dormelio.util.PropertiesEnum;

/**
 * Properties list for the net.httpCommon strings.
 */
public enum StringsProperties implements PropertiesEnum {
    /** NtlmProxyAuthScheme.refused */
    NTLMPROXYAUTHSCHEME_REFUSED("NtlmProxyAuthScheme.refused"),

    /** ProxyAuthenticateParser.noAuthHeader */
    PROXYAUTHENTICATEPARSER_NOAUTHHEADER("ProxyAuthenticateParser.noAuthHeader"),

    /** ProxyAuthenticator.noSupportedScheme */
    PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME("ProxyAuthenticator.noSupportedScheme");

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
