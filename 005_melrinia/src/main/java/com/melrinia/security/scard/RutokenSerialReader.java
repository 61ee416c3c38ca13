/*
 * Reads two serial blocks from a Rutoken reader with APDUs and turns them into text. Magistra
 * readers, detected from the reader name, get a reordered serial.
 */
package com.melrinia.security.scard;

class RutokenSerialReader extends CardAdapter {
	
	private boolean isMagistra;
	private CardSession channel;
	
	RutokenSerialReader(CardSession channel) {
		this.channel = channel;
		isMagistra = (this.channel.getReaderName().toLowerCase().indexOf(
			CardFinder.RUTOKEN_MAGISTRA_NAME) != -1);
	}

	@Override
	final byte[] readPrimary() {
	
		ResponseApdu rapdu = channel.transmit(
			new CommandAPDU2(0x80, 0xFE, 0x06, 0x00),
			-1);
		
		return rapdu.getData(); 		
	}
	
	@Override
	final byte[] readSecondary() {

		ResponseApdu rapdu = channel.transmit(
			new CommandAPDU2(0x80, 0xFE, 0x00, 0x00),
			-1);
		
		return rapdu.getData(); 		
	}
	
	@Override
	final String toText(byte[] array) {
		// Only the first seven bytes are used, and a shorter array makes arraycopy throw. For
		// Magistra, after swapByteOrder, the 14 hex digits rotate left by four, e.g.
		// 01020304050607 becomes 03040506070102.
		byte[] buffer = new byte[7];
		System.arraycopy(array, 0, buffer, 0, 7);

		if (isMagistra) {
			MultiSoftToolkit.swapByteOrder(buffer, 0, buffer, 0, 7, 7);
			// у Rutoken Magistra первые четыре hex-цифры переносятся в конец
			
			return new StringBuilder(MultiSoftToolkit.bytesToHex((buffer)).substring(4))
				.append(MultiSoftToolkit.bytesToHex(buffer).substring(0, 4))
				.toString();
		}
		
		return MultiSoftToolkit.bytesToHex(buffer);	
	}
	
	@Override
	String toHex(byte[] array) {
		
		array = MultiSoftToolkit.findTlvValue(
			128, 
			array, 
			0);
		
		// Decodes the TLV value tagged 128 with the platform default charset.
		return new String(array);
	}
}
