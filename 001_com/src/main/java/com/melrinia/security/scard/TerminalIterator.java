/*
 * Iterates over the PC/SC readers that hold a card and yields one PcscCardReader per reader. The
 * reader list is fetched once, on the first hasNext call, and index then walks it, so cards
 * inserted later are not seen by this iterator.
 */
package com.melrinia.security.scard;

import java.util.List;
import java.util.NoSuchElementException;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

final class TerminalIterator extends CardFinder {

    static {
        //Choose how to load APDU response (split response in chunks or not)
        if (System.getProperty("sun.security.smartcardio.t0GetResponse") == null) {
            // Set only when absent, so a value already given, for example with -D, wins.
            System.setProperty("sun.security.smartcardio.t0GetResponse", Boolean.toString(false));
        }
        if (System.getProperty("sun.security.smartcardio.t1GetResponse") == null) {
            System.setProperty("sun.security.smartcardio.t1GetResponse", Boolean.toString(false));
        }
    }

    private List terminals;

    /**
     * -1 means the reader list has not been fetched yet.
     */
    private int index = -1;

    TerminalIterator() {
        super();
    }

    public final boolean hasNext() {
        if (index == -1) {
            try {
                index = 0;
                TerminalFactory factory = TerminalFactory.getDefault();
                terminals = factory.terminals().list(CardTerminals.State.CARD_INSERTION);
            } catch (CardException e) {
                throw new SmartCardException(e);
            }
        }

        if (terminals.size() > index)
            return true;

        return false;
    }

    public final CardSession next() {
        if (!hasNext())
            throw new NoSuchElementException();

        CardTerminal terminal = (CardTerminal) terminals.get(index);
        // The session only stores the terminal; no connection is made here.
        CardSession session = new PcscCardReader(terminal);
        index++;

        return session;
    }
}
