/*
 * A TokenKeystore variant that signs by streaming data in commands of at most 255 bytes, reports a
 * secure channel, and probes status with one command. signHash logs in with the cached session
 * PIN, prepares the slot key, sets up signing, sends the chunks and returns the last reply's data,
 * with clearPin in a finally block.
 */
package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

import java.io.IOException;

public class GostKeystoreCardUpdate extends TokenKeystore {

  private static final int maxApduData = 255;
  private static final byte updateP1 = (byte) 0x9e;
  private static final byte updateIns = (byte) 0x2a;

  GostKeystoreCardUpdate(SmartCardAppletBase channel) {
    super(channel);
  }

  @Override
  public byte[] signHash(int operand, byte[] data) throws SmartCardException {
    byte[] result = new byte[maxApduData];
    ResponseApdu resp = null;
    try {
      performLogin(getSessionPin());
      writeSlotPin(operand, getPin(operand - 1));

      byte[] mse_sign = new byte[] {(byte) 0x80, (byte) 0x01, (byte) 17, (byte) 0x8B, (byte) 0x01, (byte) 0x02};
      resp = channel.transmit(new CommandApdu(0, (byte) 0x22, (byte) 0xC1, (byte) 0xAA, mse_sign));
      int off = 0;
      // P2 0xA0 marks blocks that have more to follow, and 0x80 marks the last block, so 600 bytes
      // go out as 255, 255 and 90. Empty data sends no block and returns the data of the setup
      // reply.
      while (off < data.length) {
        int len;
        byte ctrl;
        if (data.length - off <= maxApduData) {
          len = data.length - off;
          ctrl = (byte) 0x80;
        } else {
          len = maxApduData;
          ctrl = (byte) 0xA0;
        }
        resp = channel.transmit(new CommandApdu(0x00, updateIns, updateP1, ctrl, data, off, len));
        off += len;
      }
      
      if (resp == null)
        throw new SmartCardException("0000");
      result = resp.getData();
      channel.transmit(new CommandApdu(0, (byte) 34, 243, (byte) 0x00));
      
    } finally {
      clearPin();
    }

    return result;
  }

  @Override
  public boolean usesSecureChannel() {
    return true;
  }

  @Override
  public boolean checkStatus(byte p2) throws IOException {
    try {
      channel.transmit(new CommandApdu((byte) 0xBF, (byte) 0xBF, (byte) 0x00, p2));
      return true;
    } catch (Exception ignores) {
    }
    return false;
  }

}
