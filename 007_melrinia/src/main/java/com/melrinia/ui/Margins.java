package com.melrinia.ui;

/**
 * Отступы: сверху, слева, снизу и справа.
 */
final class Margins {
    
    /** отступ сверху */
    private int top;
    /**  отступ слева */
    private int left;
    /** отступ снизу */
    private int bottom;
    /** отступ справа */
    private int right;

    /**
     * геттер отступа сверху
     * @return свойство top
     */
    public int getTop() {
        return top;
    }

    /**
     * сеттер отступа сверху
     * @param top свойство top
     */
    public void setTop(int top) {
        this.top = top;
    }

    /**
     * геттер отступа слева
     * @return  свойство left
     */
    public int getLeft() {
        return left;
    }

    /**
     * сеттер отступа слева
     * @param left  свойство left
     */
    public void setLeft(int left) {
        this.left = left;
    }

    /**
     * геттер отступа снизу
     * @return свойство bottom
     */
    public int getBottom() {
        return bottom;
    }

    /**
     * сеттер отступа снизу
     * @param bottom свойство bottom
     */
    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    /**
     * геттер отступа справа
     * @return свойство right
     */
    public int getRight() {
        return right;
    }

    /**
     * сеттер отступа справа
     * @param right свойство right
     */
    public void setRight(int right) {
        this.right = right;
    }
}
