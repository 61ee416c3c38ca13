/*
 * Holds its items in the elements field inherited from SequenceBase. It can be created empty or,
 * from inside the package, around an existing TaggedValueSet, and toString prints those elements.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.SequenceBase;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValueSet;

public class CertificateLists extends SequenceBase{
    
    public CertificateLists() {
        super(CertificateLists.class);
    }

    /**
     * Для внутреннего использования. Создание экземпляра по множеству данных
     * @param set
     */
    CertificateLists(TaggedValueSet set){
        super(set,CertificateLists.class);
    }
    
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append("CertificateLists [set=");
        sb.append(this.elements);
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Shared decoder instance, created once when the class is initialised and used by every
     * caller.
     */
    public static final Decoder2 PARSER = new ContentInfoTemplate();
}
