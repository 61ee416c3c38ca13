/*
 * Keeps a list of QcStatement entries as an ASN.1 sequence and converts it to and from an X.509
 * extension value. The no-argument constructor starts with an empty list, and removeStatement has
 * no one-element minimum. The list may therefore be empty when getExtension encodes it; the
 * decoding constructor fills it from an existing extension's bytes.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.QcStatement;

public class QCStatements extends ExtensionBase {

	public static final PolicyOid OID =
		new PolicyOid("1.3.6.1.5.5.7.1.3");

	/**
	 * The template wraps QcStatement.TEMPLATE via ASN1Sequence.template, so decoding yields a
	 * sequence of any number of statements.
	 */
	private static final TagTypeMap template = 
		new TagTypeMap(ASN1Sequence.template(QcStatement.TEMPLATE));
	
	/**
	 * The reference is final and its contents are edited in place; it is either decoded or empty
	 * at construction, and after that only the statement methods change it.
	 */
	private final ASN1Sequence statements;	
	
	public QCStatements(Extension extension) throws DecodingException {
		super(extension, QCStatements.class, OID);
		statements = 
			ASN1Sequence.decode(template, extension.getExtnValueBytes());
	}

	public QCStatements() {
		super(QCStatements.class);
		statements = new ASN1Sequence();
	}
	
    /**
     * Null is refused here and in setStatement, so every entry added through these methods is
     * non-null.
     */
    public void addStatement(QcStatement statement) {
    	debug("statement = " + statement);
    	PKIXUtils.verifyNotNull(statement);
		statements.add(statement);
	}
	
	public QcStatement getStatement(int index) {
		debug("INDEX = " + index);
		// The cast assumes each element is a QcStatement, which the typed add and set methods
		// ensure for entries added through them.
		return (QcStatement)statements.get(index);
	}
	
	public void setStatement(QcStatement statement, int index) {
		debug("statement = " + statement + ", index = " + index);
		PKIXUtils.verifyNotNull(statement);
		statements.set(statement, index);
	}
	
	public void removeStatement(int index) {
		debug("INDEX = " + index);
		statements.remove(index);
	}
	
	public int size() {
		return statements.size();
	}

	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, statements.encode());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((statements == null) ? 0 : statements.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QCStatements other = (QCStatements) obj;
		if (statements == null) {
			if (other.statements != null)
				return false;
		} else if (!statements.equals(other.statements))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "QCStatements [statements=" + statements + "]";
	}
    	
}
