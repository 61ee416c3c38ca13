package com.melrinia.ibank.export;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;

/**
 * <code>WordBreakIterator</code> preventing word-breaks inside text cell
 */

class WordBreakIterator extends BreakIterator {
    /**
     * The text to process
     */
    private char[] text = new char[0];

    /**
     * The rule base is the offsets for possible positions to break
     */
    private int[] boundaries = new int[]{0};

    /**
     * The current position in the rules array.
     */
    private int position = 0;

    /**
     * Set a new text string for iteration.  Resets iterator internal
     * state to reference the first boundary position
     *
     * @param text new text
     */
    public void setText(CharacterIterator text) {
        // Boundaries are absolute indices in the source iterator, so this offset is added to every
        // rule.
        int offset = text.getBeginIndex();
        this.text = new char[text.getEndIndex() - offset];

        // create positions array
        int[] rules = new int[this.text.length + 1];
        int rulesIdx = 0;

        // first position is text start
        rules[rulesIdx++] = offset;

        int textIdx = 0;
        boolean wasSpace = false;
        char c = text.first();
        while (c != CharacterIterator.DONE) {
            // append character source
            this.text[textIdx] = c;
            // create the offset
            boolean isSpace = Character.isWhitespace(c);
            // A break is allowed only where a word starts after whitespace, so words are never
            // split.
            if (wasSpace && !isSpace) {
                rules[rulesIdx++] = textIdx + offset;
            }
            wasSpace = isSpace;
            c = text.next();
            textIdx++;
        }
        // For empty text the only boundary is the start offset.
        if (this.text.length > 0) {
            // last position is text end
            rules[rulesIdx++] = this.text.length + offset;
        }

        // only include the actual rules in the rules array
        this.boundaries = new int[rulesIdx];
        System.arraycopy(rules, 0, boundaries, 0, rulesIdx);
    }

    /**
     * Return a clone of the current text
     *
     */
    public CharacterIterator getText() {
        return new StringCharacterIterator(new String(this.text));
    }

    /**
     * Resets current position to start and return it as boundaries
     *
     */
    public int first() {
        position = 0;
        return boundaries[0];
    }

    /**
     * Seek array to last position and return it as boundaries
     *
     */
    public int last() {
        position = boundaries.length - 1;
        return boundaries[position];
    }

    /**
     * Return the boundary at position
     *
     */
    public int current() {
        return boundaries[position];
    }

    /**
     * Move position to next boundary loc and return it
     *
     */
    public int next() {
        if (position == boundaries.length - 1) {
            // DONE is returned without moving the position.
            return DONE;
        }
        return boundaries[++position];
    }

    /**
     * Move position to previous boundary loc and return it
     *
     */
    public int previous() {
        if (position == 0) {
            return DONE;
        }
        return boundaries[--position];
    }

    /**
     * Move position to select boundary loc and return it
     *
     */
    public int next(int count) {
        return seekBoundary(position + count);
    }

    /**
     * Return the following position index for offset
     *
     */
    public int following(int offset) {
        return findBoundary(offset, +1);
    }

    /**
     * Return the preceding position index for offset
     *
     */
    public int preceding(int offset) {
        return findBoundary(offset, -1);
    }

    /**
     * Move position of the BreakIterator to the new pos and return new
     * index in boundaries array
     *
     */
    private int seekBoundary(int pos) {
        if (pos < 0 || pos >= boundaries.length) {
            return DONE;
        }
        position = pos;
        return boundaries[position];
    }

    /**
     * Utility function used by both following() and preceding() index
     * functions.
     *
     */
    private int findBoundary(int offset, int dir) {
        // A miss gives -(insertion point) - 1; the skew turns it into the boundary before or after
        // offset. For example, with offset 5 between boundaries 0 and 7, idx is -2, and following
        // gives index 1.
        int idx = Arrays.binarySearch(boundaries, offset);
        int skew = 0;
        if (idx < 0) {
            // not an exact match
            skew = (dir < 0) ? -1 : -2;
        }
        return seekBoundary(Math.abs(idx) + dir + skew);
    }
}
