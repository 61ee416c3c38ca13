package com.melrinia.net.gsl;

import com.melrinia.security.rsa.RSAKeyParam;
import com.melrinia.security.rsa.server.RSAPrivateKey;
import com.melrinia.security.rsa.server.RSAPublicKey;
import com.melrinia.util.Utils;
import com.melrinia.util.XmlElement;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
* Container class holding a set of RSA key pairs, ordered from newest to
* oldest, which can be read from and written to a stream.
*/
public class GSLKeyStore
{
	// XML parsing constants
	private static final String ELEMENT_KEYSTORE = "keystore";
	private static final String ELEMENT_KEYPAIR = "keypair";
	private static final String ELEMENT_PUBLICEXPONENT = "PublicExponent";
	private static final String ELEMENT_MODULUS = "Modulus";
	private static final String ELEMENT_RSAPARAMP = "RSAParamP";
	private static final String ELEMENT_RSAPARAMQ = "RSAParamQ";
	private static final String ELEMENT_PRIVATEEXPONENT = "PrivateExponent";

	private static final String ATTR_ID="id";
	
	private Vector keyPairRecords = new Vector();
	
	/** Constructor. Initializes its internal state. */
	public GSLKeyStore()
	{
	}
	
	public void addKeyPair(KeyPair keyPair)
	{
		addKeyPairRecord(new KeyPairRecord(keyPair));
	}
	
	public Enumeration getKeyPairRecords()
	{
		return keyPairRecords.elements();
	}
	
	public int getSize()
	{
		return keyPairRecords.size();
	}
	
	public KeyPair getNewestKeyPair()
	{
		if(keyPairRecords.size()>0)
		{
			KeyPairRecord kpr=(KeyPairRecord)keyPairRecords.firstElement();
			return kpr.getKeyPair();
		}
		
		return null;
	}
	
	/**
	* This method reads keystore from stream using one of supported formats.
	* This method will check stream format and read from it either XML or
	* properties based keystore.
	* @see #write(java.io.OutputStream)
	*/
	public void read(InputStream inputStream) throws IOException
	{
		// The pushback capacity of 5 matches the header peek below, so all 5 bytes can be unread.
		PushbackInputStream pbis=new PushbackInputStream(inputStream,5);
		// read string with format identifier
		byte bf[]=new byte[5];
		int n=0;
		int r;
		// The loop stops at 5 bytes or at end of stream. Fewer than 5 bytes means the stream is
		// too short for either format.
		while( (n<5) && ((r=pbis.read(bf,n,5-n))>=0) )
			n+=r;
		if(n<5)
			throw new EOFException("Premature end of stream while reading header");
		
		// The peeked bytes go back so that the chosen parser sees the whole stream, including the
		// "<?xml" header.
		pbis.unread(bf); // put bytes back to stream
		
		// The bytes are decoded with the platform charset, but the check only compares ASCII
		// letters without regard to case.
		String format=new String(bf);
		if(format.equalsIgnoreCase("<?xml"))
			readAsXML(pbis); // read as XML file
		else
			readAsProperties(pbis); // read as properties
	}

	/**
	* Method writes keystore content to output stream using XML based format.
	* @see #read(java.io.InputStream)
	*/
	public void write(OutputStream os) throws IOException
	{
		OutputStreamWriter osw = new OutputStreamWriter(os,"UTF-8");
		osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		osw.write("<"+ELEMENT_KEYSTORE+">\n");

		// Records are written from the last (oldest) to the first. read() re-sorts them by id, so
		// file order does not matter.
		for(int i=getSize()-1;i>=0;--i)
		{
			KeyPairRecord kpr=(KeyPairRecord)keyPairRecords.elementAt(i);
			RSAPublicKey rsapKey=(RSAPublicKey)kpr.getKeyPair().getPublic();
			RSAPrivateKey rsapvtKey=(RSAPrivateKey)kpr.getKeyPair().getPrivate();

			osw.write("    <"+ELEMENT_KEYPAIR+" "+ATTR_ID+"=\""+
				kpr.getTimestamp()+"\">\n");
			writeAsBigInteger(osw,ELEMENT_PUBLICEXPONENT,
				rsapKey.getPublicExponent());
			writeAsBigInteger(osw,ELEMENT_MODULUS,
				rsapKey.getModulus());
			writeAsBigInteger(osw,ELEMENT_RSAPARAMP,
				rsapvtKey.getParams().getP());
			writeAsBigInteger(osw,ELEMENT_RSAPARAMQ,
				rsapvtKey.getParams().getQ());
			writeAsBigInteger(osw,ELEMENT_PRIVATEEXPONENT,
				rsapvtKey.getPrivateExponent());
			osw.write("    </"+ELEMENT_KEYPAIR+">\n");
		}

		osw.write("</"+ELEMENT_KEYSTORE+">\n");

		osw.flush();
	}
	
	private void writeAsBigInteger(OutputStreamWriter out,String name,
		BigInteger b) throws IOException
	{
		out.write("        <"+name+">");
		// toByteArray is two's complement and may carry a leading zero byte. new BigInteger(bytes)
		// on reading gives back the same positive value.
		out.write(Utils.bytesToHex(b.toByteArray()));
		out.write("</"+name+">\n");
	}

	/**
	* Method is used by read and adhere ideology of adding new entity
	* to keyPairRecords collection. It extracts all other tasks, which should
	* be done in read like raw parsing of streams of different formats.
	*/
	private void addKeyPairRecord(KeyPairRecord kpr)
	{
		// The list is kept in descending timestamp order, so firstElement() is the newest.
		if(keyPairRecords.size()==0)
		{
			// first key to insert
			keyPairRecords.addElement(kpr);
			return; 
		}
		
		// perform binary search, newest records first
		long timestamp=kpr.getTimestamp(); // cache 
		// Binary search for the insertion point in the descending list. For example, inserting 15
		// into [30,20,10] gives pos=1, t=-5, a=2; then pos=2, t=5, b=2; so it lands at index 2.
		int a=0,b=keyPairRecords.size();
		int pos;
		while(a<b)
		{
			pos=(a+b)/2;
			long t=timestamp-
				((KeyPairRecord)keyPairRecords.elementAt(pos)).getTimestamp();
				
			// An equal timestamp is inserted just before the matching record and does not replace
			// it, so duplicates are kept.
			if(t==0) // if keys have the same id then insert at place of matching one
			{
				a=b=pos;
			}
			else if(t<0)
				a=pos+1;
			else
				b=pos;
		}
		
		keyPairRecords.insertElementAt(kpr,a);
	}
	
	/**
	* Method reads XML based keystore from stream.
	*/
	private void readAsXML(InputStream is) throws IOException
	{
		XmlElement e=new XmlElement().read(new InputStreamReader(is));
		if(!e.getName().equalsIgnoreCase(ELEMENT_KEYSTORE))
			throw new IOException("Not a keystore file");
		
		for(Enumeration ee=e.enumerateChildren();ee.hasMoreElements();)
		{
			e=(XmlElement)ee.nextElement();
			if(e.getName().equalsIgnoreCase(ELEMENT_KEYPAIR))
				parseKeyPair(e);
		}
	}
	
	/**
	* Method is used for parsing and adding to internal collection kay pairs
	* from XML source.
	*/
	private void parseKeyPair(XmlElement e) throws IOException
	{
		String id=e.getStringAttribute(ATTR_ID);
		// A missing id falls back to the current time. A non-numeric id raises IOException.
		long timestamp=0;
		if(id!=null)
		{
			try { timestamp=Long.parseLong(id); }
			catch(NumberFormatException ee) { throw new IOException(ee.getLocalizedMessage()); }
		}

		BigInteger rsaParamP=getAsBigInteger(e,ELEMENT_RSAPARAMP,id);
		BigInteger rsaParamQ=getAsBigInteger(e,ELEMENT_RSAPARAMQ,id);
		BigInteger privateExponent=getAsBigInteger(e,ELEMENT_PRIVATEEXPONENT,id);
		BigInteger modulus=getAsBigInteger(e,ELEMENT_MODULUS,id);
		BigInteger publicExponent=getAsBigInteger(e,ELEMENT_PUBLICEXPONENT,id);

		RSAKeyParam rsakp=new RSAKeyParam(rsaParamP,rsaParamQ);
		RSAPrivateKey rsapvtk=new RSAPrivateKey(privateExponent,rsakp);
		RSAPublicKey rsapk=new RSAPublicKey(modulus,publicExponent);

		if(id!=null)
			addKeyPairRecord(new KeyPairRecord(timestamp,new KeyPair(rsapk,rsapvtk)));
		else	
			addKeyPairRecord(new KeyPairRecord(new KeyPair(rsapk,rsapvtk)));
	}

	private BigInteger getAsBigInteger(XmlElement e,String attr,String keyID)
		throws IOException
	{
		String idText="";
		if(keyID!=null)
			idText=" for keypair "+keyID;
			
		XmlElement ee=e.getSingleNode(attr);
		if(ee==null)
			throw new IOException("Parameter "+attr+" not found"+idText);

		String s=ee.getContent();
		if( (s==null) || (s.length()==0) )
			throw new IOException("Parameter "+attr+" is empty"+idText);

		// Invalid hex or an empty byte result shows up as IllegalArgumentException and is rethrown
		// as IOException naming the parameter.
		try { return new BigInteger(Utils.hexToBytes(s)); }
		catch(IllegalArgumentException ee1) { throw new IOException("Parameter "+attr+" is invalid"+idText+" ("+ee1.getLocalizedMessage()+")"); }
	}
	
	/**
	* Method reads properties list based keystore from stream.
	*/
	private void readAsProperties(InputStream is) throws IOException
	{
		Properties props=new Properties();
		// The properties format holds a single key pair, which always gets the current time as its
		// timestamp.
		props.load(is);

		BigInteger rsaParamP=getAsBigInteger(props,ELEMENT_RSAPARAMP);
		BigInteger rsaParamQ=getAsBigInteger(props,ELEMENT_RSAPARAMQ);
		BigInteger privateExponent=getAsBigInteger(props,ELEMENT_PRIVATEEXPONENT);
		BigInteger modulus=getAsBigInteger(props,ELEMENT_MODULUS);
		BigInteger publicExponent=getAsBigInteger(props,ELEMENT_PUBLICEXPONENT);

		RSAKeyParam rsakp=new RSAKeyParam(rsaParamP,rsaParamQ);
		RSAPrivateKey rsapvtk=new RSAPrivateKey(privateExponent,rsakp);
		RSAPublicKey rsapk=new RSAPublicKey(modulus,publicExponent);

		addKeyPairRecord(new KeyPairRecord(new KeyPair(rsapk,rsapvtk)));
	}

	private BigInteger getAsBigInteger(Properties props,String attr)
		throws IOException
	{
		String s=props.getProperty(attr);
		if(s==null)
			throw new IOException("Parameter "+attr+" not found");
		if(s.length()==0)
			throw new IOException("Parameter "+attr+" is empty");

		try { return new BigInteger(Utils.hexToBytes(s)); }
		catch(IllegalArgumentException e) { throw new IOException("Parameter "+attr+" is invalid ("+e.getLocalizedMessage()+")"); }
	}

	/**
	* This is container class for KeyPair and its timestamp.
	*/
	public static class KeyPairRecord
	{
		private long timestamp;
		private KeyPair keyPair;
		
		private KeyPairRecord(long timestamp,KeyPair keyPair)
		{
			this.timestamp=timestamp;
			this.keyPair=keyPair;
		}
		
		private KeyPairRecord(KeyPair keyPair)
		{
			// The timestamp is the creation time in milliseconds, so a record built this way
			// counts as the newest.
			this(new Date().getTime(),keyPair);
		}
		
		public long getTimestamp()
		{
			return timestamp;
		}
		
		public KeyPair getKeyPair()
		{
			return keyPair;
		}
	}
}
