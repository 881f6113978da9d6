package com.dormelio.net;

/**
 * Credentials for a proxy: user, password and domain.
 */
public class ProxyAuthData {
    private final String user;
    private final String password;
    private final String domain;

    /**
     * @param user the user name
     * @param password the password
     * @param domain the domain, may be empty
     */
    public ProxyAuthData(String user, String password, String domain) {
        this.user = user;
        this.password = password;
        this.domain = domain;
    }

    /** @return the user name */
    public String getUser() {
        return user;
    }

    /** @return the password */
    public String getPassword() {
        return password;
    }

    /** @return the domain, may be empty */
    public String getDomain() {
        return domain;
    }
}
