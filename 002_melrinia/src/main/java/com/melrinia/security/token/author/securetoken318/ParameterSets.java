/*
 * Defines public object-identifier constants paramA to paramQ, each built from an array of numeric
 * arcs. Static blocks placed between them build further identifiers. Java runs the field
 * initializers and static blocks once, top to bottom, when the class initializes, so every
 * construction here finishes before a caller can read any constant.
 */
package com.melrinia.security.token.author.securetoken318;

public final class ParameterSets
{
    static {
        // Runs before paramA is assigned. Its six identifiers share the same seven leading arcs,
        // and some of them are shorter prefixes of paramA's arcs.
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 2L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 2L, 1L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L });
    }

    /**
     * Eleven arcs. paramB to paramK extend them by a 2 and then one last arc.
     */
    public static final ObjectIdentifier paramA = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L });

    static {
        // Runs after paramA is set and before paramB. Its three identifiers extend paramA's arcs
        // by one or two more.
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 1L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 1L, 1L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L });
    }

    /**
     * paramB to paramK share twelve arcs and differ only in the thirteenth, which counts 0 to 9 in
     * letter order.
     */
    public static final ObjectIdentifier paramB = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 0L });

    public static final ObjectIdentifier paramC = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 1L });

    public static final ObjectIdentifier paramD = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 2L });

    public static final ObjectIdentifier paramE = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 3L });

    public static final ObjectIdentifier paramF = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 4L });

    public static final ObjectIdentifier paramG = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 5L });

    public static final ObjectIdentifier paramH = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 6L });

    public static final ObjectIdentifier paramI = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 7L });

    public static final ObjectIdentifier paramJ = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 8L });

    public static final ObjectIdentifier paramK = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L, 2L, 9L });

    /**
     * Has the same first ten arcs as paramA but ends in 2 instead of 1. paramM to paramQ extend it
     * the same way paramB to paramK extend paramA.
     */
    public static final ObjectIdentifier paramL = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L });

    static {
        // Runs between paramL and paramM. Its identifiers extend paramL's arcs by one or two more.
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L, 1L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L, 1L, 1L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L, 2L });
    }

    /**
     * paramM to paramQ differ only in their last arc, 0 to 4 in letter order.
     */
    public static final ObjectIdentifier paramM = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L, 2L, 0L });

    public static final ObjectIdentifier paramN = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L, 2L, 1L });

    public static final ObjectIdentifier paramO = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L, 2L, 2L });

    public static final ObjectIdentifier paramP = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L, 2L, 3L });

    public static final ObjectIdentifier paramQ = new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L, 2L, 4L });

    static {
        // Runs last, after paramQ. Most of its identifiers share the common seven leading arcs;
        // one has four arcs and a different first arc.
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 2L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L, 1L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L, 3L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L, 3L, 1L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L, 3L, 2L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L, 3L, 3L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 3L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 11L });
        new ObjectIdentifier(new long[] { 2L, 5L, 29L, 21L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 4L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 5L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 1L, 1L, 5L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 1L, 1L, 2L });
        new ObjectIdentifier(new long[] { 1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 1L, 1L, 3L });
    }
}
