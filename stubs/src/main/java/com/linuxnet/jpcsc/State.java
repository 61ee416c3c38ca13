// Stand-in for jpcsc (see PCSC): the state of one reader, as GetStatusChange fills it in.
package com.linuxnet.jpcsc;

public class State {

    public String szReader;
    public int dwCurrentState;
    public int dwEventState;
    public byte[] rgbAtr;

    public State(String reader, int currentState) {
        this.szReader = reader;
        this.dwCurrentState = currentState;
    }
}
