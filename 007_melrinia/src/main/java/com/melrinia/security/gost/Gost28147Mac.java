/*
 * Computes a 4-byte MAC through native functions. digestBlock copies a block into dataBuf and
 * initializes the native context from it, the S-box params and ivBuf. update feeds whole 8-byte
 * blocks to the context and keeps any remainder in a Java buffer. digest zero-pads that remainder,
 * finishes, and reinitializes the context from the same dataBuf. digestBlock must be called before
 * update or digest, since the constructor never initializes the context.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;
import com.melrinia.jni.CFunc;
import com.melrinia.jni.CMalloc;

final class Gost28147Mac extends MessageDigestBase {
	
	private CFunc clearFunc = new CFunc("crypto-c", "CrypC_G28147_1989_mac_clear");
	private CFunc initFunc = new CFunc("crypto-c", "CrypC_G28147_1989_mac_init");
	private CFunc updateFunc = new CFunc("crypto-c", "CrypC_G28147_1989_mac_update");
	private CFunc finalFunc = new CFunc("crypto-c", "CrypC_G28147_1989_mac_final");
	
	private CMalloc ctx, params, keyTable, dataBuf, ivBuf;
	
	public static final int BLOCK_SIZE = 8; 
	private int bufLen = 0;
	private byte[] buffer = new byte[BLOCK_SIZE];
	
	public Gost28147Mac(SBox sbox) {
		ctx = CryptoBuffers.allocateTempBuffer();
		params = CryptoBuffers.allocateBuffer4225();
		keyTable = CryptoBuffers.allocateBuffer76();
		ivBuf = CryptoBuffers.allocateZeroed(BLOCK_SIZE);
		dataBuf = CryptoBuffers.allocateZeroed(32);
		
		byte[][] ss = sbox.getCells();
		for (int i = 0, n = 0; i < 8; ++i) {
			for (int j = 0; j < 16; ++j) {
				params.setByte(n++, ss[7 - i][j]);
			}
		}
	}
	
	@Override
	public void digestBlock(byte[] block) {
		dataBuf.copyIn(0, block, 0, block.length);
		CryptoBuffers.reverseBlocks(dataBuf, 0, block.length);
		resetContext();
	}

	@Override
	public void update(byte[] data, int offset, int len) {
		CMalloc buf = null;
		try {
			// Only whole blocks reach the native update. For example, bufLen 3 and len 14 give
			// lastLen 1 and bufSize 16, so 3 buffered bytes plus 13 new ones are sent and the last
			// byte is buffered.
			int lastLen = (bufLen + len) % BLOCK_SIZE;
			int bufSize = (bufLen + len) - lastLen;
			if (bufSize != 0) {
				buf = new CMalloc(bufSize);
				buf.copyIn(0, buffer, 0, bufLen);
				int copied = bufSize - bufLen;
				buf.copyIn(bufLen, data, offset, copied);
				CryptoBuffers.reverseBlocks(buf, 0, bufSize);
				int ret = updateFunc.callInt(new Object[] {ctx, buf, new Integer(bufSize)});
				if (ret != 0) {
					throw new RuntimeException("CrypC_G28147_1989_mac_update: " + ret);
				}
				offset += copied;
				bufLen = 0;
			}
			if (lastLen != 0) {
				// When no block was sent, bufLen is unchanged and lastLen - bufLen equals len, so
				// the bytes are appended after those already buffered.
				ByteUtils.copyBytes(data, offset, buffer, bufLen, lastLen - bufLen);
				bufLen = lastLen;
			}
		} finally {
			if (buf != null) {
				buf.free();
			}
		}
	}
	
	@Override
	public byte[] digest() {
		CMalloc buf = new CMalloc(BLOCK_SIZE);
		try {
			// A partial tail is zero-padded to a full block. With no tail, buf goes to the final
			// call without being filled and only receives its output.
			if (bufLen != 0) {
				for (int i = bufLen; i < BLOCK_SIZE; ++i) {
					buffer[i] = 0;
				}
				buf.copyIn(0, buffer, 0, BLOCK_SIZE);
				CryptoBuffers.reverseBlocks(buf, 0, BLOCK_SIZE);
				int ret = updateFunc.callInt(new Object[] {ctx, buf, new Integer(BLOCK_SIZE)});
				if (ret != 0) {
					throw new RuntimeException("CrypC_G28147_1989_mac_update: " + ret);
				}
			}
			int ret = finalFunc.callInt(new Object[] {ctx, buf});
			if (ret != 0) {
				throw new RuntimeException("CrypC_G28147_1989_mac_final: " + ret);
			}
			
			CryptoBuffers.reverseBlocks(buf, 0, BLOCK_SIZE);
			// Only the first 4 of the 8 output bytes form the MAC.
			byte[] mac = new byte[4];
			buf.copyOut(0, mac, 0, mac.length);
			resetContext();
			return mac;
		} finally {
			buf.free();
		}
	}

	@Override
	protected void finalize() {
		clearFunc.callInt(new Object[] {ctx});
		dataBuf.free();
		ivBuf.free();
		keyTable.free();
		params.free();
		ctx.free();
	}
	
	/**
	 * Setting bufLen to 0 also drops any buffered partial block, so a pending tail is lost if
	 * digestBlock runs mid-message.
	 */
	private void resetContext() {
		int ret = clearFunc.callInt(new Object[] {ctx});
		if (ret != 0) {
			throw new RuntimeException("CrypC_G28147_1989_mac_clear: " + ret);
		}
		ret = initFunc.callInt(new Object[] {ctx, params, keyTable, dataBuf, ivBuf});
		if (ret != 0) {
			throw new RuntimeException("CrypC_G28147_1989_mac_init: " + ret);
		}
		bufLen = 0;
	}

}
