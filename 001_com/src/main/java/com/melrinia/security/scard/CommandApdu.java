/*
 * Immutable description of one command APDU: CLA, INS, P1, P2, an optional slice of a data buffer
 * given as offset and length, and the expected response length ne. The shorter constructors fill
 * the missing parts with null or 0, and a hex-string form is parsed into the same fields.
 * CardSession and the adapters build these objects, and the session's sendApdu turns them into the
 * reader library's own APDU type.
 */
package com.melrinia.security.scard;

final class CommandApdu
{

	private int cla;
	private int ins;
	private int p1;

	private int p2;
	private byte[] data;
	private int offset;
	private int length;
	/**
	 * Expected response length. It is 0 when the caller asks for none.
	 */
	private int ne;


	public CommandApdu(int cla, int ins, int p1, int p2) {
		this(cla, ins, p1, p2, null, 0, 0, 0);
	}

	public CommandApdu(int cla, int ins, int p1, int p2, int ne) {
		this(cla, ins, p1, p2, null, 0, 0, ne);
	}

	public CommandApdu(int cla, int ins, int p1, int p2, byte[] data) {
		// A null data array gives length 0.
		this(cla, ins, p1, p2, data, 0, lengthOf(data), 0);
	}

	public CommandApdu(int cla, int ins, int p1, int p2, byte[] data, int offset, int length) {
		this(cla, ins, p1, p2, data, offset, length, 0);
	}

	public CommandApdu(int cla, int ins, int p1, int p2, byte[] data, int ne) {
		this(cla, ins, p1, p2, data, 0, lengthOf(data), ne);
	}

	/**
	 * Expects at least four header bytes. Because bytes widen as signed values, a header byte of
	 * 0xA4 becomes the int -92.
	 */
	public CommandApdu(String hexApdu) {
		this(MultiSoftToolkit.hexToBytes(hexApdu));
	}

	/**
	 * When the buffer is longer than four bytes, the data starts at index 5, skipping index 4, and
	 * runs to the end. For example, a 7-byte buffer gives offset 5 and length 2. The whole buffer
	 * is kept, not a copy of the slice.
	 */
	private CommandApdu(byte[] buffer) {
		this(buffer[0], buffer[1], buffer[2], buffer[3],
				buffer.length > 4 ? buffer : null,
						buffer.length > 4 ? 5 : 0,
								buffer.length > 4 ? buffer.length - 5 : 0);
	}

	private static int lengthOf(byte[] data) {
		if (data == null) return 0;
		return data.length;

	}

	/**
	 * Constructor taking all values.
	 *
	 */
	CommandApdu(int cla, int ins, int p1, int p2,
			byte[] data, int offset, int length, int ne) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.ne = ne;
	}

	public final int getCla() {
		return cla;
	}

	public final int getIns() {
		return ins;
	}

	public final int getP1() {
		return p1;
	}

	public final int getP2() {
		return p2;
	}

	public final byte[] getData() {
		return data;
	}

	public final int getOffset() {
		return offset;
	}

	public final int getLength() {
		return length;
	}

	public final int getNe() {
		return ne;
	}

	@Override
	public final String toString() {
		// The byte count reads 0 when data is null, even if length was set.
		return ("CommandAPDU: "
				+ (data != null ? length : 0)
				+ " bytes, nc=" + length
				+ ", ne=" + ne);
	}

}
