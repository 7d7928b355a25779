package com.d.a.a.chain;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Implements a naive indexing scheme for a collection of certificates to enable searching.
 */
public final class CertificateIndex implements IssuerLookup {
   // Certificates are indexed by their subject.
   private final Map<X500Principal, List<X509Certificate>> certificatesBySubject =
      new LinkedHashMap<X500Principal, List<X509Certificate>>();

   /**
    * Keeps every certificate, duplicates included, grouped by subject in argument order; an empty
    * array gives an index where every lookup returns null.
    */
   public CertificateIndex(X509Certificate...certificates) {
      for (X509Certificate certificate : certificates) {
         X500Principal subject = certificate.getSubjectX500Principal();
         List<X509Certificate> certs = certificatesBySubject.get(subject);
         if (certs == null) {
            // Capacity one, since most subjects have one certificate.
            certs = new ArrayList<X509Certificate>(1);
            certificatesBySubject.put(subject, certs);
         }
         certs.add(certificate);
      }
   }

   @Override
   public final X509Certificate findIssuer(X509Certificate certificate) {
      X500Principal issuer = certificate.getIssuerX500Principal();
      // One issuer name can match several certificates, so each key is tried; the first to verify,
      // in constructor order, wins.
      List<X509Certificate> certsWithGivenSubject = certificatesBySubject.get(issuer);
      // Finds certificate with the given subject that verifies the given certificate
      if (certsWithGivenSubject == null) {
         // No certificate with this subject
         return null;
      } else {
         for (X509Certificate x509Certificate : certsWithGivenSubject) {
            PublicKey key = x509Certificate.getPublicKey();
            // Any exception, not just a bad signature, counts as a non-match.
            try {
               // Verifies the signature
               certificate.verify(key);
               // We found a certificate that verifies
               return x509Certificate;
            } catch (Exception e) {
               // Certificate does not verify the given one...try the next one
            }
         }
         // No certificate that verifies was found
         return null;
      }
   }
}
