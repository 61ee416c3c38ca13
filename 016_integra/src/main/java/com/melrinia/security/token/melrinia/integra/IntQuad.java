package com.melrinia.security.token.melrinia.integra;

/**
 * Four plain int fields, with no check on the values that are set.
 */
final class IntQuad {

    private int first;
    private int second;
    private int third;
    private int fourth;

    /**
     * @return the first
     */
    public final int getFirst() {
        return first;
    }

    /**
     * @param first the first to set
     */
    public final void setFirst(int first) {
        this.first = first;
    }

    /**
     * @return the second
     */
    public final int getSecond() {
        return second;
    }

    /**
     * @param second the second to set
     */
    public final void setSecond(int second) {
        this.second = second;
    }

    /**
     * @return the third
     */
    public final int getThird() {
        return third;
    }

    /**
     * @param third the third to set
     */
    public final void setThird(int third) {
        this.third = third;
    }

    /**
     * @return the fourth
     */
    public final int getFourth() {
        return fourth;
    }

    /**
     * @param fourth the fourth to set
     */
    public final void setFourth(int fourth) {
        this.fourth = fourth;
    }
}
