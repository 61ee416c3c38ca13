/*
 * Rebuilds a file from a source and a command stream. Bytes other than 0xa7 are literal output,
 * and 0xa7 introduces an opcode that copies a run from the source, seeks the source forward or
 * back, or switches mode. The mode is kept in lastCommand and decides whether each literal byte
 * also skips one source byte. Both public entry points wrap their source in a StreamSource and
 * share applyPatch.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Applies a JojoDiff patch read from a command stream to a source,
 * writing the result to a destination stream.
 */
public final class StreamPump {

    private static final int OP_COPY_RUN = 0xa3; /* DEC 163 */
    private static final int OP_SEEK_BACK = 0xa2; /* DEC 162 */
    private static final int OP_SEEK_FORWARD = 0xa4; /* DEC 164 */
    private static final int OP_MODE = 0xa5; /* DEC 165 */
    private static final int OP_SYNC = 0xa6; /* DEC 166 */
    private static final int ESCAPE_BYTE = 0xa7; /* DEC 167 */
    private static final int EOF_MARKER = -1;

    private StreamPump() {
    }

    public static void apply(RandomAccessFile source, InputStream commands, OutputStream destination) throws IOException {
        applyPatch(new StreamSource(source), commands, destination);
    }

    public static void apply(byte[] source, InputStream commands, OutputStream destination) throws IOException {
        applyPatch(new StreamSource(new ByteReader(source)), commands, destination);
    }

    private static void applyPatch(StreamSource source, InputStream commands, OutputStream destination) throws IOException {
        int command;
        // Starting at the escape value means no mode is set yet, so literals do not advance the
        // source until OP_SYNC arrives.
        int lastCommand = ESCAPE_BYTE;

        while ((command = commands.read()) != EOF_MARKER) {

            if (command != ESCAPE_BYTE) {
                emitByte(source, destination, command, lastCommand);
                continue;
            }

            command = commands.read();

            switch (command) {
                case EOF_MARKER:
                    throw new IOException("jojodiff: file integrity error: EOF after ESC");
                case OP_COPY_RUN: {
                    int len = readNumber(commands);
                    int b;
                    // Copies len bytes one at a time and stops early if the source runs out; the
                    // error below then reports this.
                    while (len > 0 && (b = source.read()) >= 0) {
                        destination.write(b);
                        len--;
                    }
                    if (len > 0) {
                        throw new IOException("jojodiff: premature end of file at EQL");
                    }
                    break;
                }
                case OP_SYNC:
                case OP_MODE:
                    lastCommand = command;
                    break;
                // A doubled escape writes one literal 0xa7.
                case ESCAPE_BYTE:
                    emitByte(source, destination, ESCAPE_BYTE, lastCommand);
                    break;
                case OP_SEEK_FORWARD:
                    source.seek(source.position() + readNumber(commands));
                    break;
                case OP_SEEK_BACK:
                    source.seek(source.position() - readNumber(commands));
                    break;
                default:
                    // An escape followed by an unknown byte is not an opcode, so both bytes are
                    // written as literals.
                    emitByte(source, destination, ESCAPE_BYTE, lastCommand);
                    emitByte(source, destination, command, lastCommand);
                    break;
            }
        }
    }

    private static int readNumber(InputStream commands) throws IOException {
        int b = commands.read();

        int val;
        // The encoding works as follows: 0-251 give 1-252; 252 plus one byte gives 253-508 (for
        // example 252,10 gives 263); 253 and 254 prefix a big-endian 16-bit or 32-bit value.
        if (b <= 251) {
            val = b + 1;
        } else if (b == 252) {
            b = commands.read();
            val = b + 253;
        } else if (b == 253) {
            int a = commands.read();
            b = commands.read();
            val = (a << 8) | b;
        } else if (b == 254) {
            int a = commands.read();
            int c = commands.read();
            int d = commands.read();
            b = commands.read();
            val = ((((a << 8) | c) << 8) | d) << 8 | b;
        } else {
            throw new IOException("jojodiff: unsupported integer");
        }

        // Only the last byte read is left in b. An end of stream at the first byte also lands
        // here, because -1 takes the first branch.
        if (b < 0) {
            throw new IOException("jojodiff: premature end of file while reading integer number");
        }

        return val;
    }

    private static void emitByte(StreamSource source, OutputStream destination, int b, int lastCommand) throws IOException {
        destination.write(b);

        // In sync mode each literal replaces a source byte, so the source is advanced by one.
        if (lastCommand == OP_SYNC) {
            source.read();
        }
    }
}
