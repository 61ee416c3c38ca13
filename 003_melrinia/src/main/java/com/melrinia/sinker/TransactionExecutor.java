/*
 * Executes command messages one at a time against the handler of the current IbtpSession, turning
 * each into a ServiceRequest3 whose cloned properties carry the client database taken from the
 * constructor properties. The reply to each command is wrapped in a CommandMessage and appended to
 * results in execution order. A later command can name an earlier reply through a REF- property,
 * so commands must run in dependency order. SAVE_DOC, SIGN_DOC and DEL_DOC raise SinkerException
 * code 4 on failure, while SAVE_DOC_RCPT and HANDLE_DOC_LINKS store the caught exception in the
 * reply.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.ObjectContent;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.CommandMessage;
import com.melrinia.util.IbtpSession;
import com.melrinia.util.PropertySource;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class TransactionExecutor {

	/**
	 * Passed as the first argument of every ServiceRequest3 built here.
	 */
	private ResultHandler connector;

	/**
	 * Source of the LOGIN, root, CLIENTID and SUBCLIENTID values copied into requests.
	 */
	private Properties properties;

	/** хранилище результатов выполнения транзакций */
	private Vector results = new Vector();

	/** коннект с БД */
	private DatabaseConnection clientDb;

	/**
	 * Конструктор
	 * 
	 * @param connector
	 * 
	 * @param properties
	 */
	public TransactionExecutor(ResultHandler connector, Properties properties) {
		// Read once; every request's cloned properties receive this same connection.
		clientDb = (DatabaseConnection) properties.get("$client_db");
		this.connector = connector;
		this.properties = properties;
	}

	/**
	 * Возвращает результаты выполнения транзакций
	 */
	public Vector getResults() {
		// Returns the live Vector that later calls append to and that reference resolution reads.
		return results;
	}

	public void executeTransaction(CommandMessage command) throws SinkerException {
		String result = null;
		CommandMessage cmd = null;

		String name = command.getName();

		Handler.writeLog("[ExecuteTransaction]" + command);

		if ("SAVE_DOC".equals(name)) {
			cmd = saveDocument(command);
		}

		else if ("HANDLE_DOC_LINKS".equals(name)) {
			cmd = handleDocLinks(command);
		}

		else if ("SIGN_DOC".equals(name)) {
			cmd = signDocument(command);
		}

		else if ("DEL_DOC".equals(name)) {
			cmd = deleteDocument(command);
		}

		else if ("SAVE_DOC_RCPT".equals(name)) {
			cmd = saveReceipt(command);
		}

		else {
			// A failing or unknown command appends nothing, so negative reference indices count
			// back from the last command that succeeded.
			throw new RuntimeException("Unsupported command: " + name);
		}

		results.addElement(cmd);
	}

	private CommandMessage saveDocument(CommandMessage command)
			throws SinkerException {
		Vector params = command.getElements();
		// Cloning keeps the added $client_db and LOGIN entries out of the command's own
		// properties.
		Properties cprops = (Properties) command.getProperties().clone();
		cprops.put("$client_db", clientDb);

		if (this.properties.get("LOGIN") != null) {
			cprops.put("LOGIN", this.properties.get("LOGIN"));
		}

		String docType = cprops.getProperty("CT");
		String docId = cprops.getProperty("ID");
		String clc = cprops.getProperty("CLIENT_COMMENT");
		String o = cprops.getProperty("O");

		Vector v = new Vector();

		// The header is typed by CT and always holds CT; ID, CLIENT_COMMENT and O are added only
		// when they are non-empty.
		DefaultContent meta_header = new DefaultContent(docType);
		meta_header.add("CT", docType);
		if (docId != null && docId.length() != 0) {
			meta_header.add("ID", docId);
		}
		if (clc != null && clc.length() != 0) {
			meta_header.add("CLIENT_COMMENT", clc);
		}
		if (o != null && o.length() != 0) {
			meta_header.add("O", o);
		}

		Vector elements = new Vector();

		// The command's first element must be a DefaultContent; the request body is a Vector
		// holding one Vector of [header, content].
		DefaultContent doc_content = (DefaultContent) params.elementAt(0);

		elements.addElement(meta_header);
		elements.addElement(doc_content);

		v.addElement(elements);

		ServiceRequest3 request = new ServiceRequest3(connector, command
				.getName(), cprops, v);

		return sendRequest(command, request);
	}

	private CommandMessage saveReceipt(CommandMessage command) {
		Vector params = command.getElements();
		Properties cprops = (Properties) command.getProperties().clone();
		cprops.put("$client_db", clientDb);

		// These values may be given directly or as REF- references to earlier replies; each must
		// resolve to a value, since the Hashtable-based Properties rejects null values.
		String docType = getParam(command, "CT");
		String idd = getParam(command, "IDD");
		String recipients = getParam(command, "RECIPIENTS");

		cprops.put("Content-Type", docType);
		cprops.put("IDD", idd);
		cprops.put("RECIPIENTS", recipients);

		ServiceRequest3 request = new ServiceRequest3(connector,
				command.getName(), cprops, params);

		CommandMessage rm = createResponse(command);

		// Failures are not thrown: the exception itself becomes the reply element, so later
		// references see it instead of data.
		try {
			ServiceResponse serviceResponse = IbtpSession.getInstance()
					.getHandler().doRequest(request);

			Object o = serviceResponse.data;
			rm.addElement(o);

		} catch (Exception e) {
			e.printStackTrace();
			rm.addElement(e);
		}

		return rm;
	}

	private CommandMessage handleDocLinks(CommandMessage command) {
		Vector params = command.getElements();
		Properties cprops = (Properties) command.getProperties().clone();
		cprops.put("$client_db", clientDb);

		// Listener and notifier ids resolve like other parameters, either directly or through a
		// REF- reference.
		String targetId = getParam(command, "LISTENER_ID");
		String commentId = getParam(command, "NOTIFIER_ID");
		cprops.put("LISTENER_ID", targetId);
		cprops.put("NOTIFIER_ID", commentId);

		ServiceRequest3 request = new ServiceRequest3(connector,
				command.getName(), cprops, params);

		CommandMessage rm = createResponse(command);

		try {
			ServiceResponse serviceResponse = IbtpSession.getInstance()
					.getHandler().doRequest(request);
			Object o = serviceResponse.data;
			rm.addElement(o);

		} catch (Exception e) {
			e.printStackTrace();
			rm.addElement(e);
		}

		return rm;
	}

	private CommandMessage signDocument(CommandMessage command)
			throws SinkerException {
		Properties cprops = (Properties) command.getProperties().clone();
		cprops.put("$client_db", clientDb);
		// root is taken from the executor properties, not from the command.
		cprops.put("root", this.properties.getProperty("root"));

		return sendDocRequest(command, cprops, new String[] { "TS", "ID", "CT",
				"SIGD", "KEY_ID" }, "SIGN_DOC");
	}

	private CommandMessage deleteDocument(CommandMessage command)
			throws SinkerException {
		Properties cprops = (Properties) command.getProperties().clone();
		cprops.put("$client_db", clientDb);
		String rsid = this.properties.getProperty("CLIENTID");
		// если CLIENTID не задан, передаём SUBCLIENTID
		if (null == rsid) {
			cprops.put("SUBCLIENTID", this.properties.getProperty("SUBCLIENTID"));
		} else {
			cprops.put("CLIENTID", rsid);
		}
		// Only ID and CT are sent in the content for a deletion.
		return sendDocRequest(command, cprops, new String[] { "ID", "CT" },
				"DEL_DOC");
	}

	private CommandMessage sendDocRequest(CommandMessage command,
			Properties cprops, String[] keys, String action)
			throws SinkerException {

		// Builds a DefaultContent typed by CT and fills each listed key from cprops. ID is the
		// exception: it goes through getParam and so may be a reference; for example, REF-ID "ID@"
		// takes the ID property of the last reply.
		DefaultContent doc = new DefaultContent(cprops.getProperty("CT"));

		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String value = "ID".equals(key) ? getParam(command, "ID") : cprops
					.getProperty(key);

			doc.set(key, value);
		}

		ServiceRequest3 request = new ServiceRequest3(connector, action, cprops,
				doc);

		return sendRequest(command, request);
	}

	private CommandMessage sendRequest(CommandMessage command,
			ServiceRequest3 request) throws SinkerException {

		CommandMessage rm = createResponse(command);

		try {
			ServiceResponse serviceResponse = IbtpSession.getInstance()
					.getHandler().doRequest(request);
			// отработало нормально
			if(serviceResponse.data instanceof Vector){ 			
			        // A Vector reply is expected to hold a status DefaultContent at 0 and the
			        // payload at 1. Code "4" raises SinkerException with the server message; any
			        // other non-zero code raises a bare RuntimeException.
			        Vector v = (Vector)serviceResponse.data;
			        DefaultContent respData = (DefaultContent)v.elementAt(0);
			        String code = respData.getValue("code");
			        if(!"0".equals(code)){
			        	if("4".equals(code))
			        		throw new SinkerException(4,respData.getValue("msg"));
			        	throw new RuntimeException();
			        }
			        // The payload at index 1, not the status record, becomes the reply element.
			        rm.addElement(v.elementAt(1));
			}else{
				// A non-Vector reply is stored as it is.
				rm.addElement(serviceResponse.data);
			}
			;
		} catch (Exception e) {
			// Every failure, including the SinkerException thrown above, is rethrown as code 4;
			// e.getMessage() may be null for the bare RuntimeException.
			e.printStackTrace();
			throw new SinkerException(4,e.getMessage());
		}

		return rm;
	}

	/**
	 * The reply keeps the command's name; the command id is copied only when it is not blank, so
	 * replies without an id can be reached only by position.
	 */
	private CommandMessage createResponse(CommandMessage command) {
		String commandId = command.getCommandId();
		CommandMessage rm = new CommandMessage(command.getName());

		if (commandId != null && commandId.trim().length() > 0) {
			rm.setCommandId(commandId);
		}

		return rm;
	}

	/**
	 * Checks the direct property first and falls back to "REF-"+key, resolving it through
	 * resolveReference; the resolved object is cast to String.
	 */
	private String getParam(CommandMessage command, String key) {
		String value = command.getProperty(key);

		if (value == null) {
			value = command.getProperty("REF-" + key);

			if (value != null) {
				value = (String) resolveReference(value);
			}
		}

		return value;
	}

	/**
	 * Reads references of the form [key@]target[[index]]. The target is either {n} for a position
	 * in results, empty for the last reply, or a command id. For example, "ID@{0}[1]" gives key
	 * "ID", index "1" and position 0, and so reads field ID of element 1 of the first reply.
	 */
	private Object resolveReference(String ref) {
		Object result = null;
		try {
			String command = ref; // Указание на командное сообщение
			String key = null; // Ключ поля
			String index = null; // Используется для указания индекса
			// элемента в теле командного сообщения
			String command_ref = ""; // Ссылка на командное сообщение, которая
			// далее
			// идет для идентификации
			int cik = ref.indexOf("@");
			// The position must be greater than 0, so a leading "@" is treated as part of the
			// target, not as a key separator.
			if (cik > 0) { // Определим тип ссылки
				// Значить указан ключ поля
				// Отсечем его от всей ссылки
				key = ref.substring(0, cik);
				if (cik < ref.length() - 1) {
					command_ref = ref.substring(cik + 1);
				} else {
					command_ref = "";
				}
			} else {
				command_ref = ref;
			}
			// Теперь посмотрим - указан ли индекс элемента в теле
			// дополнительно
			cik = command_ref.indexOf("[");
			// An index is recognised only when "[" is not the first character; its text ends at
			// the first "]".
			if (cik > 0) {
				int cik2 = command_ref.indexOf("]");
				index = command_ref.substring(cik + 1, cik2);

				command = command_ref.substring(0, cik);

			} else { // если не указан, то это просто ссылка на командное
				// сообщние, ключ которого находится в
				// command_ref
				command = command_ref;
			}

			boolean is_idx = false;

			cik = command.indexOf("{");
			if (cik > -1) {
				int cik2 = command.indexOf("}");
				command = command.substring(cik + 1, cik2);
				is_idx = true;
			} else {
				// An empty target means -1, the most recent reply.
				if (command.trim().length() == 0) {
					is_idx = true;
					command = "-1";
				}
			}

			CommandMessage cm = null;
			if (is_idx) {
				int idx = Integer.parseInt(command);
				// Negative positions count from the end: -1 is the last reply and -2 the one
				// before it.
				if (idx < 0) {
					cm = (CommandMessage) results.elementAt(results.size()
							+ idx);
				} else {
					cm = (CommandMessage) results.elementAt(idx);
				}
			} else {

				// Id lookup takes the earliest reply with a matching command id and skips null
				// entries.
				for (int i = 0; i < results.size() && cm == null; i++) {
					CommandMessage m = (CommandMessage) results
							.elementAt(i);

					if (m != null && command.equals(m.getCommandId())) {
						cm = m;
					}
				}
			}

			// An unresolved reference fails with the reference text as its message.
			if (cm == null) {
				throw new RuntimeException(ref);
			}

			// With an index, the key selects from that element: a field of an ObjectContent, or
			// for a PropertySource, "STREAM" opens its stream, "*" returns all its properties and
			// any other key returns one property. Other element types leave the result null.
			if (index != null) {
				int ind = Integer.parseInt(index);
				Object o = cm.getElements().elementAt(ind);

				if (key != null && key.trim().length() != 0) {
					if (o instanceof ObjectContent) {
						result = ((ObjectContent) o).getFieldValue(key);
					} else if (o instanceof PropertySource) {
						PropertySource ps = (PropertySource) o;
						if ("STREAM".equals(key)) {
							result = ps.openStream();
						} else if ("*".equals(key.trim())) {
							result = ps.getProperties();
						} else {
							result = ps.getProperty(key);
						}
					}
				} else {
					result = o;
				}
			} else {
				// Without an index, "*" returns all properties of the reply, another key returns
				// one property, and no key returns the whole reply.
				if (key != null && key.trim().length() != 0) {
					if ("*".equals(key.trim())) {
						result = cm.getProperties();
					} else {
						result = cm.getProperty(key);
					}
				} else {
					result = cm;
				}
			}
		} catch (IOException ex) {
			// The IOException can only come from openStream; it is rethrown unchecked with just
			// its message.
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}

		return result;
	}
}
