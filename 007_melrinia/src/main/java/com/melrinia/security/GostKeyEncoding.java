/*
 * Holds a GOST R 34.10-2001 key's description and converts it to and from an XmlElement tree and a
 * compact byte form. The tree form reuses the AbstractKeyParams encoding and adds an ext_id
 * attribute on the "Key" child. The byte form packs the system id, key id, one parameter-set byte
 * mapped through CardSession and the alias encoded by WordSubstitutionCodec. useDefaultParams
 * controls whether the test parameter set appears in XML as DEFAULT_1, and decoding an explicit
 * name switches it on. state records whether parseBytes has filled the object.
 */
package com.melrinia.security;

import com.melrinia.security.gost.CardSession;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.text.ParseException;

public class GostKeyEncoding extends AbstractKeyParams {
    private static final String DEFAULT_PARAMS_NAME = "DEFAULT_1";
    private boolean useDefaultParams;
    private int extId;
    private CardSession gostCodec;
    /**
     * Holds STATE_RAW or STATE_PARSED; parseBytes sets it to STATE_PARSED.
     */
    private byte state;
    static final byte STATE_RAW = 0;
    static final byte STATE_PARSED = 1;

    public GostKeyEncoding(CardSession gostCodec, boolean useDefaultParams, byte state) {
        this.useDefaultParams = useDefaultParams;
        this.state = state;
        this.gostCodec = gostCodec;
    }

    public GostKeyEncoding(CardSession gostCodec, KeyInfo keyInfo, CryptoSettings keyParams, int extId, AlgParamSpec paramSpec, boolean useDefaultParams, byte state) {
        super(keyInfo, keyParams, null, paramSpec);
        this.extId = extId;
        this.useDefaultParams = useDefaultParams;
        this.state = state;
        this.gostCodec = gostCodec;
    }

    public boolean isDefaultParams() {
        return this.useDefaultParams;
    }

    public boolean isParsed() {
        // The literal 1 is the same value as STATE_PARSED.
        return this.state == 1;
    }

    public int getExtId() {
        return this.extId;
    }

    @Override
    public XmlElement toTree() {
        XmlElement node = super.toTree();
        // The tree built by the superclass must contain a "Key" child, which receives ext_id.
        node.getChild("Key").setAttribute("ext_id", Integer.toString(this.extId));

        return node;
    }

    public byte[] encode()
            throws IOException {
        // Byte layout: [0..1] system_id, [2..9] key_id, [10] parameter-set byte, [11..] alias
        // bytes.
        byte[] aliasData = WordSubstitutionCodec.encodeToBytes(this.keyInfo.key_alias);
        byte[] result = new byte[11 + aliasData.length];

        byte[] bytes = new byte[4];

        // Only the low 16 bits of system_id are kept; for example 0x00012345 is written as 0x23,
        // 0x45.
        writeIntBE(this.keyInfo.system_id, bytes, 0);
        result[0] = bytes[2];
        result[1] = bytes[3];

        bytes = new byte[8];

        // key_id is stored as a decimal string, so a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        writeLongBE(Long.parseLong(this.keyInfo.key_id), bytes, 0);

        System.arraycopy(bytes, 0, result, 2, 8);

        // The parameter-set OID is turned into its name and then into a single byte by the card
        // session.
        result[10] = this.gostCodec.parseKeyId(GostOidTable.getOidName(this.algParams.getOID()));

        System.arraycopy(aliasData, 0, result, 11, aliasData.length);

        return result;
    }

    @Override
    protected XmlElement encodeAlgParams() {
        XmlElement node = new XmlElement(true);
        node.setName("algorithm");

        node.setAttribute("name", "GOST R 34.10-2001");
        // When useDefaultParams is false the test parameter set is written as DEFAULT_1. Otherwise
        // the real parameter-set name is written.
        String ext = GostOidTable.getOidName(this.algParams.getOID());
        // With useDefaultParams true, even the test set is written under its own name, which
        // matches what decodeAlgParams reads back.
        if (!this.useDefaultParams && "id-GostR3410-2001-TestParamSet".equals(ext)) {
            ext = DEFAULT_PARAMS_NAME;
        }

        node.setAttribute("params_name", ext);

        return node;
    }

    @Override
    public void fromTree(XmlElement aNode)
            throws ParseException {
        super.fromTree(aNode);
        // Reads back the ext_id attribute that toTree writes.
        this.extId = aNode.getChild("Key").getIntAttribute("ext_id");
    }

    public void parseBytes(byte[] bytes)
            throws IOException {
        this.keyInfo = new KeyInfo();
        // Here the fields sit one byte later than in encode's output because byte 0 holds extId;
        // being a signed byte, a value above 127 becomes negative.
        this.extId = bytes[0];

        this.keyInfo = new KeyInfo();

        // Masking stops sign extension; bytes 0x23, 0x45 give 0x2345, which is 9029.
        this.keyInfo.system_id = (bytes[1] & 0xFF) << 8 | bytes[2] & 0xFF;
        this.keyInfo.key_id = Long.toString(readLongBE(bytes, 3));
        byte b = bytes[11];

        // The byte at offset 11 is mapped back to a parameter-set name by the card session before
        // the spec is looked up.
        this.algParams = GostOidTable.getParamSpec(this.gostCodec.formatKeyId(b));

        // Everything from offset 12 on is the alias, so the input must be at least 12 bytes long.
        byte[] aliasData = new byte[bytes.length - 12];

        System.arraycopy(bytes, 12, aliasData, 0, aliasData.length);

        this.keyInfo.key_alias = WordSubstitutionCodec.decodeToString(aliasData);
        this.state = 1;
    }

    @Override
    protected AlgParamSpec decodeAlgParams(XmlElement keyElement) {
        String algParamsName = keyElement.getAttribute("params_name");

        // Mirrors encodeAlgParams: without explicit names, DEFAULT_1 stands for the test parameter
        // set.
        if ((!this.useDefaultParams) && (DEFAULT_PARAMS_NAME.equals(algParamsName))) {
            return GostOidTable.getParamSpec("id-GostR3410-2001-TestParamSet");
        }

        AlgParamSpec paramSpec = GostOidTable.getParamSpec(algParamsName);

        // Reading any set by its explicit name switches to writing explicit names from then on.
        if (!this.useDefaultParams) {
            this.useDefaultParams = true;
        }
        return paramSpec;
    }

    /**
     * Reads 8 bytes most significant first; for example 00 00 00 00 00 00 01 02 gives 258.
     */
    long readLongBE(byte[] data, int start) {
        long result = (data[(start + 7)] & 0xFFL) << 0;
        result += ((data[(start + 6)] & 0xFFL) << 8);
        result += ((data[(start + 5)] & 0xFFL) << 16);
        result += ((data[(start + 4)] & 0xFFL) << 24);
        result += ((data[(start + 3)] & 0xFFL) << 32);
        result += ((data[(start + 2)] & 0xFFL) << 40);
        result += ((data[(start + 1)] & 0xFFL) << 48);
        result += ((data[(start + 0)] & 0xFFL) << 56);
        return result;
    }

    /**
     * Writes the 8 bytes most significant first, the reverse of readLongBE.
     */
    void writeLongBE(long value, byte[] buffer, int start) {
        buffer[(start + 7)] = ((byte) (int) (value >>> 0));
        buffer[(start + 6)] = ((byte) (int) (value >>> 8));
        buffer[(start + 5)] = ((byte) (int) (value >>> 16));
        buffer[(start + 4)] = ((byte) (int) (value >>> 24));
        buffer[(start + 3)] = ((byte) (int) (value >>> 32));
        buffer[(start + 2)] = ((byte) (int) (value >>> 40));
        buffer[(start + 1)] = ((byte) (int) (value >>> 48));
        buffer[(start + 0)] = ((byte) (int) (value >>> 56));
    }

    int readIntBE(byte[] data, int start) {
        int result = data[(start + 3)] & 0xFF;
        result |= (data[(start + 2)] & 0xFF) << 8;
        result |= (data[(start + 1)] & 0xFF) << 16;
        // The top byte needs no mask, because shifting by 24 pushes every sign-extended bit out.
        result |= data[start] << 24;
        return result;
    }

    /**
     * Writes 4 bytes most significant first; encode keeps only the last two of them.
     */
    void writeIntBE(int value, byte[] buffer, int start) {
        buffer[(start + 3)] = ((byte) value);
        buffer[(start + 2)] = ((byte) (value >> 8));
        buffer[(start + 1)] = ((byte) (value >> 16));
        buffer[start] = ((byte) (value >> 24));
    }
}
