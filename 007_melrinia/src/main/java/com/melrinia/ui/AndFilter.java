/*
 * Combines two record writers as a logical AND. add and open go to the left child first, then the
 * right. isAccepted is true only when both children accept, and it never asks the right child once
 * the left one refuses. size reads both children's sizes and may regroup or reorder operands in
 * place, across this node and its AndFilter children.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;

final class AndFilter extends AbstractRecordWriter {

    AbstractRecordWriter left;
    AbstractRecordWriter right;

    AndFilter( AbstractRecordWriter left, AbstractRecordWriter right) throws ChainedException {
        this.left = left;
        this.right = right;
    }

    void add( ConditionVisitor aVisitor) {
        left.add( aVisitor);
        right.add( aVisitor);
    }

    // Переставляет операнды вложенных условий; возвращает 0, 1 или 2.
    int size() {
        // Both child sizes are read before anything moves, so the branch chosen reflects the tree
        // as it was. Every branch keeps the same set of leaf operands and changes only their
        // grouping and order. That order matters because isAccepted stops at the first refusing
        // operand. Any size other than 0 or 2 goes to the default branches.
        int leftLength = left.size();
        int rightLength = right.size();
        if ( leftLength == 0) {
            switch( rightLength) {
            case ( 2):
                return 1;
            case ( 0):
                // A && B руками ничего не меняем.
                return 0;
            default:
                // Rotates L && (p && q) into (L && p) && q, reusing the right child node as the
                // new left child.
                if ( this.right instanceof AndFilter) {
                    AndFilter x = (AndFilter)this.right;
                    AbstractRecordWriter y = x.right;
                    x.right = this.left;
                    this.left = this.right;
                    this.right = y;
                    y = x.left;
                    x.left = x.right;
                    x.right = y;
                    return 1;
                }
                else {
                    return 1;
                }
            }
        }
        else if ( leftLength == 2) {
            switch( rightLength) {
            case ( 0):
                // ( x && y) && A => A && ( x && y)
                AbstractRecordWriter temp = this.right;
                this.right = this.left;
                this.left = temp;
                return 1;
            case ( 2):
                // ( x && y) && ( a && b) не трогаем.
                return 2;
            default:
                if ( this.right instanceof AndFilter) {
                    // Turns X && (b && c) into b && (X && c) by swapping this node's left operand
                    // with the right child's left operand.
                    AndFilter rightAndFilter = (AndFilter)this.right;
                    AbstractRecordWriter b = rightAndFilter.left;
                    rightAndFilter.left = this.left;
                    this.left = b;
                    return 1;
                }
                else {
                    return 2;
                }
            }
        }
        else {
            // A left child that is not an AndFilter cannot be regrouped, so 2 is returned and
            // nothing moves.
            if ( !( left instanceof AndFilter)) {
                // ( x && ( y && z)) && C не трогаем.
                return 2;
            }
            else {
                switch( rightLength) {
                case ( 0): {
                    // With left (a && b) and a size-0 right R, the result is (a && R) && b.
                    AndFilter ast = (AndFilter)this.left;
                    AbstractRecordWriter temp = ast.right;
                    ast.right = this.right;
                    this.right = temp;
                    return 1;
                }
                case ( 2): {
                    // With left (a && b) and a size-2 right R, the result is a && (R && b); the
                    // old left node becomes the right child.
                    AndFilter ast = (AndFilter)this.left;
                    AbstractRecordWriter temp = ast.left;
                    ast.left = this.right;
                    this.right = this.left;
                    this.left = temp;
                    return 1;
                }
                default:
                    if ( this.right instanceof AndFilter) {
                        // With (a && b) && (c && d), b and c trade places, giving (a && c) && (b
                        // && d).
                        AndFilter leftBranch = (AndFilter)this.left;
                        AndFilter astRight = (AndFilter)this.right;
                        AbstractRecordWriter temp = leftBranch.right;
                        leftBranch.right = astRight.left;
                        astRight.left = temp;
                        return 1;
                    }
                    else {
                        return 2;
                    }
                }
            }
        }
    }

    void open() throws ChainedException {
        left.open();
        right.open();
    }

    void storeValue( ObjectQuery query, Object value) throws ChainedException {
    }
    
    boolean isAccepted( ConditionVisitor visitor) {
        return left.isAccepted( visitor) && right.isAccepted( visitor);
    }
    public String toString() {
    	return "("+left.toString()+" && "+right.toString()+")";
    }
}
