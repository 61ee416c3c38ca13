/*
 * Loads a table of line values keyed by offset from a stream and looks up the line value for a
 * given offset. The stream holds a two-byte big-endian entry count, then for each entry a one-byte
 * line delta and a two-byte offset delta. parseDebugInfo adds each delta to the previous value, so
 * both arrays hold running totals. findLine binary-searches offsets and returns the entry of
 * addresses at the same position.
 */
package com.melrinia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LineInfoProvider {
    private short[] addresses = null;
    private int[] offsets = null;


    private LineInfoProvider(final InputStream is) {
        parseDebugInfo(is);
    }

    private void parseDebugInfo(final InputStream is) {
        try {

            // At end of stream read returns -1 and the whole expression is -1, so an empty stream
            // fails the size check. That IllegalStateException is not caught below and leaves the
            // constructor.
            final int size = is.read() << 8 | is.read();

            if (size <= 0) {
                throw new IllegalStateException("size can't be :" + size);
            }

            addresses = new short[size];
            offsets = new int[size];

            short address = 0;
            int offset = 0;

            for (int i = 0; i < size; i++) {
                int lineDelta = readLineDelta(is);
                int offsetDelta = readOffsetDelta(is);

                if (lineDelta < 0 || offsetDelta < 0) {
                    throw new IllegalStateException("Error in debug info");
                }


                addresses[i] = (short) (lineDelta + address);
                address = addresses[i];

                offsets[i] = offsetDelta + offset;
                offset = offsets[i];
            }

            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int readLineDelta(final InputStream is) throws IOException {
        int c = is.read();
        if (c == -1) {
            return -1;
        } else {
            //lineDelta can be maximum 254
            c++;
            return c % 255;
        }
    }

    private int readOffsetDelta(final InputStream is) throws IOException {
        int c1 = is.read();
        int c2 = is.read();

        if (c1 >= 0 && c2 >= 0) {
            // Two big-endian bytes decode to (value + 1) % 65535, so 0x0000 gives 1 and 0xFFFE
            // gives 0.
            int line = ((c1 << 8) | c2) + 1;
            return line % 65535;

        } else {
            return -1;
        }
    }


    public int findLine(final int offset) {
        try {

            int start = 0;
            int end = offsets.length - 1;
            int index = 0;
            int diff = offsets.length;

            // Offsets at or past the last entry give the last address. An unloaded table throws here and
            // the method returns -1.
            if (offset >= offsets[end]) {
                return addresses[end];
            }

            // Example with offsets 0, 10, 20, 30 and offset 15: index goes 1, 2, 1, and the loop
            // ends with index 1, the entry with the greatest offset not above 15.
            while (diff > 1) {
                index = (start + end) >> 1;

                diff = end - start;

                int value = offsets[index];

                if (value > offset) {
                    end = index;
                } else if (value < offset) {
                    start = index;
                } else {
                    break;
                }

                if (diff < 0) {
                    System.err.println("something wrong...");
                    break;
                }
            }

            return addresses[index];
        } catch (Exception e) {
            return -1;
        }


    }

    public static LineInfoProvider fromStream(final InputStream stream) {
        return new LineInfoProvider(stream);
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.exit(0);
        }

        try {
            LineInfoProvider.fromStream(new FileInputStream(args[0]));

            Integer.parseInt(args[1]);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
