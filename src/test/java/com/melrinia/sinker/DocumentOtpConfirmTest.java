package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.melrinia.document.DefaultContent;
import com.melrinia.service.Response;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.sync.DocumentOtpConfirmer;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.IbtpSession;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.XmlElement;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: a payment waiting for confirmation (status 3004) is confirmed by a one-time code, as the sync
 * (SinkerSync.runSync) runs DocumentOtpConfirmer after its exchange: the code is typed into the
 * util.OtpGateway dialog and the bank answers CONFIRM_DOC. The dialog needs a display, so the child JVM
 * runs without -Djava.awt.headless=true (.ci/run starts Xvfb); with no display the test is skipped.
 */
class DocumentOtpConfirmTest {
    @TempDir
    Path dir;

    /** The bank: CONFIRM_DOC accepts the ids when the code is 123456 (new status, version, history), else refuses them (code 12). */
    public static class Bank extends HandlerDocumentRequestsTest.Bank {
        protected Response executeTask(ServiceRequest req) throws Exception {
            if (!"CONFIRM_DOC".equals(req.queryName)) {
                return super.executeTask(req);
            }
            System.out.println("BANK " + req.parameters.getProperty("OTP") + " " + req.parameters.getProperty("IDS")
                    + " " + req.parameters.getProperty("TYPE"));
            Vector answer = new Vector();
            for (String id : req.parameters.getProperty("IDS").split(";")) {
                DefaultContent doc = new DefaultContent("");
                boolean ok = "123456".equals(req.parameters.getProperty("OTP"));
                doc.set("code", ok ? "0" : "12");
                doc.set("msg", ok ? "" : "wrong code");
                doc.set("id", id);
                doc.set("st", "3001");
                doc.set("v", "2");
                doc.set("history", "confirmed by OTP");
                answer.add(doc);
            }
            return new Response(req.queryName, answer, "object");
        }

        public Enumeration listNames() {
            return new Vector(List.of("GET_RESOURCES", "CONFIRM_DOC")).elements();
        }
    }

    /** Types the code into the dialog's password field and presses OK, from outside the waiting thread. */
    static void typeCode(String code) {
        Thread user = new Thread(() -> {
            try {
                for (int i = 0; i < 300; i++) {
                    for (Window w : Window.getWindows()) {
                        JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
                        if (pane != null) {
                            String ok = UIManager.getString("OptionPane.okButtonText", pane.getLocale());
                            SwingUtilities.invokeAndWait(() -> {
                                find(pane, JPasswordField.class).setText(code);
                                for (Component c : all(pane)) {
                                    if (c instanceof JButton && ok.equals(((JButton) c).getText())) {
                                        ((JButton) c).doClick();
                                    }
                                }
                            });
                            return;
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        });
        user.setDaemon(true);
        user.start();
    }

    static List<Component> all(Component c) {
        List<Component> found = new Vector<>(List.of(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found.addAll(all(child));
            }
        }
        return found;
    }

    static <T> T find(Component root, Class<T> type) {
        return all(root).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** Runs in the working folder: the confirmer as the sync makes it on the client's database, the code typed by args[0]. */
    public static void main(String[] args) {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                System.out.println("HEADLESS");
                System.exit(0);
            }
            XmlElement transports = new XmlElement();
            transports.load(new StringReader("<transports><Handler name=\"" + Bank.class.getName() + "\"/></transports>"));
            TransportEngine.initialize(transports);
            // the bank's trusted recipients book as the sync registers it: the fields its readers name (test data)
            StringBuilder book = new StringBuilder("<document type=\"trusted_recipients\">");
            String[] names = {"RCPT_OKPO", "RCPT_BNK_MFO", "RCPT_ACCOUNT", "RCPT_NAME", "LIMIT", "STATUS", "ID", "V"};
            for (int i = 0; i < names.length; i++) {
                book.append("<field id=\"" + i + "\" name=\"" + names[i] + (i == 5 ? "\" formater=\"number\" formater-rule=\"i\"/>" : "\"/>"));
            }
            DocumentTypes.register(new XmlElement().parse(book + "</document>"));
            IbtpSession.getInstance().getHandler();
            Handler.mountClientDB("5", "");
            DatabaseConnection db = Handler.getClientDatabase();
            ResultHandler results = new ResultHandler() {
                public void onResult(Object result) {
                    ActionRecord r = (ActionRecord) ((ServiceResponse) result).data;
                    System.out.println("RESULT " + r.getId() + " " + r.getCode() + " " + r.getShortDesc() + " " + r.getLongDesc());
                }

                public String getName() {
                    return "sync";
                }
            };
            Method recipients = SinkerSync.class.getDeclaredMethod("loadTrustedRecipients", DatabaseConnection.class);
            recipients.setAccessible(true);
            typeCode(args[0]);
            new DocumentOtpConfirmer(results, db, (ConfigSection) recipients.invoke(null, db)).confirm("");
            PersistentDocument doc = (PersistentDocument) db.load(Long.valueOf(args[1]));
            System.out.println("STORED " + doc.getStatus() + " " + doc.getVersion() + " " + doc.getAttribule("H"));
            Handler.down();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.exit(0);
    }

    /** Builds the client's databases holding a payment the bank sent back waiting for its code, and runs main there. */
    String run(String code) throws Exception {
        DatabaseSession db = HandlerDocumentRequestsTest.databases(dir);
        PersistentDocument doc = new PersistentDocument();
        doc.setType("doc/ua_payment");
        doc.setExternalID("E77");
        DefaultContent body = new DefaultContent("");
        String[] fields = {"10.01.2020", "17", "10.01.2020", "", "", "", "", "", "ACME", "12345678", "26001234567", "", "300001"};
        for (int i = 0; i < fields.length; i++) {
            body.set(String.valueOf(i), fields[i]);
        }
        doc.setDefaultContent(body);
        doc.setStatus(3004);
        Long id = db.insert(doc);
        db.insert(new IdMapClass("E77", id));
        db.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), DocumentOtpConfirmTest.class.getName(),
                code, String.valueOf(id)).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        assumeFalse(out.contains("HEADLESS"), "no display");
        return out;
    }

    @Test
    void paymentIsConfirmedWithTheTypedCode() throws Exception {
        String out = run("123456");
        assertTrue(out.contains("BANK 123456 E77; doc/ua_payment"), out);
        assertTrue(out.contains("RESULT CONFIRMED5 OK 1"), out);
        assertTrue(out.contains("STORED 3001 2 confirmed by OTP"), out);
    }

    /** A refused code (12) ends the round: the payment is reported as an error with the bank's message and stays waiting. */
    @Test
    void refusedCodeReportsThePaymentWithTheBanksMessage() throws Exception {
        String out = run("000000");
        assertTrue(out.contains("RESULT REQUDepositOpers ERR"), out);
        assertTrue(out.contains("confDoc 17 wrong code"), out);
        assertTrue(out.contains("STORED 3004 0 null"), out);
    }
}
