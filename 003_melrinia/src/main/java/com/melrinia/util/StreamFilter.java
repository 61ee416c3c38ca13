/*
 * Abstract base for filters that work directly on a SecureSocket's raw streams. attach must run
 * before process so that input and output are set. process delegates to processBody, which
 * subclasses implement and which may fill the header, trailer, prefix and suffix arrays that the
 * getters expose. setOwner links the filter to its CryptoContext.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class StreamFilter
{
  public static final int MODE_1 = 1;
  public static final int MODE_2 = 2;
  public static final int MODE_3 = 3;
  public static final int MODE_4 = 4;

  protected static final byte[] EMPTY_BLOCK = { 0, 0, 0, 0, 0, 0, 0, 0 };

  protected SecureSocket channel;
  protected CryptoContext owner;

  protected InputStream input;
  protected OutputStream output;

  protected byte[] header;
  protected byte[] trailer;

  protected byte[] prefix;
  protected byte[] suffix;

  protected int pending = 1;

  protected StreamFilter()
  {
  }

  void attach(SecureSocket channel) throws IOException
  {
    this.channel = channel;

    input = this.channel.getRawInputStream();
    output = this.channel.getRawOutputStream();
  }

  void setOwner(CryptoContext owner)
  {
    this.owner = owner;
  }


  public void process() throws IOException
  {
    processBody();
  }

  protected abstract void processBody() throws IOException;

  public byte[] getTrailer()
  {
    return trailer;
  }

  public byte[] getPrefix()
  {
    return prefix;
  }

  public byte[] getSuffix()
  {
    return suffix;
  }
}
