/*
 * Holds object identifier constants built once in the static initializer, most under the common
 * arc 1.2.804.2.1.1.1. Below, "..." stands for 1.2.804.2.1.1.1.1. The public constants form a
 * tree: several share a parent, and some extend another by one or more arcs. This nesting matters
 * wherever code tells them apart by equality, as SignedContainer does.
 */
package com.melrinia.security.file.iit;

public final class OidRegistry {
    /**
     * Arc ...2.1. Every public identifier here is a blank static final, so Java requires exactly
     * one assignment to each in the static block below.
     */
    public static final ObjectIdentifier gostSignOid;
    /**
     * Arc ...3.1, the direct parent of both gostLittleEndianOid (...3.1.1) and gostHashOid
     * (...3.1.2).
     */
    public static final ObjectIdentifier gostHashParamsOid;
    /**
     * Arc ...3.1.1. SignedContainer switches to reversed, little-endian key bytes when a content
     * OID equals this value.
     */
    public static final ObjectIdentifier gostLittleEndianOid;
    public static final ObjectIdentifier gostDigestOid;
    /**
     * First of ten identifiers, ...3.1.1.2.0 through ...3.1.1.2.9, which differ only in the last
     * arc. The field order here follows that arc order, ending at gostParamSet9Oid.
     */
    public static final ObjectIdentifier gostKeyAgreementOid;
    public static final ObjectIdentifier gostCipherOid;
    public static final ObjectIdentifier gostMacOid;
    public static final ObjectIdentifier gostKeyWrapOid;
    public static final ObjectIdentifier gostEncryptOid;
    public static final ObjectIdentifier gostCurveOid;
    public static final ObjectIdentifier gostAgreementOid;
    public static final ObjectIdentifier gostWrapOid;
    public static final ObjectIdentifier gostCurveParamsOid;
    public static final ObjectIdentifier gostParamSet9Oid;

    /**
     * Arc ...3.1.2, ancestor of gostSignHashOid (...3.1.2.1.1) and of the five ...3.1.2.2
     * siblings.
     */
    public static final ObjectIdentifier gostHashOid;
    public static final ObjectIdentifier gostSignHashOid;
    /**
     * Start of the five siblings ...3.1.2.2.0 through ...3.1.2.2.4, in declared order, ending at
     * gostParamSet4Oid.
     */
    public static final ObjectIdentifier gostSignVariantOid;
    public static final ObjectIdentifier gostPrivateKeyOid;
    public static final ObjectIdentifier gostSubjectKeyOid;
    public static final ObjectIdentifier gostExtensionOid;
    public static final ObjectIdentifier gostParamSet4Oid;
    /**
     * Arc ...3.2, a sibling of the ...3.1 branch rather than a member of it.
     */
    public static final ObjectIdentifier gostSignatureOid;

    static {
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 2
        });
        // Each identifier is written out with its full arc list, not derived from a parent
        // constant, so changing a parent arc means editing every child list as well.
        gostSignOid              = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 2, 1
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3
        });
        gostHashParamsOid        = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1
        });
        gostLittleEndianOid      = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 1
        });
        // Extends gostLittleEndianOid by 1.1. SignedContainer selects big-endian handling for
        // exactly this value, so the two must stay distinct under equals.
        gostDigestOid            = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 1, 1
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2
        });
        gostKeyAgreementOid      = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 0
        });
        gostCipherOid            = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 1
        });
        gostMacOid               = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 2
        });
        gostKeyWrapOid           = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 3
        });
        gostEncryptOid           = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 4
        });
        gostCurveOid             = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 5
        });
        gostAgreementOid         = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 6
        });
        gostWrapOid              = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 7
        });
        gostCurveParamsOid       = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 8
        });
        gostParamSet9Oid         = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 9
        });
        gostHashOid              = new ObjectIdentifier(new long[]{
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 1
        });
        gostSignHashOid          = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 1, 1
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2
        });
        gostSignVariantOid       = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 0
        });
        gostPrivateKeyOid        = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 1
        });
        gostSubjectKeyOid        = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 2
        });
        gostExtensionOid         = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 3
        });
        gostParamSet4Oid         = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 4
        });
        gostSignatureOid         = new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 2
        });

        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 2
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 2, 1
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 2, 3
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 2, 3, 1
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 2, 3, 2
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 2, 3, 3
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 3
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 11
        });

        new ObjectIdentifier(new long[] {
                2, 5, 29, 21
        });

        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 4
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 3, 5
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 1, 1, 5
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 1, 1, 2
        });
        new ObjectIdentifier(new long[] {
                1, 2, 804, 2, 1, 1, 1, 1, 1, 1, 3
        });
    }
}
