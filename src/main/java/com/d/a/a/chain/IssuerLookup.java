package com.d.a.a.chain;

import java.security.cert.X509Certificate;

/**
 * In CertificateIndex, null means either no subject match or no verifying key.
 */
public interface IssuerLookup {
   /**
    * Returns the certificate in this lookup that issued the given certificate.
    *
    * @param certificate The certificate for which we look the issuer.
    * @return The issuer of the given certificate if any, null otherwise.
    */
   X509Certificate findIssuer(X509Certificate certificate);
}
