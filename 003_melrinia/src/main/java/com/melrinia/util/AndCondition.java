/*
 * Represents a logical AND of two conditions: apply, prepare and matches pass each call to the
 * left child and then the right, and matches stops at the first false. precedence ranks the pair
 * as 0, 1 or 2 from its children's ranks, and it also rotates nested AND nodes in place so that
 * lower-ranked children move toward the left and are tested first.
 */
package com.melrinia.util;

final class AndCondition extends Condition {
    Condition left;
    Condition right;

    AndCondition(Condition l, Condition r) {
        this.left = l;
        this.right = r;
    }

    @Override
    void apply(DataNode node) {
        left.apply(node);
        right.apply(node);
    }

    @Override
    int precedence() {
        // Both ranks are read before any rotation below, so the returned value reflects the
        // children as they were on entry. Reshaping the tree is a side effect of this method.
        int leftPrecedence = left.precedence();
        int rightPrecedence = right.precedence();

        if (leftPrecedence == 0) {
            switch (rightPrecedence) {
                case 0:
                    return 0;

                case 2:
                    return 1;

                default:
                    // если перед нами односвязный список and.пар, то до оптимизации преобразовываем
                    // его в левосторонний вид.
                    if (right instanceof AndCondition) {

                        AndCondition r = (AndCondition) right;
                        // exist(c1) && (r.left && r.right) => (exist(c1) && r.left) && r.right
                        Condition tmp = r.right;
                        r.right = left;
                        left = right;
                        right = tmp;

                        // After the first swaps r holds (r.left && exist(c1)). This second swap
                        // puts c1 back in front, so it is tested before r.left.
                        tmp = r.left;
                        r.left = r.right;
                        r.right = tmp;
                    }
                    return 1;
            }
        }

        if (leftPrecedence == 2) {

            switch (rightPrecedence) {
                case 0:
                    // A rank-2 child on the left and a rank-0 child on the right trade places, so
                    // the rank-0 one runs first in matches.
                    Condition tmp = right;
                    right = left;
                    left = tmp;
                    return 1;

                case 2:
                    return 2;

                default:
                    if (right instanceof AndCondition) {

                        AndCondition r = (AndCondition) right;

                        // With left X of rank 2 and right (B && C), this yields B && (X && C).
                        tmp = r.left;
                        r.left = left;
                        left = tmp;
                        return 1;
                    }
                    return 2;
            }
        }

        if (!(left instanceof AndCondition))
            return 2;

        switch (rightPrecedence) {
            case 0:
                // (P && Q) && R, with R of rank 0, becomes (P && R) && Q.
                AndCondition l = (AndCondition) left;

                Condition tmp = l.right;
                l.right = right;
                right = tmp;

                return 1;

            case 2:
                l = (AndCondition) left;

                // With left (P && Q) and right R of rank 2, this yields P && (R && Q).
                tmp = l.left;
                l.left = right;

                right = left;
                left = tmp;

                return 1;

            default:

                if (right instanceof AndCondition) {
                    l = (AndCondition) left;
                    AndCondition r = (AndCondition) right;

                    tmp = l.right;
                    l.right = r.left;
                    r.left = tmp;

                    return 1;
                } else
                    return 2;
        }
    }

    @Override
    void prepare() {
        left.prepare();
        right.prepare();
    }

    @Override
    void setArgument(ObjectQuery query, Object argument) {
        // ничего не делаем
    }

    @Override
    boolean matches(DataNode node) {
        return left.matches(node) && right.matches(node);
    }

    @Override
    public String toString() {
        return "(" + left.toString() + " && " + right.toString() + ")";
    }
}
