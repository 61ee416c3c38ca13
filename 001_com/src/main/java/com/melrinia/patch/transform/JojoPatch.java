package com.melrinia.patch.transform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Java implementation of jpatch command
 */
public class JojoPatch
{
    private static final int EOF = -1;
    private static final int BKT = 0xA2;
    private static final int EQL = 0xA3;
    private static final int DEL = 0xA4;
    private static final int INS = 0xA5;
    private static final int MOD = 0xA6;
    private static final int ESC = 0xA7;

    /**
     * Creates output by applying patch to base
     *
     * @param base    source file
     * @param input   patch
     * @param output  result file
     */
    static public void patch(RandomAccessFile base, InputStream input, OutputStream output)
        throws IOException
    {
        long l;
        int i;
        int code;

        /* initial mode */
        int mode = ESC;

        while ((i = input.read()) != EOF)
        {
            // ESC introduces an opcode; any other byte is literal data for the current mode.
            if (i == ESC)
            {
                switch (code = input.read())
                {
                    case EOF:
                        throw new IOException("jojodiff: file integrity error: EOF after ESC");

                    case EQL:
                        int countEql;
                        // Copies count bytes unchanged from the base; stopping early at base EOF
                        // leaves countEql above zero and is an error.
                        for (countEql = readInt(input); countEql > 0; countEql--)
                        {
                            int val;
                            if ((val = base.read()) < 0)
                            {
                                break;
                            }
                            output.write(val);
                        }
                        if (countEql > 0)
                        {
                            throw new IOException("jojodiff: premature end of file at EQL");
                        }
                        break;

                    case DEL:
                        // Skips l base bytes without writing them.
                        l = readInt(input);
                        base.seek(base.getFilePointer() + l);
                        break;

                    case BKT:
                        l = readInt(input);
                        // Moves the base pointer back l bytes so earlier data can be copied again.
                        base.seek(base.getFilePointer() - l);
                        break;

                    case INS:
                    case MOD:
                        mode = code;
                        break;

                    // ESC ESC is an escaped literal ESC byte.
                    case ESC:
                        insertByte(base, output, ESC, mode);
                        break;

                    // Any other byte after ESC is not an opcode, so both bytes are data.
                    default:
                        /* if previous byte (which is ESC)
                           was not part of escape sequence,
                           it must have implied INS */
                        insertByte(base, output, ESC, mode);
                        insertByte(base, output, code, mode);
                        break;
                }
            }
            else
            {
                insertByte(base, output, i, mode);
            }
        }
    } // patch

    /**
     * Reads int from input sequentially
     */
    private static int readInt(InputStream input) throws IOException
    {
        int value;

        /* check next byte */
        int i = input.read();

        // One-byte form: 0..251 encodes 1..252, so a byte of 4 gives value 5.
        if (i < 252)
        {
            /* is less than 0xFC, the value is the int +1 */
            value = i + 1;
        }
        else if (i == 252)
        {
            /* value is 0xFC, the next byte plus 253 is the int */
            i = input.read();
            // Two-byte form: value = next byte + 253, e.g. 0xFC 0x10 gives 269.
            value = i + 253;
        }
        else if (i == 253)
        {
            /* value is 0xFD, the two next bytes follow msb first */
            int i1 = input.read();
            i = input.read();
            // Two bytes, most significant first: 0xFD 0x01 0x00 gives 256.
            value = (i1 << 8 | i);
        }
        else if (i == 254)
        {
            /* value is 0xFE, the four next bytes follow msb first */
            int i1 = input.read();
            int i2 = input.read();
            int i3 = input.read();
            i = input.read();
            // If i1 is 0x80 or more the result is negative, which for EQL copies nothing.
            value = (i1 << 24 | i2<<16 | i3<<8 | i);
        }
        else
        {
            /* value is 0xFF (not consider in the java implementation) */
            throw new IOException("jojodiff: unsupported integer");
        }

        /* i holds the last byte read, EOF (-1) if end of file */
        if (i < 0)
        {
            /* integer was partially read */
            throw new IOException("jojodiff: premature end of file while reading integer number");
        }

        return value;
    } // readInt

    /**
     * Inserts byte to output according current mode
     */
    private static void insertByte(RandomAccessFile base, OutputStream output, int i, int mode)
        throws IOException
    {
        int val = i;
        output.write(val);

        // MOD replaces a base byte, so one base byte is consumed per written byte; INS consumes
        // none.
        if (mode == MOD)
        {
            base.read();
        }
    } // insertByte
} // JojoPatch
