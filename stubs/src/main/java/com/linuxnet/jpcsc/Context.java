// Stand-in for jpcsc (see PCSC): a PC/SC context, over javax.smartcardio's default terminals.
package com.linuxnet.jpcsc;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class Context {

    private CardTerminals terminals;

    public void EstablishContext(int scope, String reserved1, String reserved2) {
        terminals = TerminalFactory.getDefault().terminals();
    }

    public void ReleaseContext() {
        terminals = null;
    }

    private CardTerminals terminals() {
        if (terminals == null) {
            throw new PCSCException("no context established", null);
        }
        return terminals;
    }

    public String[] ListReaders() {
        try {
            List<CardTerminal> list = terminals().list();
            String[] names = new String[list.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = list.get(i).getName();
            }
            return names;
        } catch (CardException e) {
            throw new PCSCException("SCardListReaders", e);
        }
    }

    /** Fills in each state's event state (and ATR); the timeout is not waited for. */
    public boolean GetStatusChange(int timeout, State[] states) {
        boolean changed = false;
        for (State state : states) {
            int event = PCSC.STATE_EMPTY;
            try {
                CardTerminal terminal = terminals().getTerminal(state.szReader);
                if (terminal != null && terminal.isCardPresent()) {
                    event = PCSC.STATE_PRESENT;
                }
            } catch (CardException e) {
                throw new PCSCException("SCardGetStatusChange", e);
            }
            changed |= event != state.dwCurrentState;
            state.dwEventState = event;
        }
        return changed;
    }

    public Card Connect(String reader, int shareMode, int protocol) {
        CardTerminal terminal = terminals().getTerminal(reader);
        if (terminal == null) {
            throw new PCSCException("unknown reader: " + reader, null);
        }
        try {
            return new Card(terminal.connect("*"), reader);
        } catch (CardException e) {
            throw new PCSCException("SCardConnect", e);
        }
    }
}
