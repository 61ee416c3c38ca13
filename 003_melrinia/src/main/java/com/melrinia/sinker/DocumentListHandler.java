/*
 * Gathers documents of several types into one list response, using filters taken from request
 * parameters. Date bounds and a free query are joined into one filter string, and status codes are
 * parsed into one array; both are reused for every document type. For each type, the next "/"
 * group of Fields is paired by position with the Map aliases, and the inherited loadDocuments is
 * called. The rows from each call are added to a single result.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ExpressionBuilder;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.document.DefaultContent;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

// Loads the documents of the requested types into one list
public class DocumentListHandler extends DocumentListLoader {
	// ---------------------------------------------
	@Override
	public ServiceResponse load(ServiceRequest3 req) 
	throws com.melrinia.sinker.SinkerException {
		Properties params = req.params;
		DatabaseConnection clientDb = (DatabaseConnection)params.get("$client_db");
		String data = params.getProperty( "doc_types" );
		String filter = params.getProperty( "Filter" );
		// A missing doc_types stops the request with code 4 before any other parameter is read.
		if (data == null) {
			throw new com.melrinia.sinker.SinkerException(4,
								com.melrinia.util.Messages.getMessage("EmptyCategory"));
		}
		String docTypes[] = data.split( ";" );
		// The i-th "/" group belongs to the i-th document type, so fewer groups than types makes
		// nextToken throw.
		StringTokenizer fieldsTk = new StringTokenizer( params.getProperty( "Fields" ), "/" );
		String aliases[] = params.getProperty( "Map" ).split( ";" );
		String filterQueryStr = null;
		String statuses = params.getProperty("STATUS");
		Integer statusesArr[] = null;
		// For example, STATUS "1;3" gives [1, 3], and a non-numeric token throws
		// NumberFormatException.
		if (statuses != null) {
			StringTokenizer stz = new StringTokenizer(statuses, ";");
			int cnt = stz.countTokens();
			statusesArr = new Integer[cnt];
			for (int i = 0; i < cnt; i++) {
				statusesArr[i] = new Integer(stz.nextToken());
			}
		}
		String start = params.getProperty( "BDate" );
		String end = params.getProperty( "EDate" );
		String query = params.getProperty( "QUERY" );
		filterQueryStr = null;
		// Empty strings are skipped like nulls, so BDate a, EDate b and QUERY q give "[0]>='a' &&
		// [0]<='b' && q".
		if (start != null && start.length() != 0) {
			filterQueryStr = "[0]>='" + start + "'";
		}
		if (end != null && end.length() != 0) {
			if (filterQueryStr != null) {
				filterQueryStr = filterQueryStr + " && [0]<='" + end + "'";
			} else {
				filterQueryStr = "[0]<='" + end + "'";
			}
		}
		if( query != null && query.length() != 0) {
			if (filterQueryStr != null) {
				filterQueryStr += (" && " + query);
			} else {
				filterQueryStr = query; 
			}
		}
		// -------------------------------------------------------------------------------------------------------------------------
		ContentResult result = new ContentResult();
		result.header = new DefaultContent( "Cp1251" );
		result.header.add("Filter", filter);
		result.rows = new Vector();
		for (int i = 0; i < docTypes.length; i++) {
			String fields[] = fieldsTk.nextToken().split( ";" );
			// create map
			Hashtable map = new Hashtable();
			int j = 0;
			// Field j maps to alias j, so more fields than aliases throws
			// ArrayIndexOutOfBoundsException.
			for (String fld : fields){
				map.put(fld, aliases[j++]);
			}

			//Ищем описание
			if (com.melrinia.sinker.Handler.getDocDefenition(docTypes[ i ]) == null) {
				throw new com.melrinia.sinker.SinkerException(4,
						com.melrinia.util.Messages.getMessage("UnknownDocumentType", docTypes[i]));
			}
			// The expression is built again for each type because the builder takes the document
			// type.
			String filterQuery = new ExpressionBuilder(docTypes[i], filterQueryStr, "xcont").build();
			String FilterId = params.getProperty( "FilterId" );
			DocumentListFilter flr = new DocumentListFilter();
			flr.filterId = FilterId;
			flr.statuses = statusesArr;
			flr.query = filterQuery;
			flr.linksMode = "no_filter";
			String login = params.getProperty("LOGIN");
			Vector docs = loadDocuments(clientDb, docTypes[i], map, flr, login);
			// merge results
			for (j = 0; j < docs.size(); j++) {
				Object row = docs.elementAt( j );
				result.rows.addElement( row );
			}
		}
		// -------------------------------------------------------------------------------------------------------------------------
		return new ServiceResponse( req.uid, result, "list" );
	}
	// --------------------------------------------------------------------

} // end class DocumentListHandler
