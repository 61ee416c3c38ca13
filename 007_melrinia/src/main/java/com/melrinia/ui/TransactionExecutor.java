/*
 * Runs a sequence of document commands one at a time, turning each into a ServiceRequest sent
 * through the TransportEngine singleton and keeping each command's result, in execution order, in
 * a list shared by the whole instance. Later commands can take a parameter from an earlier result
 * through a "REF-" property, which resolveParam and resolveReference look up by position or by
 * command id. Commands must therefore run on one instance, in dependency order. Every request
 * carries the client database session under "$client_db". Save, sign and delete failures raise
 * ServiceException, while the other commands store the exception as result content.
 */
package com.melrinia.ui;

import com.melrinia.util.transaction.Command;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.service.Response;
import com.melrinia.ui.ResourceHolder;
import com.melrinia.service.ObjectContent;
import com.melrinia.ui.ResponseSink;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class TransactionExecutor {

	private DatabaseSession clientDb;
	private ResponseSink connector;
	/**
	 * One result command per successfully executed command, in execution order; positional
	 * references index into it, and getResults hands out this same vector, not a copy.
	 */
	private Vector results = new Vector();
	
	public TransactionExecutor(DatabaseSession clientDb, ResponseSink connector) {
		this.clientDb = clientDb;
		this.connector = connector;
	}
	
	public Vector getResults() {
		return results;
	}

	/**
	 * Dispatches on the command name; an unknown name throws RuntimeException before anything is
	 * recorded.
	 */
	public void execute(Command command) throws ServiceException {
		Command res = null;
		String commandName = command.getName();
		
		SinkerServer.logMessage("[ExecuteTransaction]" + command);
		
		if("SAVE_DOC".equals(commandName)) {
			res = saveDoc(command); 
		} else if("HANDLE_DOC_LINKS".equals(commandName)) {
			res = handleDocLinks(command); 
		} else if("SIGN_DOC".equals(commandName)) {
			res = signDoc(command);
		} else if("DEL_DOC".equals(commandName)) {
			res = deleteDoc(command);
		} else if("SAVE_DOC_RCPT".equals(commandName)) {
			res = saveDocReceipt(command);
		} else if("SAVE_ATTACH".equals(commandName)) {
			res = saveAttach(command);
		} else if("SET_DOC_READED".equals(commandName)) {
			res = setDocReaded(command);
		} else if("CHANGE_DOC_STATE".equals(commandName)) {
			res = changeDocState(command);
		} else if("COPY_ATTACH".equals(commandName)) {
			res = copyAttach(command);
		} else {
			throw new RuntimeException("Unsupported command: " + commandName);
		}
		// The result is recorded only after the handler returns, so a handler that throws leaves
		// no entry, and later positional references such as {-1} then point at an earlier command.
		results.addElement(res);
	}

	/**
	 * Builds a header record from CT plus ID, CLIENT_COMMENT and O when they are non-empty, pairs
	 * it with the first content element as the document, and sends the pair wrapped in one more
	 * vector.
	 */
	private Command saveDoc(Command command) throws ServiceException {
		Vector params = command.getContents();
		// The properties are cloned so that adding the database session leaves the command's own
		// properties untouched.
		Properties props = (Properties)command.getProperties().clone();
		props.put("$client_db", clientDb);
		
		String ct = props.getProperty("CT");
		String id = props.getProperty("ID");
		String clientComment = props.getProperty("CLIENT_COMMENT");
		String o = props.getProperty("O");
		
		Vector requestData = new Vector();
		KeyValueContent header = new KeyValueContent(ct);
		header.putField("CT", ct);
		if(id != null && id.length() != 0)
			header.putField("ID", id);
		if(clientComment != null && clientComment.length() != 0)
			header.putField("CLIENT_COMMENT", clientComment);
		if(o != null && o.length() != 0)
			header.putField("O", o);
		
		Vector docv = new Vector();
		// The command must carry at least one content element; this lookup is outside the try
		// block, so a missing element escapes as a runtime exception.
		KeyValueContent doc = (KeyValueContent)params.elementAt(0);
		docv.addElement(header);
		docv.addElement(doc);
		
		requestData.addElement(docv);
		
		ServiceRequest req = new ServiceRequest(connector, command.getName(), props, requestData);
		Command executionResult = createResult(command);
		
		try {
			Response reply = TransportEngine.getInstance().send(req);
			
			// A vector reply starts with a status record: code "0" makes the second element the
			// result content, code "4" raises with the server's message, and any other code
			// raises. A non-vector reply is stored unchanged.
			if(reply.data instanceof Vector) {
				Vector recs = (Vector)reply.data;
				KeyValueContent statusRec = (KeyValueContent)recs.elementAt(0);
				String code = statusRec.getString("code");
				if("0".equals(code)) {
					executionResult.addContent(recs.elementAt(1));
				} else if("4".equals(code)) {
					throw new ServiceException(4, statusRec.getString("msg"));
				} else {
					throw new RuntimeException();
				}
			} else {
				executionResult.addContent(reply.data);
			}
			
			return executionResult;
			
		} catch(Exception e) {
			e.printStackTrace();
			throw new ServiceException(4, e.getMessage());
		}
		
	}

	/**
	 * CT, IDD and RECIPIENTS may come from earlier results; each must resolve to a non-null value,
	 * because Properties rejects null values and that check runs before the request is sent.
	 */
	private Command saveDocReceipt(Command command) {
		Vector params = command.getContents();
		Properties props = (Properties)command.getProperties().clone();
		props.put("$client_db", clientDb);
		
		String ct = resolveParam(command, "CT");
		String idd = resolveParam(command, "IDD");
		String recipients = resolveParam(command, "RECIPIENTS");
		
		props.put("Content-Type", ct);
		props.put("IDD", idd);
		props.put("RECIPIENTS", recipients);
		
		ServiceRequest req = new ServiceRequest(connector, command.getName(), props, params);
		Command ret = createResult(command);
		try {
			Response reply = TransportEngine.getInstance().send(req);
			ret.addContent(reply.data);
		} catch (Exception e) {
			e.printStackTrace();
			ret.addContent(e);
		}
		return ret;
	}

	/**
	 * LISTENER_ID and NOTIFIER_ID are resolved the same way and are likewise required to be
	 * non-null.
	 */
	private Command handleDocLinks(Command command) {
		Vector params = command.getContents();
		Properties props = (Properties)command.getProperties().clone();
		props.put("$client_db", clientDb);
		
		String listenerId = resolveParam(command, "LISTENER_ID");
		String notifierId = resolveParam(command, "NOTIFIER_ID");
		
		props.put("LISTENER_ID", listenerId);
		props.put("NOTIFIER_ID", notifierId);
		
		ServiceRequest req = new ServiceRequest(connector, command.getName(), props, params);
		Command ret = createResult(command);
		try {
			Response reply = TransportEngine.getInstance().send(req);
			ret.addContent(reply.data);
		} catch (Exception e) {
			e.printStackTrace();
			ret.addContent(e);
		}
		return ret;
	}

	/**
	 * Only ID may be a reference, so a signature can target a document saved earlier in the same
	 * sequence; the other fields are literal properties. Reply handling matches saveDoc.
	 */
	private Command signDoc(Command command) throws ServiceException {
		Properties props = (Properties)command.getProperties().clone();
		props.put("$client_db", clientDb);
		
		String ts = props.getProperty("TS");
		String sigd = props.getProperty("SIGD");
		String ct = props.getProperty("CT");
		String id = resolveParam(command, "ID");
		String keyId = props.getProperty("KEY_ID");

		KeyValueContent doc = new KeyValueContent(ct);
		doc.setField("TS", ts);
		doc.setField("ID", id);
		doc.setField("CT", ct);
		doc.setField("SIGD", sigd);
		doc.setField("KEY_ID", keyId);
		
		ServiceRequest req = new ServiceRequest(connector, "SIGN_DOC", props, doc);
		Command executionResult = createResult(command);
		
		try {
			Response reply = TransportEngine.getInstance().send(req);
			
			if(reply.data instanceof Vector) {
				Vector recs = (Vector)reply.data;
				KeyValueContent statusRec = (KeyValueContent)recs.elementAt(0);
				String code = statusRec.getString("code");
				if("0".equals(code)) {
					executionResult.addContent(recs.elementAt(1));
				} else if("4".equals(code)) {
					throw new ServiceException(4, statusRec.getString("msg"));
				} else {
					throw new RuntimeException();
				}
			} else {
				executionResult.addContent(reply.data);
			}
			
			return executionResult;
			
		} catch(Exception e) {
			e.printStackTrace();
			throw new ServiceException(4, e.getMessage());
		}
	}

	/**
	 * Sends only ID (possibly referenced) and CT, and interprets the reply as saveDoc does.
	 */
	private Command deleteDoc(Command command) throws ServiceException {
		Properties props = (Properties)command.getProperties().clone();
		props.put("$client_db", clientDb);
		
		String ct = props.getProperty("CT");
		String id = resolveParam(command, "ID");

		KeyValueContent doc = new KeyValueContent(ct);
		doc.setField("ID", id);
		doc.setField("CT", ct);
		
		ServiceRequest req = new ServiceRequest(connector, "DEL_DOC", props, doc);
		Command executionResult = createResult(command);
		
		try {
			Response reply = TransportEngine.getInstance().send(req);
			
			if(reply.data instanceof Vector) {
				Vector recs = (Vector)reply.data;
				KeyValueContent statusRec = (KeyValueContent)recs.elementAt(0);
				String code = statusRec.getString("code");
				if("0".equals(code)) {
					executionResult.addContent(recs.elementAt(1));
				} else if("4".equals(code)) {
					throw new ServiceException(4, statusRec.getString("msg"));
				} else {
					throw new RuntimeException();
				}
			} else {
				executionResult.addContent(reply.data);
			}
			
			return executionResult;
			
		} catch(Exception e) {
			e.printStackTrace();
			throw new ServiceException(4, e.getMessage());
		}
	}

	/**
	 * Sends only the first content element and ignores the reply, so a successful result has no
	 * content and a failed one holds the exception.
	 */
	private Command saveAttach(Command command) {
		Vector params = command.getContents();
		Properties props = (Properties)command.getProperties().clone();
		props.put("$client_db", clientDb);
		
		String docId = resolveParam(command, "DOC_ID");
		
		props.put("DOC_ID", docId);
		
		ServiceRequest req = new ServiceRequest(connector, command.getName(), props, params.get(0));
		Command ret = createResult(command);
		try {
			TransportEngine.getInstance().send(req);
		} catch (Exception e) {
			e.printStackTrace();
			ret.addContent(e);
		}
		return ret;
	}

	private Command setDocReaded(Command command) {
		Vector params = command.getContents();
		Properties props = (Properties)command.getProperties().clone();
		props.put("$client_db", clientDb);
		
		String ct = resolveParam(command, "CT");
		String id = resolveParam(command, "ID");
		String readed = resolveParam(command, "READED");
		
		props.put("Content-Type", ct);
		props.put("ID", id);
		props.put("READED", readed);
		
		ServiceRequest req = new ServiceRequest(connector, command.getName(), props, params);
		Command ret = createResult(command);
		try {
			Response reply = TransportEngine.getInstance().send(req);
			ret.addContent(reply.data);
		} catch (Exception e) {
			e.printStackTrace();
			ret.addContent(e);
		}
		return ret;
	}

	/**
	 * The id is copied only when it is not blank, so commands without a usable id can be
	 * referenced only by position.
	 */
	private Command createResult(Command command) {
		String commandId = command.getId();
		Command result = new Command(command.getName());
		if(commandId != null && commandId.trim().length() > 0)
			result.setId(commandId);
		return result;
	}
	
	/**
	 * A direct property wins. Otherwise "REF-" plus the name holds a reference expression. For
	 * example, REF-ID = "ID@{-1}[0]" takes field ID from content 0 of the last result. A result
	 * that is not a String fails the cast.
	 */
	private String resolveParam(Command command, String propName) {
		String value = command.getProperty(propName);
		if(value == null) {
			// check for reference
			value = command.getProperty("REF-" + propName);
			if(value != null) {
				value = (String)resolveReference(value);
			}
		}
		return value;
	}

	/**
	 * Parses references of the form [prop@]target[[index]]. The target is {n} for a position,
	 * empty for the last result, or otherwise a command id. With an index, the indexed content
	 * element is returned, or its field when prop is given. Without one, prop selects a property
	 * of the result ("*" for all of them), and no prop returns the result itself.
	 */
	private Object resolveReference(String ref) {
		try {
			Object val = null;
			
			String s = ref;
			
			String propName = null;
			String docNo = "-1";
			String paramNo = null;
			
			boolean pos = false;
			
			// parse reference
			int idx = s.indexOf("@");
			
			if(idx > 0) {
				propName = s.substring(0, idx);
				// A trailing "@", as in "ID@", leaves an empty target, which the empty-target
				// branch below treats as the last result.
				if(idx < (s.length()-1)) {
					s = s.substring(idx+1);
				} else {
					s = "";
				}
			}
			
			idx = s.indexOf("[");
			// The bracket must not be the first character left, so "ID@[0]" is taken as a lookup
			// of the command id "[0]".
			if(idx > 0) {
				paramNo = s.substring(idx+1, s.indexOf("]"));
				s = s.substring(0, idx);
			}
			
			idx = s.indexOf("{");
			if(idx > -1) {
				docNo = s.substring(idx+1, s.indexOf("}"));
				pos = true;
			} else if(s.trim().length() == 0) {
				pos = true;
				docNo = "-1";
			} else {
				docNo = s;
			}
			
			Command referencedResult=null;
			
			if(pos) {
				int no = Integer.parseInt(docNo);
				if(no < 0) {
					// A negative position counts from the end: with five results, -1 gives index 4
					// and -2 gives index 3. An out-of-range position throws from the vector.
					referencedResult = (Command)results.elementAt(results.size()+no);
				} else {
					referencedResult = (Command)results.elementAt(no);
				}
			} else {
				// An id lookup takes the first result whose id matches.
				for(int i=0;i<results.size()&&referencedResult==null;i++) {
					Command r = (Command)results.elementAt(i);
					if(r != null && docNo.equals(r.getId())) {
						referencedResult = r;
					}
				}
			}
			
			if(referencedResult == null) {
				throw new RuntimeException(ref);
			}
			
			if(paramNo != null) {
				
				int idxv = Integer.parseInt(paramNo);
				
				Object value = referencedResult.getContents().elementAt(idxv);
				
				if(propName != null && propName.trim().length() != 0) {
					if(value instanceof ObjectContent) {
						val = ((ObjectContent)value).getFieldValue(propName);
					} else if(value instanceof ResourceHolder) {
						ResourceHolder rh = (ResourceHolder)value;
						// "STREAM" opens a new stream on the resource, and "*" returns all of its
						// properties. A parameter that is neither a ObjectContent nor a
						// ResourceHolder yields null when a property name is given.
						if("STREAM".equals(propName)) {
							val = rh.openStream();
						} else if("*".equals(propName.trim())) {
							val = rh.getProperties();
						} else {
							val = rh.getProperty(propName);
						}
					}
				} else {
					val = value;
				}
				
			} else if(propName != null && propName.trim().length() != 0) {
				if("*".equals(propName.trim())) {
					val = referencedResult.getProperties();
				} else {
					val = referencedResult.getProperty(propName);
				}
			} else {
				val = referencedResult;
			}
			
			return val;
			
		} catch(IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Unlike most handlers, this one reads only literal properties, with no REF- resolution, and
	 * maps a non-empty CT onto Content-Type.
	 */
	private Command changeDocState(Command command) {
		Vector params = command.getContents();
		Properties props = (Properties)command.getProperties().clone();
		props.put("$client_db", clientDb);
		
		String ct = props.getProperty("CT");
		if(ct != null && ct.length() != 0)
			props.put("Content-Type", ct);
		String idd = props.getProperty("IDD");
		if(idd != null && idd.length() != 0)
			props.put("IDD", idd);
		String state = props.getProperty("STATE");
		if(state != null && state.length() != 0)
			props.put("STATE", state);
		String motive = props.getProperty("MOTIVE");
		if(motive != null && motive.length() != 0)
			props.put("MOTIVE", motive);
		
		ServiceRequest req = new ServiceRequest(connector, "CHANGE_DOC_STATE", props, params);
		Command ret = createResult(command);
		try {
			Response reply = TransportEngine.getInstance().send(req);
			ret.addContent(reply.data);
		} catch (Exception e) {
			e.printStackTrace();
			ret.addContent(e);
		}
		return ret;
	}

	/**
	 * Sends an empty content vector; the target document comes only from DOC_ID, which is usually
	 * a reference to a document saved earlier in the sequence.
	 */
	private Command copyAttach(Command command) {
		Properties props = (Properties)command.getProperties().clone();
		props.put("$client_db", clientDb);
		
		String docId = resolveParam(command, "DOC_ID");
		
		props.put("DOC_ID", docId);
		
		ServiceRequest req = new ServiceRequest(connector, command.getName(), props, new Vector());
		Command ret = createResult(command);
		try {
			Response reply = TransportEngine.getInstance().send(req);
			ret.addContent(reply.data);
		} catch (Exception e) {
			e.printStackTrace();
			ret.addContent(e);
		}
		return ret;
	}

}
