/*
 * Runs the client side of a four-step GSL handshake over the streams inherited from Handshaker,
 * advancing the shared state field from 1 to 4. The client sends its clock as eight bytes, reads a
 * 32-byte session ID, and then sends the session ID plus three fresh 32-byte keys, encrypted with
 * the context's RSA public key. Last, it reads an 8-byte reply holding two 4-byte MAC prefixes.
 * doHandshake must alternate send and receive in exactly this order, because any unexpected state
 * throws GSLException.
 */
package com.melrinia.net.gsl;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.util.Utils;

import java.io.EOFException;
import java.io.IOException;

/**
* Class implements client handshaking algorithm.
*/
class ClientHandshaker extends Handshaker
{
	/**
	* Variable used to store generated keys.
	*/
	private byte[] keys;
	
	/**
	* Constructor. Creates client handshaker object.
	*/
	public ClientHandshaker()
	{
	}
	
	/**
	* Method performs handshaking algorithm. This version of implementation
	* implements client side algorithm.
	*/
	protected void doHandshake() throws IOException
	{
		// 1
		sendMessages();
		
		// 2
		receiveMessages();		
		
		// 3
		sendMessages();
		
		// 4
		receiveMessages();
	}
	
	/**
	* Method sends messages specific to current stage of the handshaking
	* algorithm.
	*/
	private void sendMessages() throws IOException
	{
		switch(state)
		{
			case 1:
				long t=System.currentTimeMillis();
				byte[] b=new byte[8];
				// Splits the millisecond clock into eight bytes, most significant first; for
				// example, t=0x0102030405060708 gives b[0]=1 through b[7]=8.
				b[0]=(byte)(t>>56);
				b[1]=(byte)(t>>48);
				b[2]=(byte)(t>>40);
				b[3]=(byte)(t>>32);
				b[4]=(byte)(t>>24);
				b[5]=(byte)(t>>16);
				b[6]=(byte)(t>>8);
				b[7]=(byte)t;
				
				// transmit the time to server
				os.write(b);
				os.flush();
				
				state=2;
				return;
				
			case 3:
				SecureRandomBase rnd = context.getRandomGenerator();
				
				encKey=new byte[32];
				rnd.nextBytes(encKey);
				
				decKey=new byte[32];
				rnd.nextBytes(decKey);
				
				hashKey=new byte[32];
				rnd.nextBytes(hashKey);
				
				keys=new byte[32*4];				
				
				// Lays out sessionID at offset 0, encKey at 32, decKey at 64 and hashKey at 96,
				// and the MAC checks in state 4 rely on these offsets.
				System.arraycopy(sessionID,0,keys,0,32);
				System.arraycopy(encKey,0,keys,32,32);
				System.arraycopy(decKey,0,keys,64,32);
				System.arraycopy(hashKey,0,keys,96,32);
				
				os.write(context.getPublicKey().encrypt(keys));
				os.flush();
				
				state=4;
				return;
			
			default:
				throw new GSLException(
					"Invalid handshake state: "+state);
		}
	}
	
	/**
	* Method receives messages sent by server and performs specific action
	* corresponding to current handshake stage.
	*/
	private void receiveMessages() throws IOException
	{
		byte[] reply;
		int len;
		
		switch(state)
		{
			case 2:
				sessionID=new byte[32];
				len=0;
				try
				{
					// A read may return fewer bytes than requested, so the loop repeats until all
					// 32 arrive. GSLException is itself an IOException, so an early end of stream
					// is rethrown by the catch below as EOFException.
					while(len<32)
					{
						int n=is.read(sessionID,len,32-len);
						if(n<0)
						{
							throw new GSLException(
								"Receive session ID. Expected 32 bytes "+
								"but received "+len);
						}
						
						len+=n;
					}
				}
				catch(IOException e)
				{
					throw new EOFException("SERVER_HELLO: GSL host closed connection. "+
					  "Root cause: "+e);
				}
					
				state=3; // send keys
				return;
				
			case 4:
				reply=new byte[8];
				try
				{
					len=0;
					while(len<reply.length)
					{
						int n=is.read(reply,len,reply.length-len);
						if(n<0)
						{
							throw new GSLException(
								"Receive handshake result. Expected "+
								reply.length+" bytes but received "+len);
						}
						
						len+=n;
					}
				}
				catch(IOException e)
				{
					// host closed socket
					throw new EOFException("FINISH: GSL host closed connection. "+
					  "Root cause: "+e);
				}
				// check MAC
				CryptoEngine mac=CryptoFactory.getFaultlessInstance().getMacEngine();
				mac.init(hashKey);

				// The first MAC covers session ID and encKey (keys bytes 0 to 63), and the second
				// covers decKey and hashKey (bytes 64 to 127). Only the first 4 bytes of each MAC
				// are compared with the reply, at reply offsets 0 and 4.
				mac.update(keys,0,64);
				byte[] mac1=mac.doFinal();
				if(!Utils.equalsBlock(mac1,0,reply,0,4))
				{
					socket.close();
					throw new GSLException("FINISH: Bad MAC1 received");
				}
				
				mac.update(keys,64,64);
				byte[] mac2=mac.doFinal();
				if(!Utils.equalsBlock(mac2,0,reply,4,4))
				{
					socket.close();
					throw new GSLException("FINISH: Bad MAC2 received");
				}
				
				// handshake successful
				return;
			
			default:
				throw new GSLException("Invalid handshake state: "+state);
		}
	}
}
