/*
 * Builds a fixed set of object identifiers once, when the class is first initialised. The static
 * block constructs each PolicyOid from an array of arcs; some are kept in public constants and the
 * rest are only constructed. Every identifier but one begins with the arcs 1.2.804.2.1.1.1. Every
 * prefix of each kept constant, down to 1.2.804.2.1.1.1, is constructed earlier in the block than
 * the constant itself.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.PolicyOid;

/**
 * Holds object identifiers as PolicyOid constants; each field name spells its arc sequence, so
 * a field's name and its array must stay in step.
 */
public final class OidConstants {
    /**
     * Ten arcs long, and the only kept constant under the 1.2.804.2.1.1.1.1.2 branch.
     */
    public final static PolicyOid oid_1_2_804_2_1_1_1_1_2_1;

    /**
     * Parent arc of every constant declared below it except the last, which sits beside it under
     * the ...1.1.3 branch.
     */
    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1;

    /**
     * The 3.1.1 branch; its kept descendants run from 3.1.1.1.1 through 3.1.1.2.9.
     */
    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_1_1;

    /**
     * First of ten siblings under ...3.1.1.2, ending in 0 through 9. Their parent is constructed
     * in the block but not kept in a field.
     */
    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_0;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_1;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_2;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_3;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_4;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_5;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_6;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_7;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_8;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_1_2_9;

    /**
     * The 3.1.2 branch mirrors 3.1.1. It has one kept 2.1.1 leaf and kept 2.2 leaves ending in 0
     * through 4.
     */
    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_2;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_2_1_1;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_2_2_0;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_2_2_1;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_2_2_2;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_2_2_3;

    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_1_2_2_4;

    /**
     * Kept sibling of ...3.1, with no kept descendants of its own.
     */
    public final static PolicyOid oid_1_2_804_2_1_1_1_1_3_2;

    // Some identifiers are constructed here without being kept in a field.
    static {
        // Constructed only for the side effects of the PolicyOid constructor, since the result
        // is discarded; removing these lines skips whatever that constructor does.
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 2});
        // Java requires each static final field to be assigned exactly once by the end of this
        // block. Dropping or duplicating an assignment fails compilation.
        oid_1_2_804_2_1_1_1_1_2_1 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 2, 1});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3});
        oid_1_2_804_2_1_1_1_1_3_1 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1});
        oid_1_2_804_2_1_1_1_1_3_1_1 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 1});
        oid_1_2_804_2_1_1_1_1_3_1_1_1_1 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 1, 1});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2});
        // As an example of matching a name to its array, this constant has 13 arcs ending in 2 and
        // 0, which the name's suffix _2_0 repeats.
        oid_1_2_804_2_1_1_1_1_3_1_1_2_0 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 0});
        oid_1_2_804_2_1_1_1_1_3_1_1_2_1 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 1});
        oid_1_2_804_2_1_1_1_1_3_1_1_2_2 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 2});
        oid_1_2_804_2_1_1_1_1_3_1_1_2_3 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 3});
        oid_1_2_804_2_1_1_1_1_3_1_1_2_4 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 4});
        oid_1_2_804_2_1_1_1_1_3_1_1_2_5 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 5});
        oid_1_2_804_2_1_1_1_1_3_1_1_2_6 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 6});
        oid_1_2_804_2_1_1_1_1_3_1_1_2_7 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 7});
        oid_1_2_804_2_1_1_1_1_3_1_1_2_8 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 8});
        oid_1_2_804_2_1_1_1_1_3_1_1_2_9 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 1, 2, 9});
        oid_1_2_804_2_1_1_1_1_3_1_2 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 1});
        oid_1_2_804_2_1_1_1_1_3_1_2_1_1 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 1, 1});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2});
        oid_1_2_804_2_1_1_1_1_3_1_2_2_0 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 0});
        oid_1_2_804_2_1_1_1_1_3_1_2_2_1 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 1});
        oid_1_2_804_2_1_1_1_1_3_1_2_2_2 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 2});
        oid_1_2_804_2_1_1_1_1_3_1_2_2_3 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 3});
        oid_1_2_804_2_1_1_1_1_3_1_2_2_4 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 1, 2, 2, 4});
        oid_1_2_804_2_1_1_1_1_3_2 = new PolicyOid(
                new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 2});
        // The ...1.1.1.2 branch and its children 2.1, 2.3 and 2.3.1 to 2.3.3 are constructed only
        // and never kept in a field.
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 2});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 2, 1});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 2, 3});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 2, 3, 1});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 2, 3, 2});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 2, 3, 3});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 3});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 11});
        // The one identifier outside the 1.2.804 prefix; it has four arcs.
        new PolicyOid(new long[] {2, 5, 29, 21});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 4});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 3, 5});
        // These three sit under 1.2.804.2.1.1.1.1.1.1, a parent that this block does not
        // construct, unlike every other branch here.
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 1, 1, 5});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 1, 1, 2});
        new PolicyOid(new long[] {1, 2, 804, 2, 1, 1, 1, 1, 1, 1, 3});
    }

}
