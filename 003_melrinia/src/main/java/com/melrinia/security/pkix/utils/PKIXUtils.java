package com.melrinia.security.pkix.utils;

import com.melrinia.security.pkix.crypto.VerifyAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The <code>PKIXUtils</code> class contains some useful static methods for PKIX
 * library.
 */
public final class PKIXUtils {

    private final DocumentBuilderFactory documentBuilderFactory;

    private static final PKIXUtils INSTANCE;

    /**
     * <code>XPath</code> instance.
     */
    private static final XPath xPath;

    static{
        INSTANCE = new PKIXUtils();
        xPath = XPathFactory.newInstance().newXPath();
    }

    private PKIXUtils() {
        // One factory is shared by every getTemplate call, so its settings apply to all parsed
        // templates.
        this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
        this.documentBuilderFactory.setValidating(false);
        try {
            // External entities and external DTDs are turned off so that parsing a template never
            // loads outside resources.
            this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            this.documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
    }

    /**
     * Parser errors are wrapped in IOException, so callers handle a single exception type.
     */
    public static Document getTemplate(File file) throws IOException {
        try {
            return getInstance().documentBuilderFactory.newDocumentBuilder().parse(file);
        } catch (SAXException e) {
            throw new IOException("Error reading template from file", e);
        } catch (ParserConfigurationException e) {
            throw new IOException("Error reading template from file", e);
        }
    }


    /**
     * Converts byte array to string in hexadecimal format. The string is allocated via <code>
     * StringBuffer</code> class so clients should avoid to use it in high performance applications.
     *
     * @param array the binary array
     * @return hexadecimal form of the array
     * @see String#format(String, Object...)
     */
    public static String arrayToString(byte[] array) {
        if (array == null) {
            // A null array yields the text " null" with a leading space, not an empty string.
            return " null";
        } else {
            StringBuffer buf = new StringBuffer();

            for (byte b : array) {
                // Each byte gives exactly two lowercase hex digits, so the result length is twice
                // the array length; for example {0x0A, -1} gives "0aff".
                buf.append(String.format("%02x", b));
            }
            return buf.toString();
        }
    }

    /**
     * Reverses the order of bytes in an array.
     *
     * @param array array of bytes to swap
     * @return a new Array with moved bytes
     */
    public static byte[] swap(byte[] array) {
        // Returns a new array and leaves the input untouched; a null input throws
        // NullPointerException.
        byte[] newarray = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            newarray[newarray.length - i - 1] = array[i];
        }
        return newarray;
    }

    /**
     * Tests all arguments for <code>null</code>.
     * @param args array of objects to test
     * @exception NullPointerException if one of arguments is <code>null</code>
     */
    public static void verifyNotNull(Object ... args) {
        for (Object arg : args) {
            if (arg == null) {
                throw new NullPointerException();
            }
        }
    }

    /**
     * Verify if a Url/File is specified by confirming that it is not null and it is not an empty
     * string.
     * @param url String to be checked
     * @return <code>true</code> if and only if the argument isn't <code>null</code> and not an
     *   empty string
     */
    public static boolean isSpecified(String url) {
        if ((url != null) && !url.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Verify if <code>adapters</code> contains valid certificate chains.
     *
     * @param adapters set of adapters to test
     * @return <code>true</code> if all <code>adapters</code> contain valid certificates
     */
    public static boolean hasCerts(VerifyAdapter ... adapters) {
        for (int i = 0; i < adapters.length; ++i) {
            if (!adapters[i].hasCertificate()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Method for reading from file.
     * @param filePath - path to a specified file
     * @return an array of bytes, which reads from file
     * @throws IOException when one can't read/find the specified file
     */
    public static byte[] readFile(String filePath) throws IOException {
        File file = new File(filePath);

        return readFile(file);
    }

    /**
     * Method for reading from file.
     * @param file - specified file
     * @return an array of bytes, which reads from file
     * @throws IOException when one can't read/find the specified file
     */
    public static byte[] readFile(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        // The buffer is sized from available() and filled by a single read call.
        byte[] data = new byte[fis.available()];

        fis.read(data);
        fis.close();

        return data;
    }

    /**
     * Method for writing data to file.
     * @param data - array of bytes to write to file
     * @param file - specified file to write data to
     * @throws IOException
     */
    public static void writeFile(byte[] data, File file) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(data);
        fos.close();
    }

    /**
     * Get the shared <code>XPath</code> instance.
     *
     * @return XPath instance
     */
    public static XPath getXPath() {
        return xPath;
    }

    /**
     * Get singleton instance of the <code>PKIXUtils</code>.
     *
     * @return singleton instance of this class
     */
    public static PKIXUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Compares value to check protocol syntax version.
     * @param syntaxVersion desired protocol version number
     * @param version version value to check
     * @throws IOException if syntax version does not match
     */
    public static void compareVersion(int syntaxVersion, int version) throws IOException  {

        if (syntaxVersion != version) {
            throw new IOException("Unsupported syntax version " + version);
        }
    }

    /**
     * This array is a lookup table that translates 6-bit positive integer
     * index values into their "Base64 Alphabet" equivalents.
     */
    private static final char[] BASE64_CHARS = new char[64];
    static {
        for( int i=0; i<26; i++ )       BASE64_CHARS[i] = (char)(i+'A');
        for( int i=0; i<26; i++ )       BASE64_CHARS[26+i] = (char)(i+'a');
        for( int i=0; i<10; i++ )       BASE64_CHARS[52+i] = (char)(i+'0');
        BASE64_CHARS[62] = '+';
        BASE64_CHARS[63] = '/';
    }

    /**
     * Reverse lookup table: -1 marks characters outside the alphabet,
     * 127 marks the padding character.
     */
    private static final byte[] BASE64_DECODE_TABLE;
    static {
        // Characters with code 128 or above are outside this table, so charAt values of 128 or
        // more would go past its end.
        BASE64_DECODE_TABLE = new byte[128];
        for( int i=0; i<BASE64_DECODE_TABLE.length; i++ )
            BASE64_DECODE_TABLE[i] = -1;
        for( int i='A'; i<='Z'; i++ )   BASE64_DECODE_TABLE[i] = (byte)(i-'A');
        for( int i='a'; i<='z'; i++ )   BASE64_DECODE_TABLE[i] = (byte)(i-'a'+26);
        for( int i='0'; i<='9'; i++ )   BASE64_DECODE_TABLE[i] = (byte)(i-'0'+52);
        BASE64_DECODE_TABLE['+']   = 62;
        BASE64_DECODE_TABLE['/']   = 63;
        BASE64_DECODE_TABLE['=']   = 127;
    }

    /**
     * Characters outside the alphabet, such as whitespace, are skipped during decoding; the output
     * length is estimated first and trimmed at the end if the guess was wrong.
     */
    public static byte[] parseBase64Binary(String lexicalXSDBase64Binary) {
        // test length and pre-calculate the byte[] length
        // optimize for the case where the array ends with '='s.
        int len = lexicalXSDBase64Binary.length();
        int buflen = -1;
        int i = len - 1;
        // Scans backwards over trailing '=' to count the padding; meeting a non-alphabet character
        // drops the guess to the unpadded length.
        for( ; i>=0; i-- ) {
            byte decodable = BASE64_DECODE_TABLE[lexicalXSDBase64Binary.charAt(i)];
            if(decodable == 127)
                continue;
            if( decodable == -1 )
                buflen = lexicalXSDBase64Binary.length() / 4 * 3;
            break;
        }
        if (buflen == -1) {
            // number of trailing padding characters
            int padSize = len - (i + 1);
            // Up to two padding characters shrink the result; for example 8 characters ending in
            // "==" give 8/4*3-2 = 4 bytes.
            if(padSize > 2)
                buflen = lexicalXSDBase64Binary.length() / 4 * 3;
            else
                buflen = lexicalXSDBase64Binary.length() / 4 * 3 - padSize;
        }


        byte[] out = new byte[ buflen];
        int o=0;

        int len2 = lexicalXSDBase64Binary.length();
        byte[] decodeBuffer = new byte[4];
        int b4buflen = 0;

        for( int j=0; j<len2; j++ )  {
            char c = lexicalXSDBase64Binary.charAt(j);

            byte decoded = BASE64_DECODE_TABLE[c];

            // Only alphabet and padding characters fill the 4-character group; padding is stored
            // as 127.
            if( decoded!=-1)
                decodeBuffer[b4buflen++] = decoded;

            if( b4buflen==4 ) {
                out[o++] = (byte)((decodeBuffer[0]<<2)|(decodeBuffer[1]>>4));

                // A padding value of 127 in position 2 or 3 means that group carries only one or
                // two bytes.
                if( decodeBuffer[2]!=127 )
                    out[o++] = (byte)((decodeBuffer[1]<<4)|(decodeBuffer[2]>>2));

                if( decodeBuffer[3]!=127 )
                    out[o++] = (byte)((decodeBuffer[2]<<6)|decodeBuffer[3]);

                b4buflen = 0;
            }
        }

        // When skipped characters or a partial trailing group made the estimate too large, the
        // result is copied into an array of the actual length.
        if( buflen==o )     // speculation worked out to be OK
            return out;

        byte[] nb = new byte[o];
        System.arraycopy(out,0,nb,0,o);
        return nb;
    }


    public static String printBase64Binary(byte[] input) {
        // Four output characters for every started group of three bytes; for example 4 bytes give
        // (4+2)/3*4 = 8 characters.
        char[] buffer = new char[((input.length + 2) / 3) << 2];

        int in = 0;
        int out = 0;
        int octets = input.length;


        while (octets >= 3) {
            buffer[out++] = toBase64Char(input[in] >> 2);
            // Masking with 0xF undoes the sign extension of negative bytes before the bits are
            // combined.
            buffer[out++] = toBase64Char(((input[in] & 0x3) << 4) | ((input[in+1] >> 4) & 0xF));
            buffer[out++] = toBase64Char(((input[in+1] & 0xF) << 2) | ((input[in+2] >> 6) & 0x3));
            buffer[out++] = toBase64Char(input[in+2] & 0x3f);

            in += 3;
            octets -= 3;
        }


        // One leftover byte gives two characters and "=="; two leftover bytes give three
        // characters and "=".
        if (octets == 1) {
            buffer[out++] = toBase64Char(input[in] >> 2);
            buffer[out++] = toBase64Char((input[in] & 0x3) << 4);
            buffer[out++] = '=';
            buffer[out++] = '=';
        }

        if (octets == 2) {
            buffer[out++] = toBase64Char(input[in] >> 2);
            buffer[out++] = toBase64Char(((input[in] & 0x3) << 4) | ((input[in+1] >> 4) & 0xF));
            buffer[out++] = toBase64Char((input[in+1] & 0xF) << 2);
            buffer[out++] = '=';
        }

        assert out==buffer.length;

        return new String(buffer);
    }

    private static char toBase64Char(int n) {
        // The 0x3F mask keeps the index in 0..63 even when a shifted negative byte is passed in.
        return BASE64_CHARS[n&0x3F];
    }

    /**
     * Get copy of a byte array.
     * @param src source array
     * @return copy of a src array
     */
    public static byte[] copy(byte[] src) {
        byte[] dst = new byte[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }
}
