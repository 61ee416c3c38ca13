package com.melrinia.security.asn1;

import com.melrinia.util.DateValue;

import com.melrinia.util.Asn1TagClass;

/**
 * <p>Общий класс, предназначенный для однозначной идентификации 
 * ASN1-элемента по классу и номеру тега.
 * 
 * <p>Для Universal-класса берут следующие данные:
 * 
 *   <table border="1">
 *     <tr><td>0</td> <td>EOC (End-Of-Contents marker)</td></tr>
 *     <tr><td>1</td> <td>BOOLEAN</td></tr>
 *     <tr><td>2</td> <td>INTEGER</td></tr>
 *     <tr><td>3</td> <td>BIT STRING</td></tr>
 *     <tr><td>4</td> <td>OCTET STRING</td></tr>
 *     <tr><td>5</td> <td>NULL</td></tr>
 *     <tr><td>6</td> <td>OBJECT IDENTIFIER</td></tr>
 *     <tr><td>7</td> <td>OBJECT DESCRIPTOR</td></tr>
 *     <tr><td>8</td> <td>EXTERNAL, INSTANCE-OF</td></tr>
 *     <tr><td>9</td> <td>REAL</td></tr>
 *     <tr><td>10</td> <td>ENUMERATED</td></tr>
 *     <tr><td>12</td> <td>UTF8String</td></tr>
 *     <tr><td>16</td> <td>SEQUENCE (aka SEQUENCE OF)</td></tr>
 *     <tr><td>17</td> <td>SET (aka SET OF)</td></tr>
 *     <tr><td>18</td> <td>NumericString</td></tr>
 *     <tr><td>19</td> <td>PrintableString</td></tr>
 *     <tr><td>20</td> <td>TeletexString (aka T61String)</td></tr>
 *     <tr><td>21</td> <td>VideotexString</td></tr>
 *     <tr><td>22</td> <td>IA5String</td></tr>
 *     <tr><td>23</td> <td>UTCTime</td></tr>
 *     <tr><td>24</td> <td>DateValue</td></tr>
 *     <tr><td>25</td> <td>GraphicString</td></tr>
 *     <tr><td>26</td> <td>VisibleString</td></tr>
 *     <tr><td>27</td> <td>GeneralString</td></tr>
 *   </table>
 * 
 * 
 */
public class ASN1Tag {

  private final long tagNumber;
  private final Asn1TagClass tagClass;

  // some handy definitions for default tag classes
  /**The Universal class.*/
  public static final Asn1TagClass UNIVERSAL = Asn1TagClass.UNIVERSAL;
  /**The Application class.*/
  public static final Asn1TagClass APPLICATION = Asn1TagClass.APPLICATION;
  /**The Context-specific class*/
  public static final Asn1TagClass CONTEXT_SPECIFIC = Asn1TagClass.CONTEXT_SPECIFIC;
  /**The Private class*/
  public static final Asn1TagClass PRIVATE = Asn1TagClass.PRIVATE;

  /**Tag value at end of contents */
  public static final ASN1Tag END_OF_CONTENTS = new ASN1Tag(UNIVERSAL, 0);
  /**Tag value at end of contents, alias */
  public static final ASN1Tag END_OF_CONTENTS_ALIAS = END_OF_CONTENTS;

  /**
   * Shared instances for context-specific tags 0 to 9. Because equals compares class and number,
   * callers must not rely on identity.
   */
  private static final int CACHE_SIZE = 10;
  private static final ASN1Tag[] CACHED_TAGS = new ASN1Tag[CACHE_SIZE];

  static {
    int i;

    // This block runs after CONTEXT_SPECIFIC is assigned, so the cached tags get a non-null class.
    // Moving it above that field would break this.
    for (i = 0; i < CACHE_SIZE; i++)
      CACHED_TAGS[i] = new ASN1Tag(i);
  }

  public ASN1Tag(Asn1TagClass tagClass, long tagNumber) {
    this.tagClass = tagClass;
    this.tagNumber = tagNumber;
  }

  /**
   * A bare number means the context-specific class, not universal.
   */
  public ASN1Tag(long tagNumber) {
    this(ASN1Tag.CONTEXT_SPECIFIC, tagNumber);
  }

  /**
   * Returns an instance of this class for the specified tag number in the
   * Context-specific class.
   */
  public static ASN1Tag ofNumber(long tagNumber) {
    // Negative numbers and numbers from 10 up get a new instance on each call.
    if (tagNumber >= 0 && tagNumber < CACHE_SIZE)
      return CACHED_TAGS[(int) tagNumber];

    return new ASN1Tag(tagNumber);
  }

  public Asn1TagClass getTagClass() {
    return tagClass;
  }

  public long getTagNumber() {
    return tagNumber;
  }

  public int hashCode() {
    // The tag number is truncated to int. Equal tags still hash equally.
    return this.tagClass.getCode() * 131 + (int) this.tagNumber;
  }

  /**
   * Two tags are equal if they have the same tag class and number.
   */
  public boolean equals(Object o) {
   
    if (!(o instanceof ASN1Tag))
      return false;
  
    ASN1Tag cmp = (ASN1Tag)o;
    return tagNumber == cmp.tagNumber && tagClass == cmp.tagClass;
  }

  public String toString() {
    return tagClass + " " + Long.toString(tagNumber);
  }


}
