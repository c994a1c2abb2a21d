/*
 * Holds the outcome of validating an X.509 certificate chain: the chain, the expected subject, a
 * result string, two comma-separated reason lists and numeric error, info and policy codes, all
 * fixed at construction. The first call to any reason getter (isExpired, isNoTrust and the others)
 * parses both reason lists once into boolean flags, and every later call reads those flags.
 * isValid looks only at the result string, not at the reasons or the bit fields. The constructor
 * is package-private, so instances are created only from within this package.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import com.vmware.vdi.logger.Logger;

import java.security.cert.X509Certificate;

public class CertificateValidationResults {

   private static final Logger log = Logger.getLogger(CertificateValidationResults.class);

   /**
    * The end-entity certificate is expected at index 0, which endEntityCertificate reads.
    */
   private final X509Certificate[] certificateChain;
   private final String expectedSubjectName;
   private final boolean generatedByKeyVault;
   private final String validationResult;
   /**
    * Reason names separated by exactly ", ", each matching an invalidReasons constant;
    * parseReasons decodes it into the end-entity flags.
    */
   private final String endEntityInvalidReasons;
   /**
    * Same format as the end-entity list; parseReasons decodes it into the chain flags and
    * chainUnsafe.
    */
   private final String chainInvalidReasons;
   private final int certErrorBits;
   private final int certInfoBits;
   private final boolean certSelfSigned;
   private final int chainErrorBits;
   private final int chainInfoBits;
   private final int chainPolicyCode;

   // Lazily loaded, set true once reasons parsed
   private boolean cantCheckRevoked = false;
   private boolean expired = false;
   private boolean nameMismatch = false;
   private boolean noTrust = false;
   private boolean notYetValid = false;
   private boolean revoked = false;
   private boolean wrongUsage = false;
   private boolean chainCantCheckRevoked = false;
   private boolean chainExpired = false;
   private boolean chainIncomplete = false;
   private boolean chainNoTrust = false;
   private boolean chainNotYetValid = false;
   private boolean chainRevoked = false;
   private boolean chainUnsafe = false;
   /**
    * Guards the lazy parse so that the reason strings are split only on the first getter call.
    */
   private boolean parsedReasons = false;

   /**
    * Tokens must match these names exactly, since valueOf is case-sensitive. invalid and
    * partialChain reach the default branch for the end-entity list, and nameMismatch, wrongUsage
    * and invalid do so for the chain list.
    */
   private enum invalidReasons {
      cantCheckRevoked, expired, invalid, nameMismatch, noTrust, notYetValid, partialChain, revoked, wrongUsage
   }

   private void parseReasons() {
      if (endEntityInvalidReasons != null && !endEntityInvalidReasons.isEmpty()) {
         // For example, "expired, noTrust" splits into "expired" and "noTrust", which set expired
         // and noTrust. "expired,noTrust" stays one token, fails valueOf and is only logged.
         String[] reasons = endEntityInvalidReasons.split(", ");
         for (String reason : reasons) {
            try {
               switch (invalidReasons.valueOf(reason)) {
               case cantCheckRevoked:
                  cantCheckRevoked = true;
                  break;
               case expired:
                  expired = true;
                  break;
               case nameMismatch:
                  nameMismatch = true;
                  break;
               case noTrust:
                  noTrust = true;
                  break;
               case notYetValid:
                  notYetValid = true;
                  break;
               case revoked:
                  revoked = true;
                  break;
               case wrongUsage:
                  wrongUsage = true;
                  break;
               default:
                  break;
               }
            } catch (IllegalArgumentException iae) {
               log.debug("Unhandled end-entity certificate invalidity reason: " + reason);
            }
         }
      }
      if (chainInvalidReasons != null && !chainInvalidReasons.isEmpty()) {
         String[] reasons = chainInvalidReasons.split(", ");
         for (String reason : reasons) {
            try {
               switch (invalidReasons.valueOf(reason)) {
               case cantCheckRevoked:
                  chainCantCheckRevoked = true;
                  break;
               case expired:
                  chainExpired = true;
                  break;
               case noTrust:
                  chainNoTrust = true;
                  break;
               case notYetValid:
                  chainNotYetValid = true;
                  break;
               case revoked:
                  chainRevoked = true;
                  break;
               case partialChain:
                  chainIncomplete = true;
                  break;
               default:
                  break;
               }
            } catch (IllegalArgumentException iae) {
               log.debug("Unhandled certificate chain invalidity reason: " + reason);
            }
         }
         // Set for any non-empty chain list, even one with no recognised token, such as "foo".
         // This makes isNoTrust return true.
         chainUnsafe = true;
      }
      // Set even when both lists are null or empty, so those instances skip parsing on later calls
      // too.
      parsedReasons = true;
   }

   public int getCertErrorBits() {
      return certErrorBits;
   }

   public X509Certificate[] getCertificateChain() {
      return certificateChain;
   }

   public int getCertInfoBits() {
      return certInfoBits;
   }

   public int getChainErrorBits() {
      return chainErrorBits;
   }

   public int getChainInfoBits() {
      return chainInfoBits;
   }

   public String getChainInvalidReasons() {
      return chainInvalidReasons;
   }

   public int getChainPolicyCode() {
      return chainPolicyCode;
   }

   public String getEndEntityInvalidReasons() {
      return endEntityInvalidReasons;
   }

   public String getExpectedSubjectName() {
      return expectedSubjectName;
   }

   public String getValidationResult() {
      return validationResult;
   }

   public boolean isSelfSigned() {
      return certSelfSigned;
   }

   public boolean isValid() {
      // A null result gives false, because the literal is the receiver; "ok" also counts as valid.
      return "OK".equalsIgnoreCase(validationResult);
   }

   public boolean isGeneratedByKeyVault() {
      return generatedByKeyVault;
   }

   public boolean isCantCheckRevoked() {
      // Each reason getter checks this flag first, so any getter may trigger the single parse.
      if (!parsedReasons) {
         parseReasons();
      }
      return cantCheckRevoked;
   }

   public boolean isExpired() {
      if (!parsedReasons) {
         parseReasons();
      }
      return expired;
   }

   public boolean isNameMismatch() {
      if (!parsedReasons) {
         parseReasons();
      }
      return nameMismatch;
   }

   public boolean isNoTrust() {
      if (!parsedReasons) {
         parseReasons();
      }
      // Combines an end-entity noTrust with any chain-level problem, so a chain reason such as
      // "expired" also reports no trust.
      return (noTrust || chainUnsafe);
   }

   public boolean isNotYetValid() {
      if (!parsedReasons) {
         parseReasons();
      }
      return notYetValid;
   }

   public boolean isRevoked() {
      if (!parsedReasons) {
         parseReasons();
      }
      return revoked;
   }

   public boolean isWrongUsage() {
      if (!parsedReasons) {
         parseReasons();
      }
      return wrongUsage;
   }

   public X509Certificate endEntityCertificate() {
      // A null chain gives null; a non-null chain must have at least one element, because index 0
      // is read unchecked.
      if (certificateChain == null) {
         return null;
      } else {
         return certificateChain[0];
      }
   }

   /**
    * Parameters follow a different order from the fields, with selfSigned last after the chain
    * codes, so callers must match this order.
    */
   CertificateValidationResults(X509Certificate[] chain, String subject, boolean kv, String result, String certReasons,
         String chainReasons, int certError, int certInfo, int chainError, int chainInfo, int chainPolicy,
         boolean selfSigned) {
      certificateChain = chain;
      expectedSubjectName = subject;
      generatedByKeyVault = kv;
      validationResult = result;
      endEntityInvalidReasons = certReasons;
      chainInvalidReasons = chainReasons;
      certErrorBits = certError;
      certInfoBits = certInfo;
      certSelfSigned = selfSigned;
      chainErrorBits = chainError;
      chainInfoBits = chainInfo;
      chainPolicyCode = chainPolicy;
   }
}
