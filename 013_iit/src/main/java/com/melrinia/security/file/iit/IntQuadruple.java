/*
 * Mutable holder of four ints with a getter and a setter each; all start at zero and, with no
 * reset, change only through the setters.
 */
package com.melrinia.security.file.iit;

final class IntQuadruple {
    private int first;
    private int second;
    private int third;
    private int fourth;

    public final int getFirst() {
        return this.first;
    }

    public final void setFirst(int first) {
        this.first = first;
    }

    public final int getSecond() {
        return this.second;
    }

    public final void setSecond(int second) {
        this.second = second;
    }

    public final int getThird() {
        return this.third;
    }

    public final void setThird(int third) {
        this.third = third;
    }

    public final int getFourth() {
        return this.fourth;
    }

    public final void setFourth(int fourth) {
        this.fourth = fourth;
    }
}
