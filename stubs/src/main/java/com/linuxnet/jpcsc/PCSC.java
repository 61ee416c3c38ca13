// Stand-in for the jpcsc PC/SC binding (com.linuxnet.jpcsc), which no Maven registry serves.
// This stand-in reaches the readers through javax.smartcardio (the JDK's PC/SC access), so a card
// stand-in registered there answers it. PCSC holds the constants the callers pass.
package com.linuxnet.jpcsc;

public final class PCSC {

    public static final int SCOPE_SYSTEM = 2;
    public static final int SHARE_SHARED = 2;
    public static final int PROTOCOL_ANY = 3;
    public static final int LEAVE_CARD = 0;
    public static final int STATE_UNAWARE = 0x0000;
    public static final int STATE_EMPTY = 0x0010;
    public static final int STATE_PRESENT = 0x0020;

    private PCSC() {
    }
}
