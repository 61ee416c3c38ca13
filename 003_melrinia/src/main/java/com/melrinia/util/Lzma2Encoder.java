/*
 * Builds the one-byte property value for an LZMA2 filter from the compressor options. It wraps
 * output streams through those options.
 */
package com.melrinia.util;

class Lzma2Encoder extends AbstractFlagged implements Encodable {
private final CompressorOptions options;
private final byte[] props = new byte[1];

Lzma2Encoder(CompressorOptions options) {
 if (options.getPresetDict() != null)
   throw new IllegalArgumentException("XZ doesn't support a preset dictionary for now");

 // Mode 0 gives property byte 0; any other mode derives the byte from the dictionary size.
 if (options.getMode() == 0)
   props[0] = (byte)0;
 else {
   // Sizes below 4096 are raised to 4096 before the distance slot of size minus one is reduced by
   // 23.
   int d = Math.max(options.getDictSize(), 4096);
   props[0] = (byte)(LzEncoderBase.getDistSlot(d - 1) - 23);
 }

 // Keeps its own clone, so later changes to the caller's options do not reach this encoder.
 this.options = (CompressorOptions)options.clone();
}

@Override
public long getTimestamp() {
 return 33;
}

@Override
public byte[] getEncodedBytes() {
 return props;
}

@Override
public boolean isDefinite() {
 return true;
}

@Override
public FinishableOutputStream transform(FinishableOutputStream out) {
 return options.transform(out);
}
}
