package com.melrinia.security.token.melrinia.integra;

//	QCStatements ::= SEQUENCE OF QCStatement

public class QcStatementsExtension extends Asn1Extension {

	private final Asn1Encoder statements;

	public final static AlgorithmOid oid = new AlgorithmOid("1.3.6.1.5.5.7.1.3");

	/**
	 * Each statement in the sequence is decoded with the QCStatement template.
	 */
	private final static Asn1Encoder.SequenceTemplate template	= new Asn1Encoder.SequenceTemplate(QCStatement.template);

	public QcStatementsExtension(Extension ext) throws Asn1Exception {
		super(ext, QcStatementsExtension.class, oid);
		//decode
		this.statements = Asn1Encoder.decode(template, ext.getValue());
	}

	/**
	 * Starts with an empty statement list that has no extension value behind it.
	 */
	public QcStatementsExtension() {
		super(QcStatementsExtension.class);
		this.statements	= new Asn1Encoder();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.statements == null) ? 0 : this.statements.hashCode());
		return result;
	}

	/**
	 * Equality requires the exact same class and equal statement lists.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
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
