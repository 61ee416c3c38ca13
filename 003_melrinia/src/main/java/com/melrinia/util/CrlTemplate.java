/*
 * Sets the extension factory of an extension template in one of two ways. Built from a parent CRL,
 * it derives a DeltaCRLIndicator. A CRL with a freshest-CRL extension reuses its own delta
 * indicator; otherwise, one with an issuing distribution point gets an indicator built from its
 * CRL number, and every other case ends in a SignerException. Built from an XML node alone, it
 * reads the node's oid children into an ExtendedKeyUsage.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.log.LogValue;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.ext.CRLNumber;
import com.melrinia.security.pkix.x509.ext.DeltaCRLIndicator;
import com.melrinia.security.pkix.x509.ext.ExtendedKeyUsage;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrlTemplate extends ExtensionTemplate3 {
   public CrlTemplate(Node node, CertificateList parent) throws OcspException, SignerException {
      super(node);
      this.log.debug("parent = " + parent);
      // A null parent skips both checks and goes straight to the exception.
      if (parent != null) {
         Extensions extensions = parent.getTbsCertList().getCrlExtensions();
         if (parent.hasFreshestCrlExtension()) {
            DeltaCRLIndicator indicator = (DeltaCRLIndicator)extensions.decodeExtension(DeltaCRLIndicator.OID);
            // If no delta indicator decodes, control falls through to the
            // issuing-distribution-point path.
            if (indicator != null) {
               this.log.debug("type = delta, crlSN = " + indicator.getDeltaValueString());
               this.extensionFactory = indicator;
               return;
            }
         }

         if (parent.hasIssuingDistPointExtension()) {
            this.log.debug(LogField.formatFields(new LogField(LogKey.CRL_TYPE, LogValue.FULL)));
            CRLNumber number = (CRLNumber)extensions.decodeExtension(CRLNumber.oid);
            if (number != null) {
               // The CRL number is wrapped as a delta indicator; for example, CRL number 42 yields
               // an indicator holding 42.
               DeltaCRLIndicator indicator = new DeltaCRLIndicator(number.getNumber());
               this.log.debug("type = full, crlSN = " + indicator.getDeltaValueString());
               this.extensionFactory = indicator;
               return;
            }

            this.log.debug("type = full, crlSN = null");
         }

         this.log.debug("type = unknown");
      }

      // Reached only when no indicator was assigned, since each successful branch returns early.
      throw new SignerException("No CRL number specified");
   }

   public CrlTemplate(Node node) throws OcspException {
      super(node);

      try {
         NodeList oidNodes = (NodeList)xpath.evaluate("./oid", node, XPathConstants.NODESET);
         // At least one oid child is required because the first one seeds the ExtendedKeyUsage
         // constructor.
         if (oidNodes.getLength() == 0) {
            throw new OcspException("No specified key purpose OID");
         } else {
            String text = xpath.evaluate(".", oidNodes.item(0));
            ExtendedKeyUsage eku = new ExtendedKeyUsage(new PolicyOid(text));

            // Remaining oids are appended in document order, starting at index 1 because index 0
            // was consumed above.
            for(int index = 1; index < oidNodes.getLength(); ++index) {
               text = xpath.evaluate(".", oidNodes.item(index));
               eku.addKeyPurposeId(new PolicyOid(text));
            }

            this.extensionFactory = eku;
         }
      } catch (XPathException e) {
         // XPath errors are wrapped so callers handle only OcspException.
         throw new OcspException("Error reading extended key usage template", e);
      }
   }
}
