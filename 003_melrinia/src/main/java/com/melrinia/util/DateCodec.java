/*
 * Codes a date as an 8-byte long of epoch milliseconds.
 */
package com.melrinia.util;

public class DateCodec extends ValueCodec {
 public DateCodec() {
  super(11, ValueCodec.DATE);
 }
 @Override
 public void decodeInto(DataNode root, com.melrinia.util.ByteBuffer in) {
  // When the node is null or unflagged, the 8 bytes are skipped so the buffer stays aligned for
  // the next value.
  if (root!=null&&root.isFlag()) root.setValue(this.decode(in));
  else in.skip(8);
 }
 @Override
 public Object decode(ByteBuffer in) {
  return new java.util.Date(in.readLong());
 }
 @Override
 public void encode(Object value, ByteBuffer out) {
  out.writeLong(((java.util.Date)value).getTime());
 }
}
