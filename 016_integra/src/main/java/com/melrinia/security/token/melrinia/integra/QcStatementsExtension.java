/*
 * Decodes the QC statements extension as a SEQUENCE whose elements are each read with
 * QCStatement.codec, and keeps the result as one ASN1Sequence. Instances are compared, hashed and
 * printed by that sequence.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.SequenceParser;
import com.melrinia.util.PolicyOid;

//	QCStatements ::= SEQUENCE OF QCStatement

public class QcStatementsExtension extends Asn1Extension {

	private final ASN1Sequence statements;

	public final static PolicyOid oid = new PolicyOid("1.3.6.1.5.5.7.1.3");

	/**
	 * One parser is shared by every instance.
	 */
	private final static SequenceParser template	= new SequenceParser(QCStatement.codec);

	public QcStatementsExtension(Extension ext) throws DecodingException {
		super(ext, QcStatementsExtension.class, oid);
		//decode
		this.statements = ASN1Sequence.decode(template, ext.getValueBytes());
	}

	public QcStatementsExtension() {
		super(QcStatementsExtension.class);
		// The no-argument form starts with an empty statement sequence instead of null.
		this.statements	= new ASN1Sequence();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.statements == null) ? 0 : this.statements.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Requires the exact same class, so an instance of a subclass never equals an instance of
		// this class.
		if (this.getClass() != obj.getClass()) return false;
		QcStatementsExtension other = (QcStatementsExtension)obj;
		if (this.statements == null) {
			if (other.statements != null)
				return false;
		} else if (!this.statements.equals(other.statements))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("QCStatements [")
			.append("statements=").append(this.statements)
			.append("]")
			.toString();
	}

}
