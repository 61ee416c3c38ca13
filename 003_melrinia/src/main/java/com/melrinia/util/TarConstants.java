package com.melrinia.util;

/**
 * Byte lengths of tar header fields and the type-flag byte values. LF_OLDNORM is the zero byte,
 * not the character '0'.
 */
public interface TarConstants {

    // Header field lengths.
    
    static final int NAME_SIZE = 100;
    
    static final int MODE_SIZE = 8;
    
    static final int UID_SIZE = 8;
    
    static final int GID_SIZE = 8;
    
    static final int CHKSUM_SIZE = 8;
    
    static final int SIZE_SIZE = 12;
    
    static final int DEVMAJOR_SIZE = 8;
    
    static final int MTIME_SIZE = 12;
    
    static final int UNAME_SIZE = 32;
    
    static final int GNAME_SIZE = 32;
    
    static final int DEVMINOR_SIZE = 8;
    
    /**
     *  Normal disk file, old format
     */
    static final byte LF_OLDNORM = 0;
    
    /**
     *  Normal disk file, Unix compatible;
     */
    static final byte LF_NORMAL = (byte) '0';
    
    /**
     *  Link to previously dumped file
     */
    static final byte LF_LINK = (byte) '1';
    
    /**
     *  Symbolic link
     */
    static final byte LF_SYMLINK = (byte) '2';
    
    /**
     *  Character special file
     */
    static final byte LF_CHR = (byte) '3';
    
    /**
     *  Block special file
     */
    static final byte LF_BLK = (byte) '4';
    
    /**
     *  Directory
     */
    static final byte LF_DIR = (byte) '5';
    
    /**
     *  FIFO special file
     */
    static final byte LF_FIFO = (byte) '6';
    
    /**
     *  Contiguous file
     */
    static final byte LF_CONTIG = (byte) '7';
    
    /**
     * The GNU magic is "ustar" followed by two spaces, which tells GNU headers apart from POSIX
     * ustar ones.
     */
    final static String MAGIC_USTAR = "ustar";
    
    final static String GNU_MAGIC = "ustar  ";
    
    /**
     * Entry name of the GNU pseudo-entry that carries an over-long file name. Such an entry has
     * type LF_GNUTYPE_LONGNAME.
     */
    final static String GNU_LONGLINK_NAME = "././@LongLink";
    
    /**
     *  Long name
     */
    static final byte LF_GNUTYPE_LONGNAME = (byte) 'L';

}
