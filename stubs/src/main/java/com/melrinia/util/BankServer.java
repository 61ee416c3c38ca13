package com.melrinia.util;

import com.melrinia.net.gsl.GSLServerSocketFactory;
import com.melrinia.net.ServerSocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Stand-in for the bank's registration server (server-side, not part of this client): the IBTP
 * over GSL service the registration wizard asks at the port of its init.xml. Run from the wizard's
 * working folder, it reads that init.xml: the transport's port and its "bank" element, naming the
 * GSL key store that holds the private half of the transport's key file and the plain properties
 * file served as GET_PROPERTIES. It listens on this machine's loopback only. Any other request gets
 * an error answer (code 255), as the local IBTP server gives for a request it fails on.
 */
public class BankServer {

    private final XmlElement properties = new XmlElement();

    BankServer(Properties values) {
        properties.setName("properties");
        for (Enumeration e = values.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            XmlElement property = new XmlElement();
            property.setName("property");
            property.setAttribute("NAME", name);
            property.setAttribute("VALUE", values.getProperty(name));
            properties.addChild(property);
        }
    }

    void serve(ServerSocket server) throws IOException {
        while (true) {
            try (Socket s = server.accept()) {
                ServiceRequest3 request = RequestFactory.createRequest(s.getInputStream()).read();
                ServiceResponse response;
                if ("GET_PROPERTIES".equalsIgnoreCase(request.uid)) {
                    XmlElement answer = new XmlElement();
                    answer.setName("answer");
                    answer.addChild(properties);
                    response = new ServiceResponse(request.uid, answer, "xml");
                } else {
                    response = new ServiceResponse(request.uid, 255, "Service not available: " + request.uid);
                }
                System.out.println(response.uid + " -> " + response.responseCode);
                ResponseWriter.createHandler(request, response).writeTo2(s.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        XmlElement init = new XmlElement().read(
                new InputStreamReader(new FileInputStream("init.xml"), "windows-1251"));
        XmlElement bank = init.getChild("bank");
        int port = Integer.parseInt(init.getChild("transport").getAttribute("port", "9090"));

        Properties values = new Properties();
        try (FileInputStream in = new FileInputStream(bank.getAttribute("properties"))) {
            values.load(in);
        }

        ServerSocketFactory factory = GSLServerSocketFactory.getDefault();
        factory.setAttribute(GSLServerSocketFactory.ATTR_KEYSTORE_URL,
                new File(bank.getAttribute("keystore")).getAbsoluteFile().toURI().toString());
        ServerSocket server = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Bank stand-in at " + server.getLocalSocketAddress());
        new BankServer(values).serve(server);
    }
}
