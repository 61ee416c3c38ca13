package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.Gost28147Mac;
import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CryptoFactory;

import com.melrinia.security.token.DeviceException;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/** 
 * <i>Internal component class</i> that implements the APDU commands sent to the
 * smart card token. <p>
 *
 * Commands are sent either in plain form or, once a secure channel has been
 * established, encrypted and followed by a 4-byte MAC (INS = 0xF4). Every
 * transmission is done under exclusive access to the card.
 */
public final  class SmartCardCommands  {

    private static SmartCardCommands instance =
    						new SmartCardCommands();
    
    // ------------------------------------------------------------------
    /** Private constructor
     */
    private SmartCardCommands() {
    }

    // ------------------------------------------------------------------
    /** Returns the class instance which implements the interface
     * to the smart card device.
     *
     */
    protected static SmartCardCommands getInstance() {
        return instance;
    }


    
    // ------------------------------------------------------------------
    /** Closes this session: disables secure messaging if it is active
     * and closes the logical channel.
     */
    protected synchronized final void closeSession(IntegraChannelContext chnl ) {
        // calling smart card
        long startTime = System.currentTimeMillis();

        if(chnl.isSecured()) {
        	// 1. remove the security
        	chnl.disableSecureMessaging();
        }

        chnl.closeLogicalChannel();

    }

    
    // ------------------------------------------------------------------
    /**
     * Controls access to smart card in order to support exclusive access.
     *
     */

    private static volatile HashSet activeChannels = new HashSet();
    
    /**
     * Retries beginExclusive up to 50 times, 20 ms apart, so a card held by another channel is
     * waited on for about one second before DeviceException 210 is thrown. Returns false only when
     * this channel is already recorded as exclusive, so callers must end exclusive access only
     * when they got true; nested calls then leave it to the outermost caller.
     */
    private static synchronized boolean beginExclusive2(CardChannel channel) {
    	
		int numRetries = 50;
	    	while( numRetries > 0 ) {
		    	try {
		    		channel.getCard().beginExclusive();
		    		activeChannels.add(channel);
		    		return true;
		    	} catch( CardException ce ) {
		    		// A CardException for a channel already in activeChannels means this code
		    		// already holds the card, so the caller must not begin or end exclusive access
		    		// again.
		    		if( activeChannels.contains(channel)) {
		    			// channel is already in exclusive access
		    			channel.getChannelNumber();
		    			// don't begin exclusive
		    			return false;
		    		}
		    		// we have to wait
		        	try {
			        	SmartCardCommands.class.wait(20); // wait 20 ms to try again
			        	channel.getChannelNumber();
		         	}  
		        	catch(InterruptedException ie) {
		        	}
		    	} catch(Throwable exc) {
		    		// Any other failure stops retrying at once and falls through to
		    		// DeviceException 210.
		    		break;
		    	}
		        numRetries--;
	    	}

    	throw new DeviceException(210);
    }

    
    /**
     * A failing endExclusive is ignored, and the channel is removed from activeChannels whether or
     * not the card released it.
     */
    private static synchronized void endExclusive2(CardChannel	channel) {
    	try {
            channel.getCard().endExclusive();
    	} catch(CardException exc) {
    	}	
    	activeChannels.remove(channel);
    }
    
    
    // ------------------------------------------------------------------
    /**
     * Concatenates the 2-dim byte array to one long row.
     *
     */
    private static byte[] concatenate(byte[][] bytesToConcat) {

        int     totByteLength=0;
        int     offset=0;
        byte[]  retData;

        for(int i=0; i<bytesToConcat.length; i++) {
            totByteLength += bytesToConcat[i].length;
        }

        retData = new byte[totByteLength];

        for(int i=0; i<bytesToConcat.length; i++) {
            System.arraycopy(bytesToConcat[i], 0, retData, offset, bytesToConcat[i].length);
            offset += bytesToConcat[i].length;
        }

        return retData;
    }

    
    // ------------------------------------------------------------------
    /**
     * Sends <b>INS = 0xF5, P1 = 0x00, P2 = 0x02</b> (non-secure) under exclusive
     * access and returns the response data.
     *
     * @param errorMessage   text attached to the exception on an unexpected status word
     */
    private synchronized byte[] transmitChecked(CardChannel channel, int objectId, String errorMessage) {
        // The objectId argument is not used; the command bytes are fixed whatever value is passed.
        boolean exclusive = beginExclusive2(channel);
        try {
            ResponseAPDU response = channel.transmit(new CommandAPDU(0x00, 0xF5, 0x00, 0x02, 1));
            int SW = response.getSW();
            // 0x6200 is accepted as success here as everywhere else in this class.
            if (SW != 0x9000 && SW != 0x6200) {
                throw new IntegraException2(SW, errorMessage);
            }
            return response.getData();
        } catch(CardException  cardExc) {
            throw new IntegraException2();
        } finally {
            if( exclusive ) {
                endExclusive2(channel);
            }
        }
    }

    
    // ------------------------------------------------------------------
    /**
     * Reads the product name (non-secure).<br>
     * <b>INS = 0xF5</b> <br>
     *
     */
    protected synchronized final String getProductName(CardChannel channel) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();
    	
    	byte[] retData = transmitChecked(channel, 2, "error product name");
    	
        // Decodes with the platform default charset, so non-ASCII names may read differently
        // between platforms.
        return new String(retData);
	
    }

    // ---------------------------------------------------------------------
    /**
     * Calls 'Get Data Object' (secure)
     * <b>INS = 0xCA</b>.<br>
     *
     */
    protected synchronized final byte[] getDataObject(IntegraChannelContext	chnl,
                                                      byte doId)
    {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();

        byte[] retData = transmitSecure(chnl, new CommandAPDU(
                                                              0x00, 0xCA, 0x02, doId, 1));

        return retData;
    }


    // ---------------------------------------------------------------------
    /** Returns the status of the first key of the key buffer.
     *
     * @return               0 if the channel state is not 0 or no key is set,
     *                       1 if the key has retries left, 2 if it has none.
     */
    protected synchronized final int getPinStatus(IntegraChannelContext chnl)
    {

    	int retStatus = 0; //0-dead, 1-ok, 2-blocked
    	byte[] keyRefs;

    	// calling smart card
    	long methodStartTime = System.currentTimeMillis();


    	keyRefs = chnl.getKeyBuffer();
    	// A channel state other than 0 reports 0 before any card command is sent.
    	if(chnl.getChannelState() != 0){
    		return 0; //0-dead
    	}

    	if (keyRefs != null)  {
    		// Only the first key of the buffer is checked; a retry count of 0 gives status 2.
    		int retriesLeft = verifyPin(chnl, keyRefs[0]);
    		if(retriesLeft > 0) {
    			retStatus = 1;
    		}
    		else {
    			retStatus = 2; //blocked
    		}
    	}
    	return retStatus;
    }

    // ------------------------------------------------------------------
    /** Returns the number of retries left for the given PIN as reported by
     * status word 0x63Cx, or 15 if the verify command succeeded.
     *
     */
    private synchronized int verifyPin(IntegraChannelContext  chnl,
                                       byte                   pinId )
    {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();

    	try {
            // calling smart card
            transmitSecure(chnl, new CommandAPDU(0x00, 0x20, 0x00, pinId));
    	}

    	catch (IntegraException2 intExc) {
            int errCode = intExc.getDeviceCode();
            // Status 0x63Cx carries the retries left in its low nibble, e.g. 0x63C3 gives 3.
            if (((errCode & 0xFFF0) == 0x63C0)) {
            	return (errCode &  0x000F);
            }
            throw new IntegraException2(errCode,chnl.getAtrInfo());
        }
        // 15 is the largest value the nibble can hold, so a successful verify ranks above any
        // counted retry.
        return 15;  // dont know the number of retries remaining
    }

    // ---------------------------------------------------------------------
    /**
     * Sends the given data for the given reference (secured)
     * <b>INS = 0x24, P1 = 0x01</b>.<br>
     *
     */
    protected synchronized final void putData(IntegraChannelContext	chnl,
                                   			  byte            		doId,	
				                              byte[]          		data )
    {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();

    	transmitSecure(chnl, new CommandAPDU(0x00, 0x24, 0x01, doId, data));

    }

    // ---------------------------------------------------------------------
    /**
     * Calls 'Get Challenge' and returns 32 bytes
     * <b>INS = 0x84</b>.
     */
    private synchronized byte[] getChallenge(IntegraChannelContext  chnl,
                                             int                     secSize)
    {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();
    	
    	return transmitSecure(chnl, new CommandAPDU(0x00, 0x84, 0x00, 0x00, 32));
    }

    
    // ---------------------------------------------------------------------
    /**
     * For every retry left on the given key, requests a challenge and sends
     * an all-zero authentication attempt (<b>INS = 0xF3</b>) for it.
     * Card errors of the attempts are ignored.
     */
    private synchronized void resetRetryCounter(IntegraChannelContext  chnl,
                                				byte                    pinID  )
    {
        int retries = verifyPin(chnl, pinID);

        // Each pass consumes one challenge and sends a 36-byte all-zero authentication; failures
        // are swallowed so the loop always runs once per retry reported.
        for(int i=0; i<retries; i++) {
        	getChallenge(chnl, 32);
        	byte[] pinToSet = new byte[36];
        	boolean exclusive = beginExclusive2(chnl.getChannel());
        	try {
        		chnl.getChannel().transmit(new CommandAPDU(0x00, 0xF3, 0x00, pinID, pinToSet));
        	} catch (CardException e) {
        		// the attempt's outcome is not needed
        	} finally {
        		if( exclusive ) {
        			endExclusive2(chnl.getChannel());
        		}
        	}
        }
    }

    // ------------------------------------------------------------------
    /** Establishes secure messaging on the channel.
     * 
     * @param chnl            - channel to secure.
     * @param authType        - key reference used for the authentication command.
     * @param session         - the authentication secret the session keys are derived from.
     * @param saveSecureChnl  - not used.
     *
     */
    private synchronized void establishSecureChannel(IntegraChannelContext      chnl,
                                        byte                        authType,
                    	                byte[]                session,
                                        boolean                     saveSecureChnl
                                        ) {
        boolean		exclusive = beginExclusive2(chnl.getChannel());
        try {
        	byte[] challenge; 
    		
    		// the PIN must still have retries, otherwise the key's retries are used up
			int retries = verifyPin( chnl, chnl.getPinBuffer()[0]);
			if(retries==0){
				resetRetryCounter(chnl, chnl.getKeyBuffer()[0]);
				throw new DeviceException(209);
			}
			challenge = getChallenge(chnl, 32);
			
            // 2. generate 40 random bytes
            byte[] randomValue = new byte[40];
            // 40 random bytes seed the generator, which then yields the 32-byte host challenge sent to
            // the card.
            new SecureRandom().nextBytes(randomValue);

            // 3. initialize PRNG and generate the 32-byte host challenge with it
            SeededRandomGenerator  prng = new SeededRandomGenerator(randomValue);
            byte[] hostChallenge = new byte[32];
            prng.nextBytes(hostChallenge);
            
            byte[] padI = new byte[32];
            Arrays.fill(padI, (byte)0x36);

            byte[]  padO = new byte[32];
            Arrays.fill(padO, (byte)0x5C);

            //---------------------------
            // 4. Calculate the SKuipad
            //
            HashEngine hashProc = new HashEngine(SBox.sBox1);
            // Both session keys hash the same inputs and differ only in the trailing 32-byte pad,
            // 0x36 for the inner key and 0x5C for the outer.
            hashProc.init(new byte[32]);
            hashProc.update(session, 0, session.length);
            hashProc.update(challenge, 0, 32);
            hashProc.update(hostChallenge, 0, 32);
            hashProc.update(padI, 0, 32);
            byte[] skuipad = hashProc.doFinal();

            // 5. Calculate the SKuopad
            //
            hashProc.init(new byte[32]);
            hashProc.update(session, 0, session.length);  
            hashProc.update(challenge, 0, 32);  
            hashProc.update(hostChallenge, 0, 32);  
            hashProc.update(padO, 0, 32);  
            byte[] skuopad = hashProc.doFinal();

            // 6. MAC over card challenge and host challenge
            Gost28147Mac macCipher = new Gost28147Mac(SBox.sBox1);
            macCipher.init(new ContentEncryptionInfo(skuopad));
        
            macCipher.update(challenge, 0, 32);
            macCipher.update(hostChallenge, 0, 32);
            byte[] mac = macCipher.doFinal();
            
            // The authentication data is the 32-byte host challenge followed by the MAC, so its
            // length is 32 plus the MAC length.
            byte[] mutualAuthDataToDevice = new byte[32+mac.length];
            System.arraycopy(hostChallenge, 0, mutualAuthDataToDevice, 0, 32);
            System.arraycopy(mac, 0, mutualAuthDataToDevice, 32, mac.length);
           
            CommandAPDU deviceAuthenticationCmd = new CommandAPDU(0x00, 0xF3, 0x00, authType, mutualAuthDataToDevice);
            
            ResponseAPDU deviceAuthenticationRsp = chnl.getChannel().transmit(deviceAuthenticationCmd);
            
            int SW = deviceAuthenticationRsp.getSW();
            
            // On failure the PIN is checked first, then only 0x6988 and 0x6982 are treated as a
            // wrong secret; other status words are passed on unchanged.
            if (SW != 0x9000 && SW != 0x6200) {
    			retries = verifyPin( chnl, chnl.getPinBuffer()[0]);
    			if(retries==0){
    				resetRetryCounter(chnl, chnl.getKeyBuffer()[0]);
    				throw new DeviceException(209);
    			}
    			if (SW != 0x6988 && SW != 0x6982) {
    				throw new IntegraException2(SW,chnl.getAtrInfo());
    			}
    			// The key's remaining retries decide between DeviceException 208, with none left,
    			// and 202 carrying the count.
    			retries = verifyPin( chnl, chnl.getKeyBuffer()[0]);
    			if(retries==0){
    				throw new DeviceException(208);
    			}
    			throw new DeviceException(202, retries);
            } 
            
            byte[] chnlKeyBuffIV = new byte[8];
            
            // The IV is the first 8 bytes of the card challenge, so both sides derive it without
            // sending it.
            System.arraycopy(challenge, 0, chnlKeyBuffIV, 0, 8);
            
    		Cipher encDecCipher = CryptoFactory.getInstance().getCipherOFB18();
    		encDecCipher.init(Cipher.ENCRYPT, skuipad, chnlKeyBuffIV);

    		// A fresh MAC instance is used for secure messaging so no state from the
    		// authentication MAC carries over.
    		macCipher = new Gost28147Mac(SBox.sBox1);
            macCipher.init(new ContentEncryptionInfo(skuopad));	

            chnl.enableSecureMessaging(encDecCipher, macCipher);
            
        } catch(CardException  cardExc) {
            throw new IntegraException2();

        } finally {
        	if( exclusive ) {
        		endExclusive2(chnl.getChannel());	
        	}
        }
    }

    // ------------------------------------------------------------------
    /**
     * Authenticates with the single key of the key buffer and establishes
     * secure messaging.
     */
    protected synchronized final void   authenticate(IntegraChannelContext  chnl,
                                        	         byte[]                 authData) {
    	
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();
    	// Exactly one key must be in the key buffer; otherwise device error 1 is thrown.
    	if((chnl.getKeyBuffer() == null) || (chnl.getKeyBuffer().length != 1)){
    		throw new IntegraException2(1, chnl.getAtrInfo());
    	}
    	byte id = chnl.getKeyBuffer()[0];
    	establishSecureChannel(chnl, id, authData, true);

    }

    // ------------------------------------------------------------------
    /** Calls 'Logout' command.
     * <b>INS = 0xF2</b>
     */
    protected synchronized final void   logout(IntegraChannelContext  chnl) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();
    	transmitSecure(chnl, new CommandAPDU(0x00, 0xF2, 0x00, 0x00));
    }

    // ------------------------------------------------------------------
    /** Calls 'Lock' command.
     * <b>INS = 0xE4</b>
     */

    protected synchronized final void lock(IntegraChannelContext  chnl) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();
    	
    	transmitSecure(chnl, new CommandAPDU(0x00, 0xE4, 0x00, 0x00));
    }
    
    // ------------------------------------------------------------------
    /** Sends a security environment template.
     * <b>INS = 0x22, P1=0xC1</b>
     */

    private synchronized void storeKey(IntegraChannelContext chnl, int  keyTemplate, byte[] data){

    	transmitSecure(chnl, new CommandAPDU(0x00, 0x22, 0xC1, (byte)  keyTemplate, data)); 
    }

    // ------------------------------------------------------------------
    /**
     * Calls 'Set security environment' 
     * <b>INS = 0x22, P1=0xC1, P2 = 0xA6</b>
     */	

    protected synchronized final void setSecurityEnvironment(IntegraChannelContext chnl, int  userPinId){
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();
    	
        // The userPinId argument is not used; the template bytes are fixed.
        storeKey(chnl, 0xA6, new byte[] { (byte) 0x80, 0x01, 0x40
        });    
    }
    
    // ------------------------------------------------------------------
    /**
     * Calls 'Set crypto key' 
     * <b>INS = 0x22, P1=0xC1, P2 = 0xB6</b>
     */	
    protected synchronized final void setCryptoKey(IntegraChannelContext chnl,int  keyLength, byte[] secretKey){
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();

    	 // The key is wrapped as tag 0x84 with a one-byte length, so a key longer than 255 bytes
    	 // has its length truncated by the byte cast.
    	 storeKey(chnl, 0xB6, concatenate(new byte[][] {
                    { (byte) 0x80, 0x01, 0x40 },                        
                    concatenate(new byte[][] {
                            { (byte) 0x84, (byte) secretKey.length },    
                            secretKey}), 
                    { (byte) 0x89, 0x02, 0x00, 0x00 } }));                                              
    }
    
    // ------------------------------------------------------------------
    /**
     * Runs the cipher operation with the key installed via 'Set crypto key' 
     * <b>INS = 0x46</b>
     */	
    
    private synchronized byte[] processCipher(IntegraChannelContext chnl,int  operation, byte[] srcText){
    	return transmitSecure(chnl, 
    			new CommandAPDU(0x00, 0x46, (byte)operation, 0x00, srcText, 1));
    }
     
    // ------------------------------------------------------------------
    /**
     * Calls 'Encrypt' with proper crypto key id
     */	
    
    protected synchronized final byte[] encrypt(IntegraChannelContext chnl,byte[] srcText){
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();
    	// P1 selects the operation: 1 for encrypt, 4 for decrypt.
    	return processCipher(chnl, 1, srcText);
    }
    
    // ------------------------------------------------------------------
    /**
     * Calls 'Decrypt' with proper crypto key id
     */	
    protected synchronized final byte[] decrypt(IntegraChannelContext chnl, byte[] srcText){
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();
    	return processCipher(chnl, 4, srcText);	
    }
        

    // ---------------------------------------------------------------------
    /**
     * Selects an applet by its AID (non-secure)
     * <b>INS = 0xA4</b>
     */	
    protected synchronized final byte[] selectApplet(CardChannel chnl, byte[] AID) {
    	
    	long methodStartTime = System.currentTimeMillis();
    	
		boolean		exclusive = beginExclusive2(chnl);
		try {
			ResponseAPDU selectApp = chnl.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x06, AID, 1));

			 switch (selectApp.getSW()) {
	            case 0x9000:
	            	return selectApp.getData();	            	
	            default:
	            	
	            	// On failure the product name is read first so it can go into the exception;
	            	// that extra command runs inside this exclusive section.
	            	throw new IntegraException2(selectApp.getSW(), getProductName(chnl));
	            }			
		}
		
		catch(CardException  cardExc) {
            throw new IntegraException2();
		} finally {
        	if( exclusive ) {
        		endExclusive2(chnl);	
        	}
        }

    }    
    
    // ---------------------------------------------------------------------
    /**
     * Calls 'Select file' (secured)
     * <b>INS = 0xA4</b>
     */	
    protected synchronized final byte[] selectFile(IntegraChannelContext chnl, byte[] FID) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();
    	
    	return transmitSecure(chnl, new CommandAPDU(0x00, 0xA4, 0x04, 0x06, FID, 1));
    }

    // ---------------------------------------------------------------------
    /**
     * Calls 'Select file' with P1 = 0x20 | tagValue
     * <b>INS = 0xA4</b>
     */	
    protected synchronized final byte[] selectByTag(IntegraChannelContext chnl, byte tagValue ) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();  

    	return transmitSecure(chnl, new CommandAPDU(0x00, 0xA4, 0x20 | tagValue, 0x04, 1));    	
    }

    // ---------------------------------------------------------------------
    /**
     * Calls 'Select master file'
     * <b>INS = 0xA4</b>
     */	
    protected synchronized final byte[] selectMasterFile(IntegraChannelContext chnl) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();    	
    	
    	return transmitSecure(chnl, new CommandAPDU(0x00, 0xA4, 0x03, 0x04, 1));   
    }

    // ---------------------------------------------------------------------
    /**
     * Calls 'Select by path'
     * <b>INS = 0xA4</b>
     */	
    protected synchronized final byte[] selectByPath(IntegraChannelContext chnl, byte[] path) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();  

    	
    	return transmitSecure(chnl, new CommandAPDU(0x00, 0xA4, 0x09, 0x04, path, 1));
    	        
    }

    // ---------------------------------------------------------------------
    /**
     * Calls 'Read record'
     * <b>INS = 0xB2</b>
     */	
    protected synchronized final byte[] readRecord(IntegraChannelContext chnl, int rec_no) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();

    	return transmitSecure(chnl, new CommandAPDU(0x00, 0xB2, (byte) rec_no, 0x04, 1));
    }

    // ---------------------------------------------------------------------
    /**
     * Sends the given data with
     * <b>INS = 0xE2</b>
     */	
    protected synchronized final void createFile(IntegraChannelContext chnl, byte[] data) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();

    	transmitSecure(chnl, new CommandAPDU(0x00, 0xE2, 0x00, 0x00, data));
    }
    
    // ---------------------------------------------------------------------
    /**
     * Calls 'Update record'
     * <b>INS = 0xDC</b>
     */	
    protected synchronized final void updateRecord(IntegraChannelContext chnl, int i, byte[] data) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();

    	transmitSecure(chnl, new CommandAPDU(0x00, 0xDC, (byte) i, 0x04, data));

    }

    
    // ---------------------------------------------------------------------
    /**
     * Calls 'Compute Digital Signature' (secured)
     * <b>INS = 0x2A</b>, P1P2 = 0x9E 0x90
     */	
    protected synchronized final byte[] computeSignature(IntegraChannelContext chnl, byte[] srcText) {
        // calling smart card
    	long methodStartTime = System.currentTimeMillis();

        return transmitSecure(chnl, new CommandAPDU(0x00, 0x2A, 0x9E, 0x90,srcText, 1));
    	
    }

    
    // ---------------------------------------------------------------------
    /**
     * Reads auxiliary data from the card
     * <b>INS = 0xF5, P1 = 0x01</b>
     */	
    private synchronized byte[] readAuxiliaryData(IntegraChannelContext  chnl,
    											  int errorCode)
    {
        return transmitSecure(chnl, new CommandAPDU(0x00, 0xF5, 0x01, 0x00, 1));
    }

    /**
     * Transmits the APDU; when secure messaging is active the command is
     * encrypted, wrapped with a MAC and sent with INS = 0xF4, and the response
     * is decrypted and its MAC verified.
     */	
    private byte[] transmitSecure(IntegraChannelContext  chnl,
            					  CommandAPDU            cmd)
    {
        ResponseAPDU apduResponse;
		// Exclusive access covers only the transmission; response checks below may send further
		// commands under their own exclusive access.
		boolean		exclusive = beginExclusive2(chnl.getChannel());
		try {
            if(chnl.isSecured()){
            	byte[] bstr = cmd.getBytes();

            	// 1. set logical channel
            	bstr[0] |= chnl.getChannel().getChannelNumber();

            	// 2. detect whether the command carries Le
            	int le_init_presence;
            	int le;

            	// A command carries Le when it is longer than the 4-byte header and is either
            	// exactly 5 bytes or not exactly header, Lc and data; e.g. header plus Lc 3 plus 3
            	// data bytes is 8 bytes with no Le, 9 bytes has one.
            	if( bstr.length != 4 &&
            			((bstr.length != 5 + (bstr[4]&0xFF)) || (bstr.length == 5)) ) {
            		// An Le byte of 0 is taken as 252.
            		le = (bstr[bstr.length-1] == 0) ? 252 : (bstr[bstr.length-1] & 0xFF);
            		le_init_presence = 1;
            	} 
            	else {
            		le = 0;
            		le_init_presence = 0;
            	}
            	
            	// The wrapped command adds a 4-byte MAC and, with Le, one more byte; anything over
            	// 255 bytes fails with 0x6988 before sending.
            	int servicedAPDUSize = bstr.length + 4 /* MAC */ + le_init_presence;

            	if( servicedAPDUSize > 0xFF ) {
            		throw new IntegraException2(0x6988,chnl.getAtrInfo()); 
            	} 

            	// 3. encrypt the command and append the first 4 bytes of its MAC
            	byte[] doData = new byte[bstr.length + 4];
            	// The command is encrypted and its MAC computed over the plaintext bytes; only the
            	// first 4 MAC bytes are appended.
            	chnl.getCipher().crypt(bstr, 0, doData, 0, bstr.length);
            	chnl.getMac().update(bstr, 0, bstr.length);
            	System.arraycopy(chnl.getMac().doFinal(), 0, doData, bstr.length, 4);

            	if( le_init_presence == 1 ) {
            		// Expected length grows by 4 for the response MAC; from 252 upward Le 1 is
            		// sent instead.
            		apduResponse = chnl.getChannel().transmit(new CommandAPDU(0x00, 0xF4, 0x00, 0x00, doData, (le < 252) ? (le+4) : 1)); 
            	} else {
            		// without Le
               		apduResponse = chnl.getChannel().transmit(new CommandAPDU(0x00, 0xF4, 0x00, 0x00, doData)); 
            	}

            }
            else {
                apduResponse = chnl.getChannel().transmit(cmd);
            }

        } catch(CardException  cardExc) {
             throw new IntegraException2();
        } finally {
        	if( exclusive ) {
        		endExclusive2(chnl.getChannel());	
        	}
        }

        int respSW = apduResponse.getSW();

        // Success is 0x9000, 0x6200 or any 0x91xx status.
        if (respSW != 0x9000 && respSW != 0x6200 && (respSW & 0xFF00) != 0x9100) {
        	if( respSW == 0x6400 ) {
        		// On 0x6400 the card is asked for auxiliary data, whose last byte is ORed into the
        		// status word's low byte.
        		byte[] dataRead = readAuxiliaryData(chnl, 0x100 );
        		if( dataRead.length != 0 ) {
        			// append SW from the dataRead
        			respSW |= dataRead[dataRead.length-1];
        		}
        	} else if( respSW == 0x6982 && cmd.getINS() != 0x20 ) {
        		// On 0x6982, status 2 maps to DeviceException 208; getPinStatus returns only 0, 1
        		// or 2, so the branch for 3 is never taken.
        		int retStatus = getPinStatus(chnl);
        		if(retStatus == 2){
        			throw new DeviceException(208);
        		}
        		if(retStatus == 3){
        			throw new DeviceException(209);
        		}
        	}
        	throw new IntegraException2(respSW,chnl.getAtrInfo());
        }

        byte[] dataBlock = apduResponse.getData();

        // Encrypted responses end with a 4-byte MAC, so a non-empty response of 4 bytes or fewer
        // is rejected.
        if(chnl.isSecured() && dataBlock.length > 0){
        	if (dataBlock.length <= 4) {
        		throw new IntegraException2(0x6988,chnl.getAtrInfo());
        	}
        	byte[] dataObject = new byte[dataBlock.length-4];
            byte[] receivedMAC = new byte[4];
        	
            // 0. decrypt
        	chnl.getCipher().crypt(dataBlock,0,dataObject,0, dataObject.length);
            
            // 1. the trailing 4 bytes are the received MAC
            System.arraycopy(dataBlock, dataObject.length, receivedMAC, 0, 4);
            // 2. update the MAC with the decrypted data and compare
            chnl.getMac().update(dataObject, 0, dataObject.length);
            // A MAC mismatch closes the session before throwing, so later commands do not use the
            // cipher state that no longer matches.
            if( !Arrays.equals(receivedMAC, chnl.getMac().doFinal())){
            	closeSession(chnl);
    			throw new IntegraException2(0x6988,chnl.getAtrInfo());
            }
            return dataObject;
        }

        int sw1 = apduResponse.getSW1();
        // With status 0x91xx the response is cut to SW2 bytes; otherwise all data is returned.
        int swLen = sw1 == 0x091 ? apduResponse.getSW2() : dataBlock.length;
        return Arrays.copyOf(dataBlock,swLen);
	}

}
