/*
 * Turns persistent documents into Content maps for a web document list and collects them in an
 * internal list that grows with each append call and is read back through getVector. append may
 * skip a letter depending on the inbox/outbox filter. It fills the configured columns from the
 * document's fields and adds status flags and a status string with signature counts. It then adds
 * identifiers, the version, attribute markers and the time taken from the last history line.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.core.sign.SignNumHelper;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.web.protocol.Content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class DocumentListBuilderWeb {
	private IJeevesDao clientDao;
	/**
	 * Maps each output key to either a plain field index such as "3" or a template such as "{1}
	 * {2}". Hashtable key order is unspecified, so keys are written in no fixed order.
	 */
	private Hashtable mapTable;
	private String filterId;
	private List<Content> vector = new ArrayList<>();

	private static final List<String> READABLE_DOCUMENTS = Arrays.asList(
			"doc/incoming_encashed_contract", 
			"doc/incoming_payment_request",
			"doc/bargain_confirmation",
			"doc/balance_confirmation",
			"doc/notice",
			"doc/cash_report", 
			"doc/statement",
			"doc/corp_card_statement",
			"doc/investment_notice",
			"doc/currency_transit_notify",
			"doc/curm_operation_detail_req",
			"doc/curm_operation_detail_inc");

	public DocumentListBuilderWeb(IJeevesDao clientDao, Hashtable mapTable, String filterId) {
		this.clientDao = clientDao;
		this.mapTable = mapTable;
		this.filterId = filterId;
	}

	public void append(Long documentId, PersistentDocument oD) throws CountersException, SinkerException {
		String type = oD.getType();
		
		// Letters are filtered only when a filter is set: "outbox" drops letters whose OWN is "B",
		// and "inbox" keeps only those. Any other filter value, or any other type, passes through.
		if (filterId != null && "doc/letter".equals(type)) {
			String own = oD.getAttribule("OWN");
			
			if ("outbox".equals(filterId) && "B".equals(own))
				return;
			
			if ("inbox".equals(filterId) && !"B".equals(own))
				return;
		}
		
		Object[] fields = oD.getContent();
		
		Content result = new Content();
		result.put("Content-Type", type);
		ContentMeta collector = ContentConverter.getDocDef(type);
		Enumeration mapEnum = mapTable.keys();
		while (mapEnum.hasMoreElements()) {
			String key = (String) mapEnum.nextElement();
			String values = (String) mapTable.get(key);
			String value;
			if (values.contains("{")) {
				// template: each {n} is replaced by the value of field n
				StringBuilder b = new StringBuilder();
				for(int i=0; i< values.length(); i++) {
					char c = values.charAt(i);
					if (c == '{') {
						int j = values.indexOf('}', i);
						String fieldName = values.substring(i+1, j);
						// Template fields default to "" when absent. Example: "N{0}/{3}" becomes
						// "N", field 0, "/", field 3.
						String fieldValue = collector.getStringValue(Integer.parseInt(fieldName), fields, "");
						b.append(fieldValue);
						// Jumping to the closing brace lets the loop increment move past it, so
						// the brace itself is never copied.
						i=j;
					} else {
						b.append(c);
					}
				}
				value = b.toString();
			} else
				value = collector.getStringValue(Integer.parseInt(values), fields);
			result.put(key, value);
		}

		Status status = Status.valueOf(oD.getStatus());
		
		// Waiting for commit takes precedence and sets both S=2 and SS=1. Otherwise only the
		// listed local statuses get S=1, and all other statuses leave S unset.
		if (oD.isWaitCommit()) {
			result.put("S", "2");
			result.put("SS", "1");
		} else if (Arrays.asList(Status.NEW_LOCAL, Status.ON_SIGN_LOCAL, Status.DELETED_LOCAL, Status.PATTERN_LOCAL, Status.DELETED_PATTERN_LOCAL, Status.EXECUTED_LOCAL, Status.REJECTED_LOCAL, Status.ON_SUBMIT_LOCAL, Status.DRAFT_LOCAL, Status.DELETED_DRAFT_LOCAL).contains(status)) {
			result.put("S", "1");
		}
		
		result.put("CT", type);
		
		result.put("ST", makeStatusString(oD));
		
		String docEntryId = Long.toString(documentId);
		result.put("ID", docEntryId);
		result.put("EXT_ID", oD.getExternalID());

		result.put("V", Integer.toString(oD.getVersion()));
		String attr = oD.getAttribule("A");
		if (attr != null && attr.length() > 0)
			result.put("A", "1");
		
		attr = oD.getAttribule("R");

		// R=0 is written only when the R attribute is empty and the list is the inbox or the type
		// is one of the readable documents.
		if ((attr == null || attr.length() == 0) && ("inbox".equals(filterId) || READABLE_DOCUMENTS.contains(type) )) {
			result.put("R", "0");
		}
		
		result.put("T", getLastStateTime(oD.getAttribule("H")));
		result.put("COM", oD.getAttribule("CC"));

		result.put("OWNER_ID", Long.toString(oD.getOwnerId()));
		result.put("C", oD.getAttribule("C"));
		
		vector.add(result);
	}

	public List<Content> getVector() {
		return vector;
	}

	private String makeStatusString(PersistentDocument doc)
			throws CountersException, SinkerException {
		Status docStatus = Status.valueOf(doc.getStatus());
		if (docStatus == Status.UNKNOWN)
			return "";
		String type = doc.getType();
		boolean settingsDocument = ("doc/channels_settings"
				.equals(type) || type
				.startsWith("doc/delivery_"));
		if (docStatus != Status.ON_SIGN && docStatus != Status.ON_SIGN_LOCAL
				|| settingsDocument)
			return docStatus.toString();
		// The signed count is the number of set bits in the sign-group mask, so 0b101 gives 2. The
		// result then reads like "ON_SIGN;2/3", with "?" when the required number is -1.
		int signedCount = Integer.bitCount(doc.getSignGroups());
		int signCount = SignNumHelper.getSignNumForDocument(clientDao, doc);
		return docStatus + ";" + signedCount + "/"
				+ (signCount == -1 ? "?" : Integer.valueOf(signCount));
	}

	private String getLastStateTime(String history) {
		if (history == null)
			return "";
		// Only the last history line is used. Its second tab-separated token must look like
		// key=value, and the trimmed value is returned. Example: "x\tT=10:15\ty" gives "10:15".
		// Any other shape gives "".
		int pos = history.lastIndexOf('\n');
		if (pos != -1)
			history = history.substring(pos + 1);
		StringTokenizer ms = new StringTokenizer(history, "\t");
		if (ms.countTokens() < 2)
			return "";
		ms.nextToken();
		String s = ms.nextToken();
		if ((pos = s.indexOf("=")) == -1)
			return "";
		return s.substring(pos + 1).trim();
	}
}
