package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.BooleanValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A time stamp request from an entity for a time stamp response token.
 */
public class TimeStampReq extends TaggedPrimitive
{
    /**
     * Version is fixed at VERSION_1 and has no setter, so every encoded request carries version 1.
     */
    private final AsnInteger      version   = new AsnInteger((long) VERSION_1);
    private MessageImprint          messImpr;
    private PolicyOid    reqPolicy; // Optional
    private AsnInteger            nonce;     // Optional
    /**
     * A primitive boolean, so it is false unless set and is always written out by encode.
     */
    private boolean                 certReq; // DEFAULT FALSE
    private Extensions              extensions; // Optional, tagged [0]
    
    public final static int VERSION_1 = 1;
    
    //~ Static fields/initializers ===================================================================================================

    /** ASN.1 decoder */
    public final static Decoder2 DECODER = new RequestDecoder();

    //~ Constructors =================================================================================================================

    /**
     * Creates a new TimeStampReq object.
     */
    public TimeStampReq(MessageImprint messImpr)
    {
        super(TimeStampReq.class);
        this.debug("messImpr = " + messImpr);
        PKIXUtils.verifyNotNull(messImpr);
        this.messImpr = messImpr;
    }

	/**
	 * @return the messImpr
	 */
	public MessageImprint getMessImpr()
	{
		return messImpr;
	}

	/**
	 * @param messImpr the messImpr to set
	 */
	public void setMessImpr(MessageImprint messImpr)
	{
        this.debug("messImpr = " + messImpr);
        PKIXUtils.verifyNotNull(messImpr);
		this.messImpr = messImpr;
	}

	/**
	 * @return the reqPolicy
	 */
	public PolicyOid getReqPolicy()
	{
		return reqPolicy;
	}

	/**
	 * @param oid the reqPolicy to set
	 */
	public void setReqPolicy(PolicyOid oid)
	{
        this.debug("OID = " + oid);
		this.reqPolicy = oid;
	}
	
	/**
	 * Stores only the policy's OID. A null policy fails when getOid is called.
	 */
	public void setReqPolicy(TSAPolicyId policy)
	{
		this.debug("OID = " + policy.getOid());
		this.reqPolicy = policy.getOid();
	}
	
	/**
	 * @return the nonce
	 */
	public AsnInteger getNonce() {
		return nonce;
	}

	/**
	 * @param nonce the nonce to set
	 */
	public void setNonce(AsnInteger nonce) {
        this.debug("NONCE = " + nonce);
		this.nonce = nonce;
	}
	
	/**
	 * Generates nonce from the current time.
	 */
	public void generateNonce()
	{
        // The nonce is the decimal digits of the wall clock in milliseconds followed by the
        // nanoTime digits, joined as text. For example, "1700000000000" and "123456789" become the
        // integer 1700000000000123456789. That value goes beyond a long, so it relies on
        // AsnInteger parsing the string.
        final String time = String.valueOf(System.currentTimeMillis());
        final String nano = String.valueOf(System.nanoTime());
		this.nonce = new AsnInteger(time + nano);
	    this.debug("NONCE = " + this.nonce);
	}

	/**
	 * @return the certReq
	 */
	public boolean isCertReq() {
		return certReq;
	}

	/**
	 * @param certReq the certReq to set
	 */
	public void setCertReq(boolean certReq) {
        this.debug("certReq = " + certReq);
		this.certReq = certReq;
	}

	/**
	 * @return the extensions
	 */
	public Extensions getExtensions() {
		return extensions;
	}

	/**
	 * @param extensions the extensions to set
	 */
	public void setExtensions(Extensions extensions) {
        this.debug("EXTENSIONS = " + extensions);
		this.extensions = extensions;
	}

    /**
     * @return the version
     */
    public AsnInteger getVersion()
    {
        return version;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void encode(Asn1Tag oid, OutputStream out) throws IOException
	{
        final ASN1Sequence seq = new ASN1Sequence();
        
        seq.addRequired(this.version);
        seq.addRequired(messImpr);
        seq.addOptional(reqPolicy);
        seq.addOptional(nonce);
        // certReq is encoded even when false, although its ASN.1 default is FALSE.
        seq.addRequired(new BooleanValue(certReq));
        // Extensions are written under context tag [0] only when they are non-null.
        seq.addOptionalTagged(Asn1Tag.valueOf(0L), extensions);
        
        seq.encode(oid, out);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("TimeStampReq [version=");
		builder.append(version);
		builder.append(", messImpr=");
		builder.append(messImpr);
		builder.append(", reqPolicy=");
		builder.append(reqPolicy);
        builder.append(", nonce=");
        builder.append(nonce);
        builder.append(", certReq=");
        builder.append(certReq);
		builder.append(", exts=");
		builder.append(extensions);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Writes the full DER encoding of the request to the named path.
	 */
	public void writeToFile(String name) throws IOException
	{
		this.debug("PATH = " + name);
		PKIXUtils.writeFile(this.encode(), new File(name));
	}

	//-- STATIC METHODS -----------------------------------------------------
	/**
	 * Parses TimeStampReq instance from encoded TSQ bytes.
	 * 
	 * @param raw TSQ to be parsed
	 */
	public static TimeStampReq parse(byte[] raw) throws PKIXException {
        try {
            // The cast assumes RequestDecoder returns a TimeStampReq.
            return (TimeStampReq) BerUtil.decodeBytes(DECODER, raw);
        } catch (DecodingException e) {
            // ASN.1 decoding errors are wrapped as PKIXException with code 2.
            throw new PKIXException(2, e);
        }
	}
	
	/**
	 * Parses TimeStampReq instance from file holding TSQ.
	 * 
	 * @param path TSQ file path
	 * @throws IOException if file cannot be read or TSQ is not valid (PKIXException cause)
	 */
	public static TimeStampReq parse(File path) throws IOException {
		try {
			return parse(PKIXUtils.readFile(path));
		} catch (PKIXException e) {
			// Parse failures come back as IOException with the PKIXException kept as the cause, so
			// callers of the file overload handle a single exception type.
			throw new IOException("Error reading TSP request", e);
		}
	}
}
