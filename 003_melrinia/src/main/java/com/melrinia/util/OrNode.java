/*
 * Binary OR node of a condition tree. Preparation and application go to both operands, left first,
 * and matching stops once the left operand matches. precedence reshapes nested OrNode operands in
 * place.
 */
package com.melrinia.util;

final class OrNode extends Condition {

	Condition left;
	Condition right;

	OrNode(Condition left, Condition right) {
		this.left = left;
		this.right = right;
	}

	@Override
	void prepare() {
		left.prepare();
		right.prepare();
	}

	@Override
	void setArgument(ObjectQuery query, Object data) {
	}

	@Override
	boolean matches(DataNode node) {
		return (left.matches(node) || right.matches(node));
	}

	@Override
	void apply(DataNode node) {
		left.apply(node);
		right.apply(node);
	}

	// Result states: 0 - balanced, 1 - rebalanced, 2 - cannot be balanced.
	@Override
	int precedence() {
		// Both children are balanced first, and a child that cannot be balanced makes this node
		// unbalanceable too.
		int leftstate = left.precedence();
		int rightstate = right.precedence();
		if (leftstate == 2 || rightstate == 2)
			return 2;
		switch (leftstate) {
		case 0:
			switch (rightstate) {
			case 0:
				return 0;
			default:
				// With left L and right (a || b), the tree rotates to ((L || a) || b), reusing the
				// right node, and the set of OR operands stays the same.
				if (right instanceof OrNode) {
					OrNode rnode = (OrNode) right;
					Condition tmp = rnode.right;
					rnode.right = left;
					left = right;
					right = tmp;
					tmp = rnode.left;
					rnode.left = rnode.right;
					rnode.right = tmp;
					return 1;
				}
				return 2;
			}
		default:
			if (left instanceof OrNode)
				switch (rightstate) {
				case 0:
					// With left (a || b) and right R, the result is ((a || R) || b).
					if (right instanceof OrNode) {
						OrNode lnode = (OrNode) left;
						Condition tmp = lnode.right;
						lnode.right = right;
						right = tmp;
						return 1;
					}
					return 2;
				default:
					// Swaps inner operands: (a || b) || (c || d) becomes (a || c) || (b || d).
					if (right instanceof OrNode) {
						OrNode lnode = (OrNode) left;
						OrNode rnode = (OrNode) right;
						Condition tmp = lnode.right;
						lnode.right = rnode.left;
						rnode.left = tmp;
						return 1;
					}
					return 2;
				}
			else
				return 2;
		}
	}

	@Override
	public String toString() {
		return "(" + left.toString() + " || " + right.toString() + ")";
	}

}
