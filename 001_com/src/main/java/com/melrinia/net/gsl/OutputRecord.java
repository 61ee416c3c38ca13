package com.melrinia.net.gsl;

import com.melrinia.security.provider.GostCipher;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.FallbackCryptoFactory;
import com.melrinia.security.provider.CryptoEngine;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packs gsl stream on the fly
 * inherits methods from OutputStream
 *
 */
class OutputRecord extends OutputStream implements Record {
        /**
         * internal reference for actual outputstream
         *
         */
        protected OutputStream os;

        /**
         * used for ciphering data
         *
         */
        private GostCipher cipher;

        /**
         * used to authenicate data
         *
         */
        private CryptoEngine mac;

        /**
         * buffer for ciphering data
         */
        protected byte[] buf;

        /**
         * number of data bytes in buffer
         */
        protected int count;

        /**
         * offset of free part of buffer
         */
        protected int offset;


        /**
         * protected constructor without reference to outputstream
         */

        protected OutputRecord() {
            // Sized like InputRecord's buffer: 2 length bytes + 32764 payload + 4 MAC bytes =
            // 32770.
            buf = new byte[32770];
            // Leaves offset at 2 so the length prefix can be filled in when the record is sent.
            reset();

          FallbackCryptoFactory cf = CryptoFactory.getFaultlessInstance();
          cipher = cf.getCipherOFB();
          mac = cf.getMacEngine();

        }

        /**
         * constructor with reference to underlaying outputstream
         *
         * @param os underlaying outputstream
         */
        protected OutputRecord(OutputStream os) {
            this();
            this.os = os;
        }

    /**
     * set underlaying outputstream. to be accesed during encryption
     *
     * @param os underlaying outputstream
     */
        public void setOutputStream(OutputStream os) {
            this.os = os;
        }

        /**
         * this method is used to set encrypting key
         *  in cipher engine
         *
         * @param encKey 32byte array wich contains encrypting key
         */
        public void setEncryptKey(byte[] encKey) {
            // Mode 0 here and 1 in InputRecord, with the same sync value.
            cipher.init(0,encKey,Handshaker.CIPHER_SYNC);
        }

        /**
         * this method is used to set mac key. mac is used to padd data and check
         *  data authenticity
         *
         * @param hashKey 32byte array wich contains mac key
         */
        public void setHashKey(byte[] hashKey) {
            mac.init(hashKey);
        }


        /**
         * overrided wrie method for ciphering data on the fly with MAC
         *
         * @param datum byte to be ciphered
         * @throws java.io.IOException throw any exception thrown by underlaying writes
         */
        @Override
    public synchronized void write(int datum) throws IOException {
            // Sends a full record before storing the byte, so a record never exceeds 32764 payload
            // bytes.
            if (32764 - count <= 0) {
                writeMessage();
            }
            buf[offset++] = (byte) datum;
            count++;
            return;
        }

        /**
         * overrided write method for ciphering data on the fly with MAC
         *
         * @param data    byte array to be ciphered
         * @throws java.io.IOException throw any exeption thrown buy underlaying write
         */
        @Override
    public void write(byte data[]) throws IOException {
            // A null array throws NullPointerException from data.length.
            write(data, 0, data.length);
        }

        /**
         * writes bytes from array starting offset len bytes to cipher engine
         * writes data to file only if sufficient data is receieved for defined boundry
         *
         * @param data byte buffer
         * @param off offset in buffer
         * @param len number of bytes to write
         *
         * @exception java.io.IOException on error
         */
        @Override
    public synchronized void write(byte data[], int off, int len)
                throws IOException {

            // Splits data across records. With 32000 bytes buffered, writing 1000 fills the record
            // with 764 bytes and sends it, then the other 236 start a new record. With len 0 the
            // loop runs once and copies nothing.
            do {
                int available = (32764 - count);
                int bytesToWrite = (len < available) ? len : available;
                System.arraycopy(data, off, buf, offset, bytesToWrite);

                off += bytesToWrite;
                len -= bytesToWrite;

                offset += bytesToWrite;
                count += bytesToWrite;

                // Sends as soon as the record is full, so the next pass has room again.
                if (count == 32764) {
                    writeMessage();
                }

            } while (len > 0);

        }

        /**
         * resets the counter's to allow reuse of same record
         */
        public synchronized void reset() {
            count = 0;
            offset = 2; // saves 2 free bytes at begining of array for count
        }

        /**
         * flushes all data to output stream
         * @exception java.io.IOException on error
         */
        @Override
    public synchronized void flush() throws IOException {
            // Sends only a partial record. When nothing is buffered, nothing is written and the
            // underlying stream is not flushed.
            writeMessage();
        }

        /**
         * this metod is used to pack buffer with information prior to writing to output stream
         *
         * @throws java.io.IOException
         */
        void writeMessage() throws IOException {
            // Empty records are never sent; the reader would treat a zero length as a record with
            // no data.
            if (count > 0) { // check if we have data in
                // add length of data package
                buf[0] = (byte) (count >> 8);
                buf[1] = (byte) (count);
                // The MAC covers the length prefix and the plaintext, and must be computed before
                // the in-place encryption below. InputRecord decrypts before checking it.
                mac.update(buf, 0, 2 + count);

                // compute mac of the plain record
                byte[] hmac = mac.doFinal();

                // cipher encrypt record data
                cipher.crypt(buf, 2, buf, 2, count);

                // write data into output stream
                os.write(buf,0, 2 + count);
                // Only the first 4 bytes of the MAC output go on the wire.
                os.write(hmac,0, 4);
                os.flush();
                reset();
            }
        }
        /**
         * close output stream
         */
        @Override
    public void close() throws IOException {
            // Sends any buffered data first. After close the buffer is released, so further writes
            // fail.
            flush();
            buf = null;
            cipher = null;
            mac = null;
            // do not close underlaying outputstream
        }

}
