package com.melrinia.document;

import java.io.Serializable;

/**
 * Абстрактный класс, обобщающий все возможные типы.
 */
public abstract class TypedContent implements Serializable {

    /**
     * Set by subclasses; the copy constructor carries both fields over.
     */
    protected String type;
    protected String encoding;

    /**
     * Instantiates a new typed content.
     */
    public TypedContent() {
    }

    /**
     * Copy constructor.
     */
    protected TypedContent(TypedContent ic) {
        this.type = ic.type;
        this.encoding = ic.encoding;
    }

    /**
     * Return the type of data.
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Return the encoding if any.
     *
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }


    /**
     * Return the encoded IK, if any.
     *
     * @return the encoded
     */
    public abstract byte[] getEncoded();

}
