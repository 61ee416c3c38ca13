/*
 * Holds one ContextNode for each context slot of a CoderModel. encodeSymbol updates the node
 * chosen from the model's buffer state, and getPrice prices a symbol against the node chosen from
 * the caller's previous byte and position. resetNodes resets every node.
 */
package com.melrinia.util;

class ContextTable extends ContextCoder {
    ContextNode[] nodes;
    final CoderModel model;

    ContextTable(CoderModel model, int numBitLevels, int numBitLevelsReduced) {
        super(model, numBitLevels, numBitLevelsReduced);
        this.model = model;
        // One node for each combination of the two bit counts: 3 and 0, for example, give 1 << 3 =
        // 8 nodes.
        nodes = new ContextNode[1 << (numBitLevels + numBitLevelsReduced)];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new ContextNode(this);
        }
    }
    void resetNodes() {
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].reset();
        }
    }

    void updateFirst() {
        assert model.offset >= 0;
        nodes[0].update();
    }

    void encodeSymbol() {
        assert model.offset >= 0;
        // The context is the byte just after model.offset in the buffer, together with the
        // distance from that offset to the buffer's current position.
        int i = getNodeIndex(model.buffer.byteAt(
                model.offset + 1),
                model.buffer.getPosition() - model.offset);
        nodes[i].update();
    }

    int getPrice(int symbol, int matchByte, int prevByte, int position,
                 CoderState encoder) {
        // Starts from the state price in stateProbs, indexed by the coder's state index and by the
        // position masked with posMask. The node's price is added to it: the plain price in a
        // character state, or the price relative to matchByte otherwise.
        int price = Prices.getPrice(
                model.stateProbs[encoder.getIndex()]
                [position & model.posMask], 0);
        int i = getNodeIndex(prevByte, position);
        return price + ((encoder.isCharState()) ?
                        nodes[i].getPrice(symbol) :
                        nodes[i].getMatchedPrice(symbol, matchByte));
    }
}
