package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;

/**
 * Идентификатор получателя при шифровании агрементом ключей.
 * Построен на основе IssuerAndSerialNumber и RecipientKeyIdentifier.
 * <pre>
 * KeyAgreeRecipientIdentifier ::= CHOICE { 
 *   issuerAndSerialNumber IssuerAndSerialNumber, 
 *   rKeyId [0] IMPLICIT RecipientKeyIdentifier
 * }
 * </pre>
 */
public class KeyAgreeRecipientIdentifier extends TaggedPrimitive2 {
  
  /**
   * Decoder shared by parse(); it yields instances whose type is derived from the tag through
   * typeOf.
   */
  public static final Decoder2 TEMPLATE = new KeyAgreeRecipientIdentifierParser();
  
  private final KeyAgreeRecipientIdentifier.Type type;
  
  /**
   * Constructor. Создание возможно только внутри пакета.
   * @param type &nbsp;
   * @param value &nbsp;
   */
  KeyAgreeRecipientIdentifier(KeyAgreeRecipientIdentifier.Type type, 
      TaggedEncodable value) {
    // The type must match the wrapped value's class; the getters below cast based on it.
    super(KeyAgreeRecipientIdentifier.class, value);
    
    this.type = type;
  }
  
  /**
   * Создать на основе IssuerAndSerialNumber.
   * @return &nbsp;
   */
  public static KeyAgreeRecipientIdentifier fromIssuerAndSerialNumber(IssuerAndSerialNumber value) { 
    return new KeyAgreeRecipientIdentifier(KeyAgreeRecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER, value);    
  }
  
  /**
   * Создать на основе RecipientKeyIdentifier.
   * @return &nbsp;
   */
  public static KeyAgreeRecipientIdentifier fromRecipientKeyIdentifier(EncryptedContentInfo value) { 
    // Although this is named after RecipientKeyIdentifier, the wrapped value is an
    // EncryptedContentInfo, as the getter returns.
    return new KeyAgreeRecipientIdentifier(KeyAgreeRecipientIdentifier.Type.R_KEY_ID, value);    
  }
  
  /**
   * Распарсить KeyAgreeRecipientIdentifier.
   * @return &nbsp;
   */
  public static KeyAgreeRecipientIdentifier parse(byte[] value) throws PKIXException {
    try{
      return (KeyAgreeRecipientIdentifier) BerUtil.decode(TEMPLATE, value);
    } catch(DecodingException e) {
      throw new PKIXException(2, e);
    }
  }
  
  /**
   * Получить тип.
   * @return &nbsp;
   */
  public KeyAgreeRecipientIdentifier.Type getType() { return type; }
  
  /**
   * Получить tag. 
   *
   * @return &nbsp;
   */
  @Override
  public Asn1Tag getTag() { 
    // The encoded tag depends on the alternative: the IssuerAndSerialNumber tag, or [0] for
    // rKeyId.
    Asn1Tag tag;
    
    if(type == KeyAgreeRecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER) {
      tag = IssuerAndSerialNumber.TAG;
    } else {
      Asn1Assert.check(type == KeyAgreeRecipientIdentifier.Type.R_KEY_ID);
      
      tag = Asn1Tag.valueOf(0);
    }
    
    return tag;
  }
  
  /**
   * Получить по типу  IssuerAndSerialNumber. 
   *
   * @return &nbsp;
   */
  public IssuerAndSerialNumber getIssuerAndSerialNumber() { 
    // Returns null for the other alternative instead of throwing.
    return type == KeyAgreeRecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER ? 
      (IssuerAndSerialNumber)wrapped : null;
  }
  
  /**
   * Получить по типу  RecipientKeyIdentifier. 
   *
   * @return &nbsp;
   */
  public EncryptedContentInfo getRecipientKeyIdentifier() { 
    return type == KeyAgreeRecipientIdentifier.Type.R_KEY_ID ?
      (EncryptedContentInfo)wrapped : null;
  }
  
  /**
   * Проверить, что тип IssuerAndSerialNumber. 
   *
   * @return &nbsp;
   */
  public boolean isIssuerAndSerialNumber() { 
    return type == KeyAgreeRecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER;
  }
  
  /**
   * Проверить, что тип RecipientKeyIdentifier. 
   *
   * @return &nbsp;
   */
  public boolean isRecipientKeyIdentifier() { 
    return type == KeyAgreeRecipientIdentifier.Type.R_KEY_ID; 
  }
  
  /**
   * Определить тип по тегу: тег [0] соответствует RecipientKeyIdentifier.
   * @param tag &nbsp;
   * @return &nbsp;
   */
  static KeyAgreeRecipientIdentifier.Type typeOf(Asn1Tag tag) {
    KeyAgreeRecipientIdentifier.Type type;
    // Only the tag number is compared, so any tag other than number 0, whatever its class, is
    // taken as IssuerAndSerialNumber.
    if(tag.getNumber() == 0L) {
      type = KeyAgreeRecipientIdentifier.Type.R_KEY_ID;
    } else {
      type = KeyAgreeRecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER;
    }
    return type;
  }
  
  /**
   * Альтернативные типы.
   */
  public enum Type {
    /** IssuerAndSerialNumber. */
    ISSUER_AND_SERIAL_NUMBER,
    /** RecipientKeyIdentifier. */
    R_KEY_ID;
    
    /**
     * Получить копию массива значений.
     * @return набор значений.
     */
    public static KeyAgreeRecipientIdentifier.Type[] copyValues() {
      // values() already returns a new array on each call, so the clone adds a second copy.
      return values().clone();
    }
  }
}
