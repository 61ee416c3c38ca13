/*
 * Base for checks that are fed bytes through update and then yield a digest bytes array; create
 * maps a numeric check id to an implementation where 0, 1, 4 and 10 are known, and any other id,
 * or 10 when SHA-256 is unavailable, ends in DataFormatException.
 */
package com.melrinia.util;

import java.security.NoSuchAlgorithmException;

public abstract class Checksum {
    int  id;
    int  size;
    String name;

    public abstract void update(byte in[], int pos, int length);

    public abstract byte[] getDigestBytes();

    public void update(byte in[]) {
        update(in, 0, in.length);
    }

    public int getId() {
        return(id);
    }

    public int getSize() {
        return(size);
    }

    public String getName() {
        return(name);
    }

    public static Checksum create(int id) throws DataFormatException {
        switch (id)
        {
          case 0:  return(new NullValue());

          case 1:  return(new Crc32Checksum());

          case 4:  return(new Crc64Checksum());

          case 10: try {return(new Sha256Digest());}
                   catch (NoSuchAlgorithmException e) {break;}

        }

        throw(new DataFormatException("Unsupported Check ID " + id));
    }
}
