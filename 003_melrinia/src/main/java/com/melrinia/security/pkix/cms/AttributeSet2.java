package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.SequenceBase;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * SignedAttributeSet синтаксис:
 * 	Attribute ::= SEQUENCE {
 *      attrType    OBJECT IDENTIFIER,
 *      attrValues  SET OF AttributeValue
 *      }
 *  AttributeValue ::= ANY DEFINED BY attrType
 *  SignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 */
public class AttributeSet2 extends SequenceBase {
    /** Установленный тип для парсинга атрибутов.*/
    public static final Decoder2 DECODER = new AttributeParser();


    /**
     * Rejects a null or empty list because SignedAttributes is SET SIZE (1..MAX); every element
     * must be a TaggedEncodable or the cast fails with ClassCastException.
     */
    public AttributeSet2(List list){
        super(AttributeSet2.class);
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("SetOfAttribute can not be empty");
        }
        for (int i = 0; i < list.size(); i++) {
            TaggedEncodable attribute = (TaggedEncodable) list.get(i);
            this.addElement(attribute);
        }
    }


    /**
     * A single attribute is enough to satisfy the minimum size of one.
     */
    public AttributeSet2(Attribute attribute) {
        super(AttributeSet2.class);
        this.addElement(attribute);
    }


    /**
     * Used by the decoder to wrap an already parsed set without re-checking its size.
     */
    AttributeSet2(TaggedValueSet asn1Set) {
        super(asn1Set, AttributeSet2.class);
    }


    /**
     * Any decoding failure is rethrown as PKIXException with code 2, keeping the cause.
     */
    public static AttributeSet2 fromBytes(byte[] data) throws PKIXException {
        AttributeSet2 result=null;
        try {
            result =  (AttributeSet2) BerUtil.decode(DECODER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
        return result;
    }


    /**
     * Добавить аттрибут к указанному набору аттрибутов.*/
    public void addAttribute(Attribute attribute) {
        this.addElement(attribute);
    }


    /**
     * Добавить все аттрибуты, содержащиеся в другом наборе аттрибутов.*/
    public void addAll(AttributeSet2 attributeSet) {
        if (attributeSet == null){
            return;
        }
        // Relies on getAttributeAt returning null past the end instead of throwing, so the loop
        // stops at the first null.
        for (int i = 0; ; i++) {
            Attribute attribute;
            if ((attribute = attributeSet.getAttributeAt(i)) == null) {
                break;
            }
            this.addElement(attribute);
        }
    }


    /**
     * Refuses to remove the last element so the set never drops below one attribute.
     */
    @Override
    public void removeElementAt(int i){
        if (elements.size() == 1) {
            throw new IllegalStateException("Must contain at least 1 element");
        }
        elements.removeAt(i);
    }


    /**
     * Always throws, since clearing would break the SIZE (1..MAX) rule.
     */
    @Override
    public void removeAllElements(){
        throw new IllegalStateException("Must contain at least 1 element");
    }

    /**
     * Возвращает аттрибут указанного типа
     * @param type тип требуемого атрибута OBJECT IDENTIFIER
     * @return null если аттрибут не найден или первый найденный аттрибут*/
    public Attribute getAttribute(PolicyOid type) {
        Attribute match = null;

        // Returns the first attribute whose type matches; later duplicates of the same type are
        // ignored.
        for (int i = 0; i < this.size(); i++) {
            Attribute instance = (Attribute) this.elementAt(i);

            if (instance.getType().equals(type)) {
                match = instance;
                break;
            }
        }
        return  match;
    }


    /**
     * Возвращает аттрибут в указанной позиции списка, начиная с 0.
     * @param index целочисленный индекс элемента
     * @return элемент или null если элемента не существует*/
    public Attribute getAttributeAt(int index) {
        Attribute value = null;
        // An out-of-range index is swallowed and yields null, which addAll uses as its end marker.
        try {
            value = (Attribute) this.elementAt(index);
        } catch (IndexOutOfBoundsException e) {

        }
        return value;
    }


    /** Позволяет кодировать объект в указанный пользователем поток вывода*/
    public void encodeTo(Asn1Tag tag, OutputStream outputStream) throws IOException {
        // Elements are written in their stored order rather than sorted.
        elements.encodeInOrder(tag, outputStream);
    }


}
