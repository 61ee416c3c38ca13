/*
 * A trust-screen device toolkit built on CryptoModuleC. sign logs in with the cached PIN, selects
 * the key with its cached password, sends a setup command, streams the data in chunked APDUs and
 * returns the data of the last reply. The finally block logs out whether signing succeeded or a
 * transmit threw.
 */
package com.melrinia.security.scard;

public class TrustScreen extends CryptoModuleC
{

 TrustScreen(CardChannel2 cc)
 {
  super(cc);
 }

 public byte[] sign(int keyNumber, byte[] data)
 {
  try {
   login(getCachedPin());
   // Cached passwords are indexed from zero while key numbers start at one, so keyNumber 1 uses
   // entry 0.
   setKey(keyNumber,getCachedPassword(keyNumber-1));
   ApduResponse resp=cardChannel.transmit(
     new ApduCommand(0,0x22,(byte)0xc1,(byte)0xaa,new byte[]{
       (byte)0x80,0x01,0x11,(byte)0x8b,0x01,0x02}));
   // Example: 600 bytes go out as chunks of 255 and 255 with the continuation P1, then 90 with the
   // final P1. The signature is read from the reply to that last chunk.
   int offset=0;
   int len;
   int apdu_lc=255;
   int apdu_p1;
   // data is sent in chunks of at most 255 bytes; P1 marks whether more chunks follow
   while(offset<data.length)
   {
    len=data.length-offset;
    if(len>apdu_lc)
    {
     apdu_p1=(byte)0xa0;
     len=apdu_lc;
    }
    else
     apdu_p1=(byte)0x80;
    resp=cardChannel.transmit(
      new ApduCommand(0,0x2a,(byte)0x9e,apdu_p1,data,offset,len)
    );
    offset+=len;
   }
   if(resp==null)
    throw new SmartCardException("0000");
   byte[] sign=resp.getData();
   
   cardChannel.transmit(new ApduCommand(0,0x22,0xf3,0));
   
   return sign;
  } finally {
   logout();
  }
 }
 
 public boolean isTrustScreen()
 {
  return true;
 }
 
 /**
  * Any exception thrown by the transmit is caught and reported as false.
  */
 public boolean setTrustSignDeviceFontSize(byte fontSize) 
 {
  try
  {
   cardChannel.transmit(
     new ApduCommand((byte)0xBF,(byte)0xBF,0,fontSize));
   return true;
  }
  catch(Exception e)
  {
   return false;
  }
 }
}
