/*
 * Connects the sinker engine to a queued task thread. loadMappings takes a lock file, validates
 * the configured handler and creates SinkerServer. executeTask then sends each ServiceRequest to
 * the RequestHandler registered under its query name, with the client database session attached as
 * $client_db for that call only. Results are logged, converted by ContentConverter according to
 * their content type, and returned; any exception comes back as an "error" Response instead of
 * being thrown. Request and response logging masks proxy passwords in profile requests and never
 * lets a logging failure affect the request.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.util.LockFile;
import com.melrinia.awtx.MessageDialog;
import com.melrinia.ui.QueuedTaskThread;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.PasswordCodec;
import com.melrinia.service.Response;
import com.melrinia.ui.AppContext2;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class SinkerRequestHandler extends QueuedTaskThread {
    public static final String[] PLUGIN_NAMES = new String[]{"sinker"};
    /**
     * Created in loadMappings when still null; listNames and executeTask dereference it, so
     * loadMappings has to run first.
     */
    public SinkerServer engine;

    @Override
    public void loadMappings(XmlElement xe, Hashtable prevNames) throws Exception {
        AppContext2.getInstance().initialize();
        // When another instance holds the lock, the user sees an AlreadyRunning dialog and loading
        // aborts with a RuntimeException.
        if (!LockFile.lock()) {
            MessageDialog.showMessageDialog(null,
                    "PC-Banking",
                    Messages.getMessage("AlreadyRunning"),
                    0);
            throw new RuntimeException(Messages.getMessage("AlreadyRunning"));
        }

        // Each Handler child must name this exact class, otherwise configuration fails with
        // IllegalArgumentException.
        for (Enumeration e = xe.getChildren(); e.hasMoreElements();) {
            XmlElement element = (XmlElement) e.nextElement();
            if (element.getTagName().equals("Handler")) {
                if (!element.getAttribute("name", "")
                        .equals(this.getClass().getName())) {
                    throw new IllegalArgumentException("Invalid handler class");

                }
            }
        }
        if (engine == null) {
            engine = new SinkerServer();
        }
        suspended = true;
    }

    @Override
    public Enumeration listNames() {
        return (engine.getHandlerKeys());
    }

    @Override
    public synchronized void initialize() {
        // Closes the shared databases only when an engine was created, then releases the lock
        // taken in loadMappings.
        if (engine != null)
            SinkerServer.closeDatabases();
        LockFile.unlock();
    }

    @Override
    public synchronized void shutdown() {
        start();
    }

    /**
     * Being synchronized, one request runs at a time on this object. The request is logged before
     * $client_db is added, so the session never appears in the log.
     */
    @Override
    protected synchronized Response executeTask(ServiceRequest request) throws Exception {
        try {
            logRequest(request);
            RequestHandler handler = engine.getHandler(request.queryName);
            DatabaseSession conn = SinkerServer.getClientDb();
            // Parameters are created when absent so the session can be attached and later removed
            // without a null check.
            if (request.parameters == null) {
                request.parameters = new Properties();
            }
            if (conn != null) {
                request.parameters.put("$client_db", conn);
            }
            Response result;
            try {
                result = handler.handle(request);
            } finally {
                request.parameters.remove("$client_db");
            }
            logResponse(result);
            // The uid, content type and warning are kept, and only the data is replaced by its
            // converted form.
            return new Response(result.uid,
                    ContentConverter.convert(result.contentType, result.data),
                    result.contentType, result.warnMsg);
        } catch (Exception e) {
            e.printStackTrace();
            SinkerServer.logError("При выполнении " + request.queryName, e);
            return (new Response(request.queryName, e, "error"));
        }
    }

    @Override
    public String getIdentifier() {
        return getClass().getName();
    }

    @Override
    public String[] listParameters() {
        return PLUGIN_NAMES;
    }

    @Override
    public void applyProperties(Properties p) {
    }

    @Override
    public void registerUrlMapping(String path, String name, String className) {
    }

    @Override
    public void configure(Properties p) {
    }

    /**
     * Logs "name(key=value,...,)=context"; for example, query Q with parameter a=1 logs "Q(a=1,)="
     * followed by the context. Newlines become ';' for doc/ content types and SAVE_TOPIC, and
     * profile requests have their proxy password masked.
     */
    private void logRequest(ServiceRequest req) {
        try {
            StringBuffer sb = new StringBuffer(req.queryName);
            String contentType = null;
            sb.append('(');
            Properties props = req.parameters;
            if (props != null) {
                Enumeration paramNames = props.propertyNames();
                while (paramNames.hasMoreElements()) {
                    String name = (String) paramNames.nextElement();
                    sb.append(name).append("=")
                            .append(props.getProperty(name))
                            .append(",");
                }
                contentType = props.getProperty("Content-Type");
            }
            sb.append(")=");
            if (req.context != null) {
                if ((contentType != null && contentType.startsWith("doc/")) ||
                        req.queryName.equals("SAVE_TOPIC")) {
                    sb.append(req.context.toString().replace('\n', ';'));
                } else if (isProxyPassRequest(req.queryName, req.context.toString())) {
                    sb.append(PasswordCodec.maskProxyPassword(req.context.toString()));
                } else {
                    sb.append(req.context);
                }
            }
            SinkerServer.logMessage(sb.toString());
        } catch (Throwable e) {
            // Ignore
        }
    }

    private void logResponse(Response nv) {
        try {
            StringBuffer sb = new StringBuffer(nv.uid);
            sb.append("(ContentType=").append(nv.contentType).append(")=");
            // The content type is looked up by its position in ContentConverter.CONTENT_TYPES; an
            // unknown type stays -1 and takes the default branch.
            int typeIndex = -1;
            for (int i = 0; i < ContentConverter.CONTENT_TYPES.length; i++) {
                if (nv.contentType.equals(ContentConverter.CONTENT_TYPES[i])) {
                    typeIndex = i;
                    break;
                }
            }
            switch (typeIndex) {
                case 1:
                case 2:
                    sb.append(nv.data);
                    break;
                // Index 5 data is cast to BudgetOperationBundle and logged only as its operation
                // count and flattened header.
                case 5:
                    if (nv.data != null) {
                        BudgetOperationBundle statement = (BudgetOperationBundle) nv.data;
                        sb.append("Count=").append(statement.operations.size());
                        if (statement.parameters != null) {
                            sb.append(";Header=").append(statement.parameters.toString().replace('\n', ';'));
                        }
                    }
                    break;
                default:
                    if (nv.data != null) {
                        if (isProxyPassRequest(nv.uid, nv.data.toString())) {
                            sb.append(PasswordCodec.maskProxyPassword(nv.data.toString().replace('\n', ';')));
                        } else {
                            sb.append(nv.data.toString().replace('\n', ';'));
                        }
                    }
                    break;
            }
            SinkerServer.logMessage(sb.toString());
        } catch (Throwable e) {
            // Ignore
        }
    }

    @Override
    public boolean containsName(String name, Properties props) {
        // A URL of "registry" in any case is removed and the name falls through to the superclass
        // check. Any other URL is claimed only when it starts with /ibank/, and with no URL the
        // superclass decides.
        if (props != null) {
            String url = props.getProperty("URL");
            if (url != null) {
                if (url.toLowerCase().equals("registry")) {
                    props.remove("URL");
                } else {
                    return url.startsWith("/ibank/");
                }
            }
        }
        return super.containsName(name, props);
    }

    /**
     * Check if this is request for which we should hide PROXY_PASS param
     */
    private static boolean isProxyPassRequest(final String serviceID, final String queryString) {
        // The four profile service ids match case-insensitively, but PROXY_PASS must appear in the
        // text with exactly that case.
        return (("LOAD_PROFILE".equalsIgnoreCase(serviceID)
                || "LOAD_OFFLINE_PROFILE".equalsIgnoreCase(serviceID)
                || "STORE_PROFILE".equalsIgnoreCase(serviceID)
                || "STORE_OFFLINE_PROFILE".equalsIgnoreCase(serviceID)
        ) && queryString.contains("PROXY_PASS"));
    }
}
