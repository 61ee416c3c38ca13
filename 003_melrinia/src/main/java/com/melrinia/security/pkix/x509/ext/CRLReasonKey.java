package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Enumerated;

/**
 * This enumeration presents reason of CRL entry revocation.
 *
 */
public enum CRLReasonKey
{
    /** Reason is not specified */
    UNSPECIFIED(0),
    /** Key of certificate was compromised */
    KEY_COMPROMISE(1),
    /** Signer key of certification authority was compromised */ 
    CA_COMPROMISE(2),
    /** Affiliation of private key owner have been changed */
    AFFILIATION_CHANGED(3),
    /** Certificate have been superseded */
    SUPERSEDED(4),
    /** Certificate operation of private key owner is terminated */
    CESSATION_OF_OPERATION(5),
    /** Certificate must be blocked */
    CERTIFICATE_HOLD(6),
    /** Entry must be deleted from blacklist */
    REMOVE_FROM_CRL(8),
    /** Privilege was withdrawn */
    PRIVILEGE_WITHDRAWN(9),
    /** AA key was compromised */
    AA_COMPROMISE(10);

    /**
     * Clones declared enumeration {@link CRLReasonKey} values
     *
     * @return
     * Clone array of {@link CRLReasonKey} values
     */
    public static CRLReasonKey[] cloneValues()
    {
        // values() is copied again, so a caller may reorder or overwrite the result without
        // affecting any other caller's array.
        return CRLReasonKey.values().clone();
    }

    /**
     * Creates relevance between reason code of CRL entry revocation and {@link CRLReasonKey} values
     *
     * @param code
     * CRL entry revocation reason code
     */
    private CRLReasonKey(final int code)
    {
        // The code is the wire value of the CRLReason ENUMERATED. Value 7 has no constant, so it
        // is never produced or accepted.
        this.code = code;
    }

    /**
     * Gets reason code of CRL entry revocation
     *
     * @return
     * Numeric code value from [0..10]
     */
    public final int getCode()
    {
        return code;
    }

    /**
     * Converts reason code of CRL entry revocation into {@link ASN1Enumerated} instance
     *
     * @return
     * Instance {@link ASN1Enumerated} corresponding the current object
     */
    public final ASN1Enumerated toASN1Enumerated()
    {
        // This encodes the code, not the ordinal: REMOVE_FROM_CRL has ordinal 7 but writes 8.
        return new ASN1Enumerated(this.code);
    }

    /**
     * Finds {@link CRLReasonKey} value by {@link ASN1Enumerated}
     * 
     * @param value
     * {@link ASN1Enumerated} with reason code
     * 
     * @return
     * Value from {@link CRLReasonKey}
     * 
     * @throws IllegalArgumentException
     * If {@link ASN1Enumerated} value is incorrect
     */
    public static CRLReasonKey fromASN1Enumerated(final ASN1Enumerated value)
    {
        // Linear search by code over the ten constants; a null value throws NullPointerException
        // on the first comparison.
        for(CRLReasonKey reason : cloneValues())
            if(reason.code == value.intValue())
                return reason;
        
        // Reached for any code without a constant, such as 7 or a negative number.
        throw new IllegalArgumentException("Not supperted enum value");
    }

    /**
     * Numeric CRL entry revocation reason code
     */
    private int code;
}
