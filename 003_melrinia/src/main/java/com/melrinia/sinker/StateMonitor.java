/*
 * Reports, per document type, how many documents in the client database have one of a listed set
 * of statuses. load splits the DOC_TYPES parameter on ';' and reads the client creation date once
 * through getCreationDate. It then calls countPending for each type and stores each count under
 * the type name in the result content. A missing connection or an empty type list fails with code
 * 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.PersistentDocument;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Анализ состояния документов
 */
public class StateMonitor implements DataLoader {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy");

	@Override
	public boolean isReusable() {
		return true;
	}

	@Override
	public ServiceResponse load( ServiceRequest3 request) throws SinkerException {
		DatabaseConnection connection = (DatabaseConnection)request.params.get("$client_db");
		if( connection == null)
			throw new SinkerException( 4, Messages.getMessage( "SyncPlease"));

		// посчитаем документы каждого из заданных типов
		String docList = request.params.getProperty( "DOC_TYPES");
		if( docList == null || docList.length() == 0)
			throw new SinkerException( 4, Messages.getMessage( "NoStateMonitorParam"));

		StringTokenizer types = new StringTokenizer( docList, ";");
		DefaultContent result = new DefaultContent( "");
		String curDocType;
		Date creationDate = getCreationDate( connection);
		while( types.hasMoreElements()) {
			// Tokens are trimmed, so "a; b" counts types "a" and "b".
			curDocType = types.nextToken().trim();
			result.set( curDocType, Integer.toString( countPending( curDocType, connection, creationDate)));
		}
		return new ServiceResponse( request.uid, result, "object");
	}

	protected int countPending( String docType, DatabaseConnection connection, Date creationDate) throws SinkerException {
		int result = 0;
		try {
			// The two agreement types match statuses 1002 to 1005; every other type matches 2, 11
			// and 1002.
			String whereClause = docType.equals("doc/deposit_agreement") || docType.equals("doc/cash_management_agreement") ?
				"type=={0} && (status==1002 || status==1003 || status==1004 || status==1005)" :
				"type=={0} && (status==2 || status==11 || status==1002)";
			// When a creation date is known, documents are further limited to xcont.0 on or after
			// it, bound as parameter 1.
			if( creationDate != null)
				whereClause += " && xcont.0>={1}";

			ObjectQuery query = new ObjectQuery( PersistentDocument.class, whereClause).
				setParameter( 0, docType);
			if( creationDate != null)
				query.setParameter( 1, creationDate);

			SortableObjectSet queryResult = connection.query( query);

			Enumeration queryResultIter = queryResult.enumerate();
			PersistentDocument document;
			String attr;
			while( queryResultIter.hasMoreElements()) {
				document = (PersistentDocument)queryResultIter.nextElement();
				attr = document.getAttribule( "OWN");
				// Only documents whose OWN attribute is "B" are counted, and of those, ones with R
				// equal to "1" are skipped. result++ sits inside the OWN block, so other documents
				// never add to the count.
				if( attr != null && attr.equals( "B")) {
					attr = document.getAttribule( "R");
					if( attr != null && attr.equals( "1"))
						continue;
				result++;
				}
			}
		} catch( DocSyncException e) {
			Handler.writeLog( "StateMonitor: " + Messages.getMessage( "CanNotLoadDocument"), e);
			throw new SinkerException( 4, Messages.getMessage( "CanNotLoadDocument"), e);
		}
		return result;
	}

	/**
	 * Reads the first ClientInfo record, parses its content as XML and returns the VAL of the attr
	 * element named CREATION_DATE. Any failure prints the stack trace and returns null, for
	 * example no record, no such attr or an unparseable date. A null date makes countPending leave
	 * out the date clause.
	 */
	protected Date getCreationDate( DatabaseConnection connection) {
		try {
			ObjectQuery query = new ObjectQuery( ClientInfo.class, null);
			SortableObjectSet info = connection.query( query);
			ClientInfo clientInfo = (ClientInfo)info.getObject( 0);
			XmlElement clientInfoXML = new XmlElement().parse( clientInfo.content);
			String creationDateStr = clientInfoXML.select( "attr[@NAME=CREATION_DATE]").getAttribute( "VAL");
			return dateFormat.parse( creationDateStr);
		} catch( Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
