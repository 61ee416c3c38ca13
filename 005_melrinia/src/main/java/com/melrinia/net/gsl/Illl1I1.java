/*
 * Runs the client side of the key agreement as four steps, using the inherited protocolVersion
 * field as a state counter. Sending the time moves it from 1 to 2, receiving the 32-byte session
 * ID from 2 to 3, and sending the key exchange from 3 to 4. The session ID and three random
 * 32-byte values are packed into keyMaterial, encrypted with the context's public key and sent.
 * The final 8-byte reply must carry two 4-byte MACs over the halves of keyMaterial, keyed with the
 * master secret. GslSocket then reads clientRandom, serverRandom and masterSecret to key its
 * streams.
 */
package com.melrinia.net.gsl;

import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.ui.ParamCodec;

import java.io.EOFException;
import java.io.IOException;

// Client side handshake; instantiated by name from GslSocket
class Illl1I1 extends AbstractHandshake
{
    private byte[] keyMaterial;
    
    public Illl1I1()
    {
    }
    
    /**
     * The call order is fixed: each step checks protocolVersion and throws GSLException if it is
     * not the state the previous step left, so doHandshake must start with protocolVersion at 1.
     */
    @Override
    protected void doHandshake() throws IOException
    {
        // Phase 1: send CLIENT_HELLO with current time
        sendHandshakeMessage();
        // Phase 2: receive SERVER_HELLO with ID
        receiveHandshakeMessage();
        // Phase 3: send CLIENT_KEY_EXCHANGE
        sendHandshakeMessage();
        // Phase 4: receive FINISH
        receiveHandshakeMessage();
    }
    
    private void sendHandshakeMessage() throws IOException
    {
        switch (protocolVersion)
        {
            case 1:
                // Phase 1: send CLIENT_HELLO with my time
                long clientTime = System.currentTimeMillis();
                // The time in milliseconds is written big-endian, most significant byte first; for
                // example 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
                byte[] currentTime = new byte[8];
                currentTime[0] = (byte)(clientTime >> 56);
                currentTime[1] = (byte)(clientTime >> 48);
                currentTime[2] = (byte)(clientTime >> 40);
                currentTime[3] = (byte)(clientTime >> 32);
                currentTime[4] = (byte)(clientTime >> 24);
                currentTime[5] = (byte)(clientTime >> 16);
                currentTime[6] = (byte)(clientTime >> 8);
                currentTime[7] = (byte)clientTime;
                output.write(currentTime);
                output.flush();
                
                protocolVersion = 2;
                break;
                
            case 3:
                // Phase 3: send CLIENT_KEY_EXCHANGE with the session ID and
                // fresh random values, encrypted with the context key
                SecureRandomBase random = session.getRandom();
                // All three values are drawn here from the context's generator. GslSocket later
                // uses serverRandom as the input cipher key, clientRandom as the output cipher key
                // and masterSecret as the MAC key of both streams.
                clientRandom = new byte[32]; random.nextBytes(clientRandom);
                serverRandom = new byte[32]; random.nextBytes(serverRandom);
                masterSecret = new byte[32]; random.nextBytes(masterSecret);

                // The 128 bytes are laid out as 0-31 session ID from SERVER_HELLO, 32-63
                // clientRandom, 64-95 serverRandom and 96-127 masterSecret. The array is kept in a
                // field because the FINISH check hashes its two halves.
                keyMaterial = new byte[128];
                System.arraycopy( buffer,       0, keyMaterial,  0, 32);
                System.arraycopy(clientRandom,  0, keyMaterial, 32, 32);
                System.arraycopy(serverRandom,  0, keyMaterial, 64, 32);
                System.arraycopy(masterSecret,  0, keyMaterial, 96, 32);

                // Only the encrypted key material is written; no length prefix is added here, so
                // its size is whatever encrypt returns.
                output.write(session.getKey().encrypt(keyMaterial));
                output.flush();

                protocolVersion = 4;
                break;

            default:
                throw new GSLException("Invalid handshake state: " 
                                       + protocolVersion);
        }
    }
    
    private void receiveHandshakeMessage() throws IOException
    {
        switch (protocolVersion)
        {
            case 2:
                // Phase 2: receive SERVER_HELLO with session ID
                buffer = new byte[32];
                int offs = 0;
                int count = 0;
                try
                {   
                    do
                    {
                    	// read may return fewer bytes than asked, so offs advances until 32 bytes
                    	// have arrived; -1 means the peer closed after offs bytes.
                    	count = input.read(buffer, offs, 32 - offs);
                    	if(count < 0)
                    	{
                    		throw new GSLException("Receive session ID. Expected 32 bytes but received " + offs);
                    	}
                    	offs += count;
                    }
                    while(offs < 32);
                }
                catch (IOException e )
                {
                    // Any IOException from reading is reported as an EOFException, with the
                    // cause's text in its message.
                    throw new EOFException("SERVER_HELLO: GSL host closed connection. Root cause: " + e);
                }
                protocolVersion = 3;
                break;
                
            case 4:
                byte serverData[] = new byte[8];
                // Phase 4: receive FINISH
                offs = 0;
                count = 0;
                try
                {
                    do
                    {
                    	count = input.read(serverData, offs, 8 - offs);
                    	if(count < 0)
                    	{
                    		throw new GSLException("Receive handshake result. Expected 8 bytes but received " + offs);
                    	}
                    	offs += count;
                    }
                    while(offs < 8);
                }
                catch (IOException e )
                {
                    throw new EOFException("FINISH: GSL host closed connection. Root cause: " + e);
                }

                // The MAC engine is keyed with masterSecret; reply bytes 0-3 must equal the first
                // 4 bytes of the MAC over keyMaterial 0-63, the session ID and clientRandom.
                CryptoEngine ce = CryptoFactory.getFaultlessInstance().getMacEngine();
                ce.init(masterSecret);
                ce.update(keyMaterial, 0, 64);
                byte[] mac = ce.doFinal();

                boolean successful;

                successful = ParamCodec.regionMatches(mac, 0, serverData, 0, 4);
                // On a mismatch the connection is closed before throwing, so the socket is already
                // closed when the exception reaches the caller.
                if (!successful)
                {
                    // MAC mismatch: close the connection
                    connection.close();
                    throw new GSLException("FINISH: Bad MAC1 received");
                }
                // Reply bytes 4-7 are compared with the first 4 bytes of a second MAC over
                // keyMaterial 64-127, serverRandom and masterSecret, computed on the same engine
                // without calling init again.
                ce.update(keyMaterial, 64, 64);
                mac = ce.doFinal();
                
                successful = ParamCodec.regionMatches(mac, 0, serverData, 4, 4);
                if(!successful)
                {
                    // MAC mismatch: close the connection
                    connection.close();
                    throw new GSLException("FINISH: Bad MAC2 received");
                }
                break;
            
            default:
                throw new GSLException("Invalid handshake state: " 
                                       + protocolVersion);
        }
    }
}
