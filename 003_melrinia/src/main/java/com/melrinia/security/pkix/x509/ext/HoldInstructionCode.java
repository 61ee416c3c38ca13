package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * <pre>
 *  holdInstructionCode  EXTENSION ::= { 
 *         SYNTAX HoldInstruction
 *         IDENTIFIED BY id-ce-holdInstructionCode }
 *
 *     HoldInstruction ::= OBJECT IDENTIFIER
 * </pre>
 * 
 * id-holdinstruction-none OBJECT IDENTIFIER ::= { iso(1)
 * member-body(2) us(840) x9-57(10040) x9cm(4) 1 }<br>
 * id-holdinstruction-callissuer OBJECT IDENTIFIER ::= { iso(1)
 * member-body(2) us(840) x9-57(10040) x9cm(4) 2 }<br>
 * id-holdinstruction-reject OBJECT IDENTIFIER ::= { iso(1)
 * member-body(2) us(840) x9-57(10040) x9cm(4) 3 }<br>
 */
public class HoldInstructionCode extends AbstractExtension {

    /**
     * Holds one hold instruction OID as the whole extension value.
     */
    public static final PolicyOid OID = new PolicyOid("2.5.29.23");

    private PolicyOid code;

    /**
     * The code must be non-null, because the encoding writes it directly without a null check.
     */
    public HoldInstructionCode(PolicyOid code) {
        super(HoldInstructionCode.class);
        debug("code = " + code);
        PKIXUtils.verifyNotNull(code);
        this.code = code;
    }

    public HoldInstructionCode(Extension extension) throws DecodingException {
        super(extension, HoldInstructionCode.class, OID);
        // The extension value is the encoded OID itself, without any wrapping sequence.
        code = PolicyOid.decode(extension.getExtnValueBytes());
    }

    // 2.5.29.23 -- id-ce-holdInstructionCode. The value of the hold instruction
    // is an OID (indicating one of the hold instruction types) and shall be
    // presented as an 'IDENTIFIED BY' object to indicate that it is an object
    // identifier.

    public void setCode(PolicyOid code) {
        // Same non-null rule as the constructor, so encoding never meets a null code.
        debug("code = " + code);
        PKIXUtils.verifyNotNull(code);
        this.code = code;
    }

    public PolicyOid getCode() {
        return this.code;
    }

    @Override
    public Extension toExtension(boolean isCritical) {
        return createExtension(OID, isCritical, this.code.encode());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.code == null) ? 0 : this.code.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HoldInstructionCode other = (HoldInstructionCode) obj;
        if (this.code == null) {
            if (other.code != null)
                return false;
        } else if (!this.code.equals(other.code))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "HoldInstructionCode [code=" + this.code + "]";
    }

}
