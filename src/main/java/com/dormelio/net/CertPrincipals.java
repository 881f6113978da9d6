package com.dormelio.net;

import java.security.Principal;

/**
 * The subject and issuer of one certificate of a chain.
 */
public class CertPrincipals {
    /** The certificate's subject. */
    public final Principal subject;

    /** The certificate's issuer. */
    public final Principal issuer;

    /**
     * @param subject the certificate's subject
     * @param issuer the certificate's issuer
     */
    public CertPrincipals(Principal subject, Principal issuer) {
        this.subject = subject;
        this.issuer = issuer;
    }
}
