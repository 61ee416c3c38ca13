/*
 * Sends named service requests to one host and port over IBTPConnection, optionally through a
 * proxy, and parses the XML replies. The constructor reads the connection settings and makes sure
 * a SocketContext is registered for that host and port, building one from the RSA key in the
 * settings if none exists. createRequest builds each connection. execute runs it, handles proxy
 * authentication and a stale session key, and turns any other non-zero status into IbtpException.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import com.melrinia.net.gsl.SocketContext;
import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.security.KeyStoreRegistry;
import com.melrinia.util.RsaPublicKey;

public class RequestClient {

    private String host;
    private int port;
    private String proxyAddr;
    private int proxyPort;
    private String proxyUser;
    private char[] proxyPass;
    private String root;
    private Properties settings;

    public RequestClient(Properties settings) {
        host = settings.getProperty("host");
        // The port is parsed before the host is checked, so a missing or non-numeric port throws
        // NumberFormatException rather than the empty-host message.
        port = Integer.parseInt(settings.getProperty("port"));
        if (host == null || host.length() == 0)
            throw new IllegalArgumentException("host is empty");
        if (port == 0)
            throw new IllegalArgumentException("port is zero");
        String addr = settings.getProperty("proxyAddr");
        // The proxy fields stay null and 0 unless proxyAddr is non-blank, and proxyPort must then
        // be a parsable number.
        if (addr != null && addr.trim().length() != 0) {
            proxyAddr = settings.getProperty("proxyAddr");
            proxyPort = Integer.parseInt(settings.getProperty("proxyPort"));
        }
        String user = settings.getProperty("proxyUser");
        // Credentials are kept only when proxyUser is non-blank; a missing proxyPass leaves
        // proxyPass null.
        if (user != null && user.trim().length() != 0) {
            proxyUser = settings.getProperty("proxyUser");
            String pass = settings.getProperty("proxyPass");
            if (pass != null)
                proxyPass = pass.toCharArray();
        }
        // The context is shared per host and port, so a later client for the same endpoint reuses
        // the first registered one and never reads its own RSA settings.
        SocketContext ctx = SocketContext.lookup(host, port);
        if (ctx == null) {
            String modulus = settings.getProperty("RSAModulus");
            String exponent = settings.getProperty("RSAPublicExponent");
            ctx = SocketContext.createFromKey(
                    new RsaPublicKey(Base64Encoder.decode(modulus),
                            Base64Encoder.decode(exponent)));
            SocketContext.register(host, port, ctx);
        }
        root = settings.getProperty("root");
        this.settings = settings;
    }

    public IBTPConnection createRequest(String url, Map<String, String> query) {
        IBTPConnection con = new IBTPConnection(host, port, proxyAddr, proxyPort,
                proxyUser, proxyPass);
        // Every request is encoded as Cp1251 with the ru_RU locale, and the query entries are then
        // applied with the same setter.
        con.setRequestEncoding("Cp1251");
        con.setRequestProperty("ENCODING", "Cp1251");
        con.setRequestProperty("LOC", "ru_RU");
        if (query != null)
            for (Map.Entry<String, String> e : query.entrySet())
                con.setRequestProperty(e.getKey(), e.getValue());
        con.setServiceName(url);
        return con;
    }

    public XmlElement execute(String url, Map<String, String> query)
            throws IOException {
        IBTPConnection con = createRequest(url, query);
        try {
            int status = con.getResponseCode();
            // A 407 prompts the installed Authenticator. If it returns credentials, they go into
            // the fields and back into the shared settings, and the request is sent once more. A
            // null answer leaves status 407, which falls through to IbtpException below.
            if (status == HttpURLConnection.HTTP_PROXY_AUTH) {
                // The refused exchange is dropped; IBTPConnection has closed the proxy socket.
                con.disconnect();
                PasswordAuthentication auth =
                        Authenticator.requestPasswordAuthentication(proxyAddr,
                                InetAddress.getByName(proxyAddr),
                                proxyPort, "http", "proxy server", "basic");
                if (auth != null) {
                    con.disconnect();
                    proxyUser = auth.getUserName();
                    proxyPass = auth.getPassword();
                    settings.setProperty("proxyUser", proxyUser);
                    settings.setProperty("proxyPass", String.valueOf(proxyPass));
                    // Made with proxyUser set, the new connection authenticates to the proxy.
                    con = createRequest(url, query);
                    status = con.getResponseCode();
                }
            }
            // status 3: the session key is stale, drop it and retry
            if (status == 3) {
                // Each retry builds a fresh connection; the current one is disconnected by finally
                // once the recursive call returns.
                KeyStoreRegistry r = KeyStoreRegistry.getInstance(root);
                r.clearSessionKey();
                return execute(url, query);
            } else if (status != 0) {
                // Any other non-zero status becomes IbtpException carrying the code; for example,
                // a reply of 5 throws IbtpException with message INVALID_CLIENT_TYPE and code 5.
                String message = con.getResponseMessage();
                if (status == 5)
                    message = "INVALID_CLIENT_TYPE";
                throw new IbtpException(message, status);
            }

            String contentType = con.getContentType();
            // A successful reply whose content type is not xml yields null rather than an
            // exception, so callers must check for null.
            if (!"xml".equals(contentType))
                return null;

            String contentEncoding = con.getResponseProperty("Format");
            InputStream in = con.getInputStream();
            // The Format response property chooses gzip decompression; any other value reads the
            // stream unchanged.
            if (contentEncoding.equals("gzip"))
                in = new GZIPInputStream(in);
            XmlElement n = new XmlElement();
            // The body is decoded as Cp1251 to match the request encoding and parsed into a new
            // XmlElement, which finish completes before it is returned.
            n.parse(
                    new BufferedReader(new InputStreamReader(in, "Cp1251")));
            n.finish();
            return n;
        } finally {
            // The connection is disconnected on every path: success, exception, or return from a
            // retry.
            if (con != null)
                con.disconnect();
        }
    }

}
