/*
 * Shared constants for tar headers: field widths in bytes, entry type flag values and the header
 * magic strings.
 */
package com.melrinia.ui;

public interface TarConstants{
  public static final int NAME_LENGTH = 100;
  public static final int MODE_LENGTH = 8;
  public static final int UID_LENGTH = 8;
  public static final int GID_LENGTH = 8;
  public static final int CHECKSUM_LENGTH = 8;
  public static final int SIZE_LENGTH = 12;
  public static final int MODTIME_LENGTH = 8;
  public static final int MODTIME_FIELD_LENGTH = 12;
  public static final int USER_NAME_LENGTH = 32;
  public static final int GROUP_NAME_LENGTH = 32;
  public static final int DEVICE_LENGTH = 8;

  /**
   * Type flags are single ASCII digit bytes, except the old-style normal file, which uses a zero
   * byte.
   */
  public static final byte LF_OLDNORM = 0;
  public static final byte LF_NORMAL  = (byte) '0';
  public static final byte LF_LINK    = (byte) '1';
  public static final byte LF_SYMLINK = (byte) '2';
  public static final byte LF_CHR     = (byte) '3';
  public static final byte LF_BLK     = (byte) '4';
  public static final byte LF_DIR     = (byte) '5';
  public static final byte LF_FIFO    = (byte) '6';
  public static final byte LF_CONTIG  = (byte) '7';

  public static final String MAGIC_POSIX = "ustar";
  /**
   * The GNU magic ends in two spaces, so trimming before comparing would make it equal the POSIX
   * value.
   */
  public static final String MAGIC_GNU   = "ustar  ";
  
  
  /**
   * A GNU long-name entry is recognized by this entry name together with the 'L' type flag.
   */
  public static final String GNU_LONGLINK_NAME = "././@LongLink";
  public static final byte LF_GNUTYPE_LONGNAME = (byte) 'L';
}
