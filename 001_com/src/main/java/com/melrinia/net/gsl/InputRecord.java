package com.melrinia.net.gsl;

import com.melrinia.security.provider.GostCipher;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.FallbackCryptoFactory;
import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts gsl stream on the fly
 * inherits methods from ByteArrayInputStream
 *
 */
class InputRecord extends ByteArrayInputStream implements Record {

        /**
         * internal reference for actual insputstream
         *
         */
        protected InputStream is;

        /**
         * used for data crypt
         *
         */
        private GostCipher cipher;

        /**
         * used for data authentication
         *
         */
        private CryptoEngine mac;

        /**
         *  protected constructor without  reference to underlaying inputstream
         *
         */
        protected InputRecord() {
            // 32770 = 2 length bytes + 32764 maximum payload + 4 MAC bytes, one whole record.
            super(new byte[32770]);
            // reset the count so we can fill with data
        count = 0;
        // Set up for data auth and confidentiality
        FallbackCryptoFactory cf = CryptoFactory.getFaultlessInstance();
        // Each record object has its own cipher and MAC engines; nothing is shared with
        // OutputRecord.
        cipher = cf.getCipherOFB();
        mac = cf.getMacEngine();

        }

        /**
         * constructor with reference to underlaying inputstream
         * @param is underlaying inputstream which will feed with ciphered information
         */
        protected InputRecord(InputStream is) {
            this();
            this.is = is;
        }

    /**
     * set underlaying inputstream. to be accesed during decryption
     *
     * @param is underlaying inputstream
     */
        public void setInputStream(InputStream is) {
            this.is = is;
        }

        /**
         * check if there is data available for record reading
         *
         * @return true if the underlaying inputstream has bytes available
         * @exception java.io.IOException if an error occurs at the server.
         */
        public boolean isMessageAvailable() throws IOException {
            // Reports only that some bytes are buffered below, not that a whole record has
            // arrived.
            if(is.available()>0)
                return true;
            else
                return false;
        }

        /**
         * this method is used to set decrypting key
         *  in cipher engine
         *
         * @param decryptKey 32byte array wich contains decrypting key
         */
        public void setDecryptKey(byte[] decryptKey) {
            // Mode 1 here and 0 in OutputRecord, with the same sync value. init is called only
            // here, not per record.
            cipher.init(1,decryptKey,Handshaker.CIPHER_SYNC);
        }

        /**
         * this method is used to set mac key. mac is used to padd data and check
         *  data authenicity
         *
         * @param hashKey 32byte array wich contains mac key
         */
        public void setHashKey(byte[] hashKey) {
            mac.init(hashKey);
        }

        /**
         * method is used to read next record from underlaying inputstream
         * @throws java.io.IOException
         */
        void readMessage() throws IOException {

            int lengthBytesRead, lengthChunkRead;

            // read length of encrypted record, two bytes
            try {
                // A read may return just one of the two length bytes; the loop below gets the
                // rest.
                lengthBytesRead = is.read(buf,0,2);
            }   catch(IOException e) {
                throw new GSLException("Try to receive data length: " +
                        "GSL host closed connection.", e);
            }

            // are we finished yet?
            if(lengthBytesRead==-1) {
                    // End of stream before a record starts is not an error. The method returns
                    // without reading a record.
                    return;
            }

            // read rest length bytes from stream
            while(lengthBytesRead<2) {
                    lengthChunkRead = is.read(buf,lengthBytesRead,2-lengthBytesRead);
                if(lengthChunkRead<0) {
                throw new GSLException("Can't receive data length:" + lengthBytesRead);
                }
                lengthBytesRead += lengthChunkRead;
            }

            // Big-endian 16-bit length; for example 0x01 0x00 gives 256. The 32764 cap keeps
            // payload plus MAC inside buf: 2 + 32764 + 4 = 32770.
            count = buf[0] & 0xff;
            count = (count<<8) | (buf[1] & 0xff);

            // check len of msg
            if(count<0 || count > 32764){
                throw new GSLException("Error in message length.");
            }

            // read record data and 4 bytes of mac from stream
            int bytesRead = 0;
            int offset = 2;
            // Reads count + 4 bytes (payload and MAC) starting at offset 2, looping because read
            // may return fewer bytes.
            for (int remaining = count + 4; remaining != -1 && remaining > 0; remaining -= bytesRead) {
                bytesRead = is.read(buf, offset, remaining);
                if (bytesRead < 0) {
                    break;
                }
                offset += bytesRead;
            }

            // A record cut short closes the underlying stream before reporting end of stream.
            if (bytesRead < 0) { // avalanche
                //Close inputstream
                is.close();
                throw new EOFException("GSL host closed connection.");
            }

            // Decrypts in place before the MAC check. The MAC covers the length prefix and the
            // plaintext, matching OutputRecord, which computes it before encrypting.
            cipher.crypt(buf,2,buf,2,count);
            mac.update(buf,0,2+count);

            //check if record is authenticated
            byte[] hmac = mac.doFinal();
            // Only the first 4 MAC bytes are sent, so only 4 are compared.
            if(!Utils.equalsBlock(hmac,0,buf,2+count, 4)){
                // data are not authenticated
                throw new GSLException("Received data is altered.");
            }

            // Reads are then served from buf[2, count + 2), skipping the length prefix and the
            // MAC. With count 100 that is buf[2, 102).
            pos = 2; // skip first two bytes fro determine length of msg...
            count += 2;

        } // end of method readMessage

        /**
         * releases the cipher and mac engines
         */
        @Override
        public void close() throws IOException {
            // The underlying socket stream is left open; the socket owns it.
            cipher = null;
            mac = null;
            // do not close underlaying input stream
        }

}
