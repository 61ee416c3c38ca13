package serial;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Serializer for the BigDecimal.
 *
 */
public final class BigDecimalSerializer2 extends TypeDescriptor
{
  public BigDecimalSerializer2()
  {
    // The first argument is a type code passed to TypeDescriptor; its meaning is defined there.
    super(12, BIG_DECIMAL_CLASS);
  }

  /**
   * Read a value from the byte buffer into the field node.
   *
   * @param node field node that needs to be filled from the buffer.
   * @param buf buffer from which data needs to be read.
   */
  @Override
  public final void writeTo(FieldNode node, ByteBuffer buf)
  {
    // An absent or unknown field still has its bytes consumed, so the buffer stays aligned with
    // the next field.
    if (node == null || !node.present)
    {
      skipDecimal(buf);
    }
    else
    {
      node.value = readDecimal(buf);
    }
  }

  /**
   * Read an index entry from the byte buffer.
   *
   * @param buf byte buffer to read the index entry from.
   *
   * @return number read from the byte buffer.
   */
  @Override
  public final Object readFrom(ByteBuffer buf)
  {
    return readDecimal(buf);
  }

  /**
   * Store the value in the byte buffer.
   *
   * @param value value to be set in the index.
   * @param buf buffer where value needs to be written.
   */
  @Override
  public final void setValue(Object value, ByteBuffer buf)
  {
    writeDecimal((BigDecimal)value, buf);
  }

  /**
   * Reads big decimal from a byte buffer. First the scale is read,
   * then the length and the bytes of the big integer.
   *
   * @param buf byte buffer from which value needs to be read.
   *
   * @return big decimal read from the byte buffer.
   */
  private static BigDecimal readDecimal(ByteBuffer buf)
  {
    // The read order must match writeDecimal: scale, byte length, then the unscaled
    // two's-complement bytes.
    final int scale = buf.readCompressedInt();
    final int length = buf.readCompressedInt();
    final byte[] bytes = buf.readBytes(length);
    return  new BigDecimal(new BigInteger(bytes), scale);
  }

  /**
   * Skip big decimal in the byte buffer.
   *
   * @param buf byte buffer from where to skip a big decimal.
   */
  private static void skipDecimal(ByteBuffer buf)
  {
    buf.readCompressedInt();
    // The second compressed int is the byte length, so exactly the stored bytes are skipped.
    buf.skip(buf.readCompressedInt());
  }

  /**
   * Write a big decimal to a byte buffer. First the scale is written.
   * Then the length and the bytes of the <code>BigInteger</code>
   * are written onto the byte buffer.
   *
   * @param value big decimal to be written.
   * @param buf byte buffer where the big decimal is written.
   */
  private static void writeDecimal(BigDecimal value, ByteBuffer buf)
  {
    // A negative scale can't be written as a compressed int, so 1.2E+3 is stored as 1200, scale 0.
    if (value.scale() < 0)
      value = value.setScale(0);
    buf.writeCompressedInt(value.scale());
    // Get byte array from big integer while shifting the decimal point to the right.
    final byte[] bytes = value.movePointRight(value.scale()).toBigInteger().toByteArray();
    buf.writeCompressedInt(bytes.length);
    buf.writeBytes(bytes);
  }
}
