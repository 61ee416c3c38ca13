// Stand-in for jpcsc (see PCSC): one command APDU.
package com.linuxnet.jpcsc;

public class Apdu {

    final byte[] bytes;

    public Apdu(int cla, int ins, int p1, int p2, int lc, byte[] data, int offset, int le) {
        javax.smartcardio.CommandAPDU command = lc > 0
                ? (le > 0 ? new javax.smartcardio.CommandAPDU(cla, ins, p1, p2, data, offset, lc, le)
                        : new javax.smartcardio.CommandAPDU(cla, ins, p1, p2, data, offset, lc))
                : (le > 0 ? new javax.smartcardio.CommandAPDU(cla, ins, p1, p2, le)
                        : new javax.smartcardio.CommandAPDU(cla, ins, p1, p2));
        this.bytes = command.getBytes();
    }
}
