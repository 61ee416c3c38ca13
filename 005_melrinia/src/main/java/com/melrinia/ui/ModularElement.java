/*
 * Holds a number below the group's element p as an array of words, checked when built from bytes,
 * plus an optional table in cached. setPower and setBytes fill or clear the table, and getBytes
 * and getCached read it. These methods hold the object lock, so a reader sees either the old table
 * or the new one. The element reference itself never changes after construction.
 */
package com.melrinia.ui;

public final class ModularElement {

    private final ParamSet1994 group;
    private final int[] element;
    private int[][] cached;

    public ModularElement(ParamSet1994 group, byte[] y) {
        int[] p = group.getElement();
        int[] yy;
        // Rejects y when its words have bit length 0 or 1, when it has more bytes than p's words
        // hold at 4 bytes each, or when it is not below p; for example, y = 1 fails the first
        // test.
        if ((ModularIntMath.bitLength(yy = ByteUtils2.bytesToWords(y, p.length)) <= 1 ||
                ByteUtils2.byteLength(y) > 4 * ByteUtils2.wordLength(p) ||
                ModularIntMath.compare(yy, p) >= 0))
            throw new IllegalArgumentException("condition 1 < y < p is not met");
        this.group = group;
        this.element = yy;
    }

    ModularElement(ParamSet1994 group, int[] element)
    {
        this.group = group;
        this.element = element;
    }

    public final boolean isOne()
    {
        ModPowContext ctx = new ModPowContext(group.getElement());
        int[] y = new int[32];
        // Multiplies the element by the group's cached value into y, and reports whether the
        // result has bit length 1, that is, equals one.
        ctx.multiply(element, group.getCached(), y);
        return ModularIntMath.bitLength(y) == 1;
    }

    public final byte[] toBytes() {
        return ByteUtils2.wordsToBytes(element,
                4 * ByteUtils2.wordLength(group.getElement()));
    }

    public final ParamSet1994 getGroup() {
        return group;
    }

    public synchronized final void setPower(int b) {
        int len;
        // An exponent whose highestBit is 0 clears the table; otherwise the table is built from
        // the converted element, with len taken from highestBit(b).
        if ((len = ByteUtils2.highestBit(b)) != 0) {
            ModPowContext ctx = new ModPowContext(group.getElement(), 2);
            int[] y = new int[32];
            ctx.toMontgomery(element, y);
            cached = ctx.buildTable(y, len);
        } else
            cached = null;
    }

    public synchronized final void setBytes(byte[] b)
    {
        // A null array clears the table, matching getBytes, which returns null whenever no table
        // is set.
        if (b != null)
            cached = new ModPowContext(group.getElement(), 2).fromBytes(b);
        else
            cached = null;
    }

    public synchronized final byte[] getBytes()
    {
        return cached != null ?
                ModPowContext.toBytes(group.getElement(), cached) : null;
    }

    final int[] getElement(){
        return element;
    }

    final synchronized int[][] getCached()
    {
        return cached;
    }
}
