/*
 * Holds one key entry (an encoded private key, its signature domain parameters, an optional cipher
 * S-box, a creation time and a list of certificate byte arrays) and converts it to and from an
 * XmlElement tree rooted at "Entry". toXmlElement writes a System child, an optional Cipherparams
 * child, a Key child with a nested algorithm element of param children, and one Certificate child
 * per list item. fromXmlElement reads that layout back in any child order, ignoring unknown names.
 * Both directions turn byte and int arrays into attribute strings through Codec, and build or read
 * param elements through the private helpers.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.util.XmlElement;

import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.SignParam;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.util.Codec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class KeyContainer {

  private KeyInfo metadata;
  private byte[] encodedKey;
  private SignParamsSpec signParams;
  private CipherParam cipherParams;
  private Date created;
  /**
   * Stays null until a constructor or setter supplies a list; toXmlElement casts every item to
   * byte[].
   */
  private Vector certificates = null;
  /**
   * New containers write 206; fromXmlElement overwrites this with the stored attribute, or 201
   * when the attribute is absent.
   */
  private int version = 206;

  /**
   * Used only by fromXmlElement, which assigns the fields directly.
   */
  private KeyContainer() {}


  /**
   * The given Vector is stored by reference, not copied, and cipherParams stays null, so no
   * Cipherparams element is written.
   */
  public KeyContainer(KeyInfo metadata, byte[] encodedKey, SignParamsSpec signParams, Vector certificates) {
    this.metadata = metadata;
    this.encodedKey = encodedKey;
    this.signParams = signParams;
    this.created = new Date();
    this.certificates = certificates;
  }

  public KeyContainer(KeyInfo metadata, byte[] encodedKey, SignParamsSpec signParams, CipherParam cipherParams, Vector certificates) {
    this(metadata, encodedKey, signParams, certificates);
    this.cipherParams = cipherParams;
  }


  /**
   * Only day, month, year, hour and minute are serialized, so seconds and milliseconds set here
   * are lost on a round trip.
   */
  public void setCreated(Date date) {
    this.created = date;
  }

  public KeyInfo getMetadata() {
    return metadata;
  }

  /**
   * Returns the internal array itself, so wipeEncodedKey zeroes the same bytes a caller may hold.
   */
  public byte[] getEncodedKey() {
    return encodedKey;
  }

  public SignParamsSpec getSignParams() {
    return signParams;
  }

  public CipherParam getCipherParams() {
    return cipherParams;
  }

  public int getVersion() {
    return version;
  }

  public void setCertificates(Vector certificates) {
    this.certificates = certificates;
  }

  public Vector getCertificates() {
    return certificates;
  }

  /**
   * Requires non-null metadata, created and signParams; a signParams of any other class throws
   * RuntimeException. Child order is System, Cipherparams, Key, then Certificates.
   */
  public XmlElement toXmlElement() {
    XmlElement keyElement = new XmlElement(true);
    keyElement.setName("Entry");
    keyElement.setIntAttribute("version", version);
    keyElement.setAttribute("alias", metadata.keyAlias);
    keyElement.setAttribute("created", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(created));

    // System
    XmlElement systemElement = new XmlElement(true);
    systemElement.setName("System");
    systemElement.setIntAttribute("id", metadata.keyIndex);
    systemElement.setAttribute("name", metadata.systemName);

    keyElement.addChild(systemElement);

    // Key
    XmlElement privateKeyElement = new XmlElement(true);
    privateKeyElement.setName("Key");
    privateKeyElement.setAttribute("id", metadata.keyId);
    privateKeyElement.setAttribute("encoded", Codec.encode(encodedKey));

    // Cipherparams is attached to the Entry itself, not under Key, which is where fromXmlElement
    // looks for it.
    if (cipherParams != null) {
      XmlElement cipherParamElement = new XmlElement(true);
      cipherParamElement.setName("Cipherparams");
      cipherParamElement.setAttribute("name", "GOST 28147-89");
      cipherParamElement.setAttribute("value", Codec.encode(cipherParams.getSBox()));
      keyElement.addChild(cipherParamElement);
    }

    // algorithm
    XmlElement algorithmElement = new XmlElement(true);
    algorithmElement.setName("algorithm");

    // SignParam is checked first; the name written here is one of the names fromXmlElement
    // accepts.
    if(signParams instanceof SignParam) {
      algorithmElement.setAttribute("name", "GOST R 34.10-94");
      addParams((SignParam)signParams, algorithmElement);
    } else if(signParams instanceof DSTU4145ECSignParams) {
      algorithmElement.setAttribute("name", "DSTU 4145-2002");
      addParams((DSTU4145ECSignParams)signParams, algorithmElement);
    }
    else {
      throw new RuntimeException("unknown alg spec");
    }

    privateKeyElement.addChild(algorithmElement);

    keyElement.addChild(privateKeyElement);

    if (certificates != null) {
      // Items are written in Vector order, and fromXmlElement appends them back in document order.
      for (Iterator iterator = certificates.iterator(); iterator.hasNext();) {
        XmlElement certElement = new XmlElement(true);
        certElement.setName("Certificate");
        certElement.setAttribute("value", Codec.encode((byte[])iterator.next()));
        keyElement.addChild(certElement);
      }
    }

    return keyElement;
  }

  private void addParams(SignParam sp, XmlElement parent) {
    parent.addChild(createParam("P", Codec.encode(sp.getP())));
    parent.addChild(createParam("Q", Codec.encode(sp.getQ())));
    parent.addChild(createParam("A", Codec.encode(sp.getA())));
  }

  /**
   * The isONB flag decides whether m (as a one-element int array) or the f array is written,
   * matching the branch parseDstuParams takes.
   */
  private void addParams(DSTU4145ECSignParams dstuParams, XmlElement parent) {
    if(dstuParams.isONB()) {
        parent.addChild(createParam("isONB", "true"));
        parent.addChild(createParam("m", Codec.encodeInts(new int[]{dstuParams.getM()})));
    }
    else {
      parent.addChild(createParam("isONB", "false"));
      parent.addChild(createParam("f", Codec.encodeInts(dstuParams.getF())));
    }
    // a is cast to a single byte, so only its low 8 bits are stored; parseDstuParams reads back
    // element 0.
    parent.addChild(createParam("a", Codec.encode(new byte[]{(byte)dstuParams.getA()})));
    parent.addChild(createParam("b", Codec.encode(dstuParams.getB())));
    parent.addChild(createParam("n", Codec.encode(dstuParams.getN())));
    parent.addChild(createParam("Px", Codec.encode(dstuParams.getPx())));
    parent.addChild(createParam("Py", Codec.encode(dstuParams.getPy())));
  }



  /**
   * Throws ParseException when the created value doesn't match the dd.MM.yyyy HH:mm pattern.
   * Repeated System, Cipherparams or Key children overwrite earlier ones, while Certificate
   * children accumulate.
   */
  public static KeyContainer fromXmlElement(XmlElement entry) throws ParseException {
    KeyContainer keyContainer = new KeyContainer();
    keyContainer.version = entry.getIntAttribute("version", 201);

    KeyInfo metadata = new KeyInfo();
    keyContainer.metadata = metadata;
    metadata.keyAlias = entry.getAttribute("alias");

    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    keyContainer.created = format.parse(entry.getAttribute("created"));

    // Parsing again gives metadata its own Date object, separate from the container's created
    // field.
    metadata.date = format.parse(entry.getAttribute("created"));

    Enumeration childElements = entry.getChildren();
    while (childElements.hasMoreElements()) {
      XmlElement childEl = (XmlElement)childElements.nextElement();
      String elName = childEl.getName();

      if ("System".equals(elName)) {
        // A missing or non-numeric id both end up as -1.
        String value = childEl.getAttribute("id", "-1");
        try {
          metadata.keyIndex = Integer.parseInt(value);
        } catch (NumberFormatException ignore) {
          metadata.keyIndex = -1;
        }

        metadata.systemName = childEl.getAttribute("name", "");

      } else if ("Cipherparams".equals(elName)) {
        // <Cipherparams name="GOST 28147-89" value="" />
        String cipherName = childEl.getAttribute("name");
        // Any other cipher name is skipped, leaving cipherParams null.
        if (cipherName.equals("GOST 28147-89")) {
          String cipherValue = childEl.getAttribute("value");
          keyContainer.cipherParams = new CipherParam(Codec.decodeCipherKey(cipherValue));
        }
      }else if ("Key".equals(elName)) {

        // A non-numeric id throws NumberFormatException, which is not caught here.
        metadata.keyId = Long.parseLong(childEl.getAttribute("id"));
        keyContainer.encodedKey = Codec.decode(childEl.getAttribute("encoded"));

        XmlElement algElement = findChild(childEl, "algorithm");

        String algName = algElement.getAttribute("name");
        // Both "GOST" and "GOST R 34.10-94" parse as SignParam; any other name throws
        // RuntimeException with that name as its message.
        if("GOST".equals(algName))
          keyContainer.signParams = parseSignParam(algElement);
        else if("GOST R 34.10-94".equals(algName))
          keyContainer.signParams = parseSignParam(algElement);
        else if("DSTU 4145-2002".equals(algName))
          keyContainer.signParams = parseDstuParams(algElement);
        else
          throw new RuntimeException(algName);
      } else if ("Certificate".equals(elName)) {
        String value = childEl.getAttribute("value");
        // Created lazily, so an entry without Certificate children keeps a null list and
        // toXmlElement then writes none.
        if (keyContainer.certificates == null) {
          keyContainer.certificates = new Vector();
        }
        keyContainer.certificates.add(Codec.decode(value));
      }
    }

    return keyContainer;
  }

  /**
   * Collects param children into Properties by name, with later duplicates overwriting earlier
   * ones. If P, Q or A is missing, the library default is returned instead of an error.
   */
  private static SignParam parseSignParam(XmlElement element) {
    Properties attrs = new Properties();
    for (Enumeration en = element.getChildren(); en.hasMoreElements();) {
      XmlElement param = (XmlElement)en.nextElement();
      if ("param".equals(param.getName())) {
        String name = param.getAttribute("name");
        String value = param.getAttribute("value");
        attrs.put(name, value);
      }
    }

    String pp = attrs.getProperty("P");
    String qq = attrs.getProperty("Q");
    String aa = attrs.getProperty("A");
    if (pp != null && qq != null && aa != null) {
      byte[] p = Codec.decode(pp);
      byte[] q = Codec.decode(qq);
      byte[] a = Codec.decode(aa);
      // When the decoded values match a predefined set, that shared constant is returned in place
      // of a new instance.
      if(SignParam.DEFAULT_1.equals(p, q, a))
        return SignParam.DEFAULT_1;
      else if(SignParam.DEFAULT_2.equals(p, q, a))
        return SignParam.DEFAULT_2;
      else if(SignParam.DEFAULT_3.equals(p, q, a))
        return SignParam.DEFAULT_3;
      else return new SignParam(p, q, a);
    } else {
      return SignParam.getDefault();
    }
  }

  /**
   * isONB absent or anything other than "true" selects the f branch. Each of a, b, n, Px and Py is
   * decoded before the branch is chosen.
   */
  private static DSTU4145ECSignParams parseDstuParams(XmlElement element) {
    Properties attrs = new Properties();
    for (Enumeration en = element.getChildren(); en.hasMoreElements();) {
      XmlElement param = (XmlElement)en.nextElement();
      if ("param".equals(param.getName())) {
        String name = param.getAttribute("name");
        String value = param.getAttribute("value");
        attrs.put(name, value);
      }
    }

    byte a = Codec.decode(attrs.getProperty("a"))[0];
    byte[] b = Codec.decode(attrs.getProperty("b"));
    byte[] n = Codec.decode(attrs.getProperty("n"));
    byte[] px = Codec.decode(attrs.getProperty("Px"));
    byte[] py = Codec.decode(attrs.getProperty("Py"));

    String isONBstr = attrs.getProperty("isONB");
    boolean isONB = isONBstr != null ? isONBstr.equals("true") : false;
    if(isONB) {
      int m = Codec.decodeInts(attrs.getProperty("m"))[0];
      return new DSTU4145ECSignParams(m, a, b, n, px, py);
    }
    else {
      int[] f = Codec.decodeInts(attrs.getProperty("f"));
      return new DSTU4145ECSignParams(f, a, b, n, px, py);
    }
  }

  /**
   * Returns the first direct child with that name, or null when none exists.
   */
  private static XmlElement findChild(XmlElement element, String childName) {
    for (Enumeration en = element.getChildren(); en.hasMoreElements();) {
      XmlElement e = (XmlElement)en.nextElement();
      if (childName.equals(e.getName())) {
        return e;
      }
    }
    return null;
  }

  /**
   * Produces the param form that parseSignParam and parseDstuParams read back.
   */
  private static XmlElement createParam(String name, String value) {
    XmlElement el = new XmlElement(true);
    el.setName("param");
    el.setAttribute("name", name);
    el.setAttribute("value", value);
    return el;
  }

  /**
   * Zeroes the array in place but keeps the reference, so later getEncodedKey or toXmlElement
   * calls see an all-zero key of the same length.
   */
  void wipeEncodedKey() {
    if (encodedKey != null) {
      for (int i = 0; i < encodedKey.length; i++) {
        encodedKey[i] = 0;
      }
    }
  }
}
