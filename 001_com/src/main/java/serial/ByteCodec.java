/*
 * Stores a long as eight big-endian bytes at indexes 0 to 7 and reads it back, and reads an
 * unsigned 24-bit value from indexes 8 to 10; buffers must be long enough for the indexes touched.
 */
package serial;

public final class ByteCodec {

	protected ByteCodec() {
	}

	public static void writeLong(long value, byte[] data) {
		data[0] = (byte) (value >>> 56);
		data[1] = (byte) ((value >>> 48) & 0xff);
		data[2] = (byte) ((value >>> 40) & 0xff);
		data[3] = (byte) ((value >>> 32) & 0xff);
		data[4] = (byte) ((value >>> 24) & 0xff);
		data[5] = (byte) ((value >>> 16) & 0xff);
		data[6] = (byte) ((value >>> 8) & 0xff);
		data[7] = (byte) (value & 0xff);
	}

	public static long readLong(byte[] data) {
		// Each byte is masked with 0xff before widening, so a byte of 0xFF adds 255 rather than
		// sign-extending over the higher bits.
		return (((long) (data[0] & 0xff)) << 56) |
				(((long) (data[1] & 0xff)) << 48) |
				(((long) (data[2] & 0xff)) << 40) |
				(((long) (data[3] & 0xff)) << 32) |
				(((long) (data[4] & 0xff)) << 24) |
				(((long) (data[5] & 0xff)) << 16) |
				(((long) (data[6] & 0xff)) << 8) |
				(((long) (data[7] & 0xff)));
	}
	
	// 24-bit value stored in bytes 8 to 10
	private static void writeInt(int value, byte[] data) {
		data[8] = (byte) ((value >>> 16) & 0xff);
		data[9] = (byte) ((value >>> 8) & 0xff);
		data[10] = (byte) (value & 0xff);
	}

	public static int readInt(byte[] data) {
		// The result always lies in 0 to 16777215.
		return ((data[8] & 0xff) << 16) |
				((data[9] & 0xff) << 8) |
				((data[10] & 0xff));
	}



}
