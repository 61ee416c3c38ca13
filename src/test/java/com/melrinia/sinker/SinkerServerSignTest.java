package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.FileKeyStoreSignTest;
import com.melrinia.security.GostOidTable;
import com.melrinia.security.KeyStoreManager;
import com.melrinia.security.SecurityGuard;
import com.melrinia.security.gost.ByteUtils;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostHash;
import com.melrinia.security.gost.GostSignerBase;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.KeyId2EmployeeId;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.sign.SignCombination;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.Codec;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A payment saved through the local server is signed (SIGN_DOC) with a key from a key file, as the
 * client's key store holds it: the key's certificate and the account's sign rights are in the client
 * database, the signature is stored and verifies with the key's public key; the same signer is refused again;
 * the signed payment exports (EXPORT_DOC, SinkerServerExportTest's print form) with its signer.
 */
class SinkerServerSignTest {
    @TempDir
    Path dir;

    private static final String ACCOUNT = "40702810000000000001";

    public static void main(String[] args) throws Exception {
        try {
            sign();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0); // the server's timer thread keeps the process running
    }

    private static void sign() throws Exception {
        CryptoFactory.usePreferredInstance("ru");
        URL url = new File("keys.dat").toURI().toURL();
        char[] pin = "secret1".toCharArray();
        FileKeyStoreSignTest.makeKeyFile(url, 3, "1234567", "director", pin);
        KeyStoreManager keys = SecurityGuard.getKeyStore();
        keys.loadKeyStore(url, pin);
        keys.selectKey("director", pin);

        XmlElement transports = new XmlElement();
        transports.load(new StringReader("<transports><Handler name=\"" + SinkerServerExportTest.Bank.class.getName() + "\"/></transports>"));
        TransportEngine.initialize(transports);

        ClientInfo client = new ClientInfo();
        client.content = "<client><attr name=\"NAME\" val=\"ACME\"/></client>";
        CertificateInfo cert = new CertificateInfo();
        cert.keyId = keys.getKeyId();
        cert.signGroup = 1;
        cert.cert = "<CERTIFICATE><BIFITCERT><SUBJECT><CN>Director</CN><PUBLIC_KEY_INFO><KEY>"
                + Codec.encode(keys.getPublicKey().getEncoded()) + "</KEY></PUBLIC_KEY_INFO></SUBJECT></BIFITCERT></CERTIFICATE>";
        DocSignNum signNum = new DocSignNum();
        signNum.account = ACCOUNT;
        signNum.signNum = 1;
        SignCombination combination = new SignCombination();
        combination.account = ACCOUNT;
        combination.employeeIds = new Long[] {5L};
        KeyId2EmployeeId employee = new KeyId2EmployeeId();
        employee.keyId = keys.getKeyId();
        employee.employeeId = 5L;
        DatabaseSession db = ObjectDatabase.createDatabase("client.odb");
        db.open();
        for (Class c : new Class[] {CertificateInfo.class, DocSignNum.class, SignCombination.class,
                KeyId2EmployeeId.class, DocLinks.class, DocumentSign.class, PersistentDocument.class, Profile.class}) {
            db.addSchema(c);
        }
        for (Object r : new Object[] {client, cert, signNum, combination, employee}) {
            db.insert(r);
        }
        db.close();

        SinkerServerTest.startClient(null);
        SinkerServer server = new SinkerServer();
        SinkerServer.mountClientDb("client", null);
        db = SinkerServer.getClientDb();
        SortableObjectSet syncs = db.query(new ObjectQuery(ClientSyncInfo.class, null));
        ClientSyncInfo sync = (ClientSyncInfo) syncs.getObject(0);
        sync.clientId = "5";
        db.update(syncs.getKey(0), sync);
        Properties params = new Properties();
        params.put("$client_db", db);

        KeyValueContent head = new KeyValueContent("");
        head.putField("CT", "doc/payment");
        KeyValueContent fields = new KeyValueContent("");
        fields.putField("0", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        fields.putField("1", "17");
        fields.putField("2", "Initech");
        fields.putField("3", ACCOUNT);
        ServiceRequest save = new ServiceRequest(null, "SAVE_DOC", params, null);
        save.context = new Vector(List.of(new Vector(List.of(head, fields))));
        String id = ((KeyValueContent) ((Vector) server.dispatch(save).data).get(1)).getString("ID");

        byte[] data = ("doc/payment " + id + " 17 " + ACCOUNT).getBytes("UTF-8");
        KeyValueContent signed = new KeyValueContent("");
        signed.putField("CT", "doc/payment");
        signed.putField("ID", id);
        signed.putField("TS", "1");
        signed.putField("KEY_ID", keys.getKeyId());
        signed.putField("SIGD", Codec.encode(keys.sign(data)));
        ServiceRequest request = new ServiceRequest(null, "SIGN_DOC", params, null);
        request.context = signed;
        Vector answer = (Vector) server.dispatch(request).data;
        KeyValueContent status = (KeyValueContent) answer.get(0);
        System.out.println("ANSWER " + status.getString("code") + " " + status.getString("msg"));

        Vector again = (Vector) server.dispatch(request).data; // the signer's employee is read back from the history
        System.out.println("AGAIN " + ((KeyValueContent) again.get(0)).getString("msg") + ".");
        DocumentSign stored = (DocumentSign) db.query(new ObjectQuery(DocumentSign.class, null)).getObject(0);
        GostHash digest = CryptoFactory.getInstance().getDigestEngine();
        digest.init(new byte[32]);
        digest.update(data);
        byte[] hash = digest.doFinal();
        ByteUtils.reverseBlocks(hash, 0, hash, 0, hash.length, hash.length);
        GostSignerBase verifier = CryptoFactory.getInstance()
                .getSignEngine(GostOidTable.getParamSpec(GostOidTable.GOST_2001_CRYPTOPRO_A_PARAMSET));
        verifier.setPublicKey(keys.getPublicKey());
        PersistentDocument doc = (PersistentDocument) db.load(Long.valueOf(id));
        System.out.println("SIGNED " + ((KeyValueContent) answer.get(1)).getString("ST") + " " + doc.getSignGroups()
                + " " + stored.keyId + " " + verifier.verify(hash, stored.sign));
        SinkerServerExportTest.server = server;
        SinkerServerExportTest.export(id); // the signed payment on its print form
        SinkerServerExportTest.ask("MACHINE_EXPORT_ENCLOSURE", null, "ID", id, "FILE", "signs.txt");
        String signs = new String(Files.readAllBytes(Path.of("signs.txt")), "Cp1251");
        System.out.println("SIGNATURES " + signs.contains("KEY_ID=1234567\r\n") + " "
                + signs.contains("SIGN=" + Codec.encode(keys.getPublicKey().getEncoded()) + "\r\n"));
    }

    @Test
    void paymentIsSignedOnceWithAFileKeyAndTheSignatureStored() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerSignTest.class, "sign");
        assertTrue(out.contains("ANSWER 0 null"), out);
        assertTrue(out.contains("SIGNED 9001 1 1234567 true"), out);
        assertTrue(out.contains("AGAIN YourHaveAlreadySignedTheDoc."), out);
        assertTrue(out.contains("\"Payment 17 to Initech at Test Bank signed by Director 1234567\""), out); // exported with its signer
        assertTrue(out.contains("SIGNATURES true true"), out); // the signatures export with the key's certificate
    }
}
