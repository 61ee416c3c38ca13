package com.melrinia.ui;

import com.melrinia.util.LispInterpreter;

import com.melrinia.service.ObjectContent;

import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Serves queued CREATE_VIEW requests by fetching the resource description for the request's TYPE
 * through the TransportEngine and caching it in the "resources" thesaurus recordset. It then calls
 * the script function that the resource's handler table maps to the request's ACTION, passing a
 * map built from the resource fields. executeTask wraps buildContentView and then, when a
 * dispatcher has been set through setDispatcher, hands it the query name, the parameters and the
 * result. Failures come back as a NamedValue of kind "error" instead of being thrown. The
 * dispatcher is static, so it is shared by every instance.
 */
public class CreateViewService extends QueuedTaskThread {

	private final static String[] ACTIONS = new String[] {
        "CREATE_VIEW"
	};

	private final static String[] TYPES = new String[] {
        "cvtp"
	};

	private static CommandHandler dispatcher;

	/**
	 * The configuration and mappings are ignored; the only effect is to set the inherited
	 * suspended flag.
	 */
	@Override
	public void loadMappings(XmlElement config, Hashtable mappings) throws Exception {
		// We don't do anything
		suspended = true;
	}

	@Override
	public String getIdentifier() {
		return getClass().getName();
	}

	@Override
	public synchronized void shutdown() {
		start();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected synchronized NamedValue executeTask(ServiceRequest request) throws Exception {
		// Execute the pending view request
		NamedValue result = buildContentView(request);
		// The dispatcher stays null until setDispatcher is called. It also receives error results,
		// and the result is returned to the caller either way.
		if (dispatcher != null)
			dispatcher.handle(request.queryName, request.parameters, result);
		return result;
        
	}

	/**
	 * Build a content view
	 */
	private NamedValue buildContentView(ServiceRequest request) throws Exception {
		// Prepare parameters
		Hashtable rsp = new Hashtable();
		// The caller's context reaches the handler under "user-data". It is put first, so a
		// resource field with that same key, copied in later, replaces it.
		if (request.context != null)
			rsp.put("user-data",request.context);

		try {
			Vector params = new Vector();
			// The request list alternates names and values: "RID" is followed by "entity/" plus
			// TYPE, so a missing TYPE yields the string "entity/null".
			params.add("RID");
			params.add("entity/" + request.parameters.getProperty("TYPE"));
			if (request.parameters.getProperty("APP_NAME") != null) {
				params.add("APP_NAME");
				params.add(request.parameters.getProperty("APP_NAME"));
			}
			if (request.parameters.getProperty("URL") != null) {
				params.add("URL");
				params.add(request.parameters.getProperty("URL"));
			}

			// Obtain resource information
			ServiceRequest req = new ServiceRequest(null,"GET_RESOURCE",params,null);
			NamedValue result = TransportEngine.getInstance().send(req);
			// A transport failure arrives as an Exception held in the value rather than thrown, so
			// it is turned into an error result here.
			if (result.value instanceof Exception)
				// Return the error to the caller
				return new NamedValue(request.queryName,result.value,"error");
			ObjectContent rmap = (ObjectContent) result.value;

			// Retrieve parameter map from thesaurus.resources
			ThesaurusManager tm = ThesaurusManager.getInstance();
			RecordSet resources = tm.find("resources");
			// The shared recordset is created and registered on first use, so later requests and
			// ImageCache lookups find it.
			if (resources == null) {
				// Create recordset
				resources = new RecordSet("resources");
				tm.register(resources);
			};
			// A type's map is stored only the first time it is seen; later requests for the same
			// TYPE keep the first stored copy.
			if (resources.getRecord(request.parameters.getProperty("TYPE")) == null) {
				// Ok, must add rmap as record to thesaurus
				resources.addRecord(new ParameterMap(request.parameters.getProperty("TYPE"),rmap));
			};

			// Now invoke the handler function
			HandlerTable handlers = new HandlerTable((XmlElement)rmap.getNode("handlers/handler"));
			// Add to rsp parameter map
			for(int i = 0;i < rmap.size();i++) {
				String key = rmap.getKey(i);
				// Fields with null values are skipped because a Hashtable rejects null values.
				if (rmap.getFieldValue(i) != null)
					rsp.put(key, rmap.getFieldValue(i));
			};
			
			// A missing ACTION is looked up under the empty key, and the error message then shows
			// an empty name.
			String action = handlers.actions.getProperty(request.parameters.getProperty("ACTION",""));
			if (action == null)
				throw new IllegalArgumentException("Handle for action " + request.parameters.getProperty("ACTION","") + " not found !");
			if (action.indexOf('.') == -1)
				throw new IllegalArgumentException("Function name must contain a dot-separated module name: " + action);

			// Take module and function name
			String moduleName = action.substring(0,action.indexOf("."));
			// The name is split at the first dot, so "views.open" gives module "views" and
			// function "open", while "a.b.c" gives module "a" and function "b.c".
			String functionName = action.substring(action.indexOf(".") + 1);

			// Invoke this function
			Object useResult = null;
			// Registered script modules take precedence; any other module name is resolved through
			// the Lisp interpreter, which takes its arguments as a Vector.
			if (ScriptModules.hasModule(moduleName))
				useResult = ScriptModules.callModuleFunction(
					moduleName, functionName, new Object[] {rsp});
			else {
				Vector args = new Vector();
				args.addElement(rsp);
				useResult = LispInterpreter.getInstance().callFunction(functionName, args, LispInterpreter.getInstance().getModule(moduleName));
			}

			// Okay, return result to the client
			return new NamedValue(
					request.queryName,
					useResult,
					"content-view");
			
		} catch (Throwable E ) {
			E.printStackTrace();
			// A ScriptError is turned into an Exception whose message is its error value, and a
			// WrappedError is replaced by the error it wraps, so the caller sees the underlying
			// cause.
			if (E instanceof ScriptError)
				E = new Exception((String)((ScriptError)E).getErrorValue(),E);
			else if (E instanceof WrappedError)
				E = ((WrappedError)E).getWrapped();
			// Prepare response error(s)
			return new NamedValue(request.queryName,E,"error");
		}
	}

	@Override
	public synchronized void initialize() {
		stop();
	}

	@Override
	public String[] listParameters() {
		return TYPES;
	}

	/**
	 * The module takes no properties, so this method, like applyProperties, always throws.
	 */
	@Override
	public void configure(Properties moduleProps) {
		// Cannot configure this module !
		throw new IllegalArgumentException();
	}

	@Override
	public void applyProperties(Properties moduleProps) {
		// Cannot configure this module !
		throw new IllegalArgumentException();
	}

	@Override
	public Enumeration listNames() {
		return new ArrayEnumerator(ACTIONS);
	}

	/**
	 * URL mappings are not supported; the call does nothing.
	 */
	@Override
	public void registerUrlMapping(String urlPrefix, String handleUrl, String actionName) {
	}
	
	/**
	 * Set command dispatcher.
	 */
	public static void setDispatcher(CommandHandler dispatch) {
		dispatcher = dispatch;
	}
}
