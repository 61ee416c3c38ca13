package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.SequenceParser;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.QCStatement;

/**
 * <p> <code>QCStatements</code> extension implementation.</p>
 * <p>
 * <li> This extension has:</li>
 * <pre>
 * - OID            = "1.3.6.1.5.5.7.1.3"
 * - extensionValue = QCStatements ::= SEQUENCE OF QCStatement
 * </pre> 
 *
 */
public class QCStatements extends AbstractExtension {

    /**
     * Extension OID
     */
    public final static PolicyOid OID
    = new PolicyOid("1.3.6.1.5.5.7.1.3");

    /**
     * Unlike the other list extensions here, this one may be empty: the no-argument constructor
     * and removeStatement both allow zero statements.
     */
    private final ASN1Sequence statements;

    /**
     * Builds a SequenceParser over the QCStatement template directly, whereas the other lists use
     * ASN1Sequence.parserOf.
     */
    private static final SequenceParser templateId
    = new SequenceParser(QCStatement.TEMPLATE);


    /**
     * Create instance from encoded value
     * @param ext
     * @throws DecodingException
     */
    public QCStatements(Extension ext) throws DecodingException {
	super(ext, QCStatements.class, OID);

	statements = ASN1Sequence.decode(templateId, ext.getExtnValueBytes());
    }

    /**
     * Create empty list
     */
    public QCStatements() {
	super(QCStatements.class);
	// Starts empty; statements are added with addStatement before encoding.
	statements = new ASN1Sequence();
    }

    /**
     * Add new statement
     * @param qcStmt
     */
    public void addStatement(QCStatement qcStmt) {
	debug("statement = "+ qcStmt);
	PKIXUtils.verifyNotNull(qcStmt);

	statements.add(qcStmt);
    }


    /**
     * Get statement at specified INDEX
     * @param idx
     * @return
     */
    public QCStatement getStatement(int idx) {
	debug("INDEX = "+ idx);

	return (QCStatement) statements.get(idx);
    }

    /**
     * Replace statement at specified INDEX
     * @param qcStmt
     * @param idx
     */
    public void setStatement(QCStatement qcStmt, int idx) {
	debug("statement = "+ qcStmt + ", index = "  + idx);
	PKIXUtils.verifyNotNull(qcStmt);

	statements.set(qcStmt, idx);
    }


    /**
     * Remove statement at specified INDEX
     * @param idx
     */
    public void removeStatement(int idx) {
	debug("INDEX = " + idx);

	// No minimum-size check, so removing the last statement is allowed, and an empty SEQUENCE is
	// then encoded.
	statements.remove(idx);
    }

    /**
     * Number of statements contained
     * @return
     */
    public int size() {
	return statements.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Extension toExtension(boolean critical) {
	return createExtension(OID, critical, statements.encode());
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

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
	return "QCStatements [statements=" + statements + "]";
    }

}
