package com.melrinia.stubs.ticker;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GostOidTable;
import com.melrinia.security.gost.ByteUtils;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.Gost3410PrivateKey;
import com.melrinia.security.gost.GostHash;
import com.melrinia.security.gost.GostPublicKey;
import com.melrinia.security.gost.GostSignerBase;
import com.melrinia.util.XmlElement;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;

/**
 * Stand-in for the bank's ticker server (server-side, not part of this client): the HTTPS service
 * the tray ticker (004 ClientTicker) polls. It answers /uticker/protected/StateMonitor (the
 * client's banks, accounts and balances, and the state of the incoming letters: COUNT and HASH,
 * the sum of their ids), /uticker/protected/LettersLoader (the letters) and
 * /uticker/protected/StatementLoader (the operations of the account its BIC, ACCOUNT and CURRENCY
 * headers name, under a header of its balances and turnovers) with Cp1251 XML, built on each
 * request from plain UTF-8 files in its folder, so that editing them changes the next poll:
 * logins.txt (login=password), accounts.txt (BIC;bank name;account;currency;balance a line),
 * letters.txt (id;date dd.MM.yyyy;sender;subject;body a line) and operations.txt (BIC;account;
 * currency;number;date dd.MM.yyyy;debit;credit;correspondent;correspondent's account;purpose a
 * line, in date order, one of debit and credit empty; the account's balance of accounts.txt is the
 * balance after them). A request whose LOGIN and PASS
 * (hex of the password's Cp1251 bytes) name no login of logins.txt is refused with HTTP 401.
 * A user registers by a key without a password: /uticker/RegisterKey takes LOGIN and SIGN (hex of
 * a detached CMS SignedData over the login's Cp1251 bytes, GOST R 34.10-2001 as the client's
 * signer makes it) and answers ID, the number of the first line of keys.txt (login;parameter set
 * name;public key hex a line, the keys the bank knows) naming that login, when one of that login's
 * keys verifies the signature; /uticker/SetPassword then sets PASS as that ID's password in
 * logins.txt (a change's OLD_PASS, when not empty, must be the current one) and answers its login
 * and the password's end date (a year on). Anything else there is refused with HTTP 401.
 * It listens on this machine's loopback only.
 * Start, in the folder of the files: TickerServer port keystore.p12 storepass
 */
public class TickerServer {

    private final File folder;

    public TickerServer(File folder) {
        this.folder = folder;
    }

    /** Serves the folder's state over HTTPS with the PKCS12 key store's key (port 0: any free port). */
    public HttpsServer start(int port, File keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/uticker/protected/StateMonitor", ex -> answer(ex, request -> state()));
        server.createContext("/uticker/protected/LettersLoader", ex -> answer(ex, request -> letters()));
        server.createContext("/uticker/protected/StatementLoader", ex -> answer(ex, this::statement));
        server.createContext("/uticker/RegisterKey", ex -> answer(ex, false, this::registerKey));
        server.createContext("/uticker/SetPassword", ex -> answer(ex, false, this::setPassword));
        server.start();
        return server;
    }

    /** IDs whose key verified and whose password may be set once. */
    private final Set<String> registered = new HashSet<String>();

    /** Builds an answer from the request's headers (null: refused). */
    private interface Answer {
        XmlElement build(Headers request) throws IOException;
    }

    private void answer(HttpExchange ex, Answer answer) throws IOException {
        answer(ex, true, answer);
    }

    private void answer(HttpExchange ex, boolean login, Answer answer) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] body = null;
        int code = 401;
        try {
            XmlElement xml = null;
            if (!login || loggedIn(ex.getRequestHeaders().getFirst("LOGIN"), ex.getRequestHeaders().getFirst("PASS"))) {
                xml = answer.build(ex.getRequestHeaders());
            }
            if (xml != null) {
                body = ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>" + xml).getBytes("Cp1251");
                code = 200;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
        }
        System.out.println(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("LOGIN") + " -> " + code);
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "xml");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean loggedIn(String login, String pass) throws IOException {
        if (login == null || pass == null) {
            return false;
        }
        String password = logins().getProperty(login);
        return password != null && HexFormat.of().formatHex(password.getBytes("Cp1251")).equalsIgnoreCase(pass);
    }

    private Properties logins() throws IOException {
        Properties logins = new Properties();
        File file = new File(folder, "logins.txt");
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                logins.load(in);
            }
        }
        return logins;
    }

    private synchronized XmlElement registerKey(Headers request) throws IOException {
        String login = request.getFirst("LOGIN");
        String sign = request.getFirst("SIGN");
        List<String[]> keys = lines("keys.txt", 3);
        int id = 0;
        boolean verified = false;
        for (int i = 0; i < keys.size() && login != null && sign != null; i++) {
            if (keys.get(i)[0].equals(login)) {
                id = id == 0 ? i + 1 : id;
                verified |= verifies(keys.get(i), login.getBytes("Cp1251"), HexFormat.of().parseHex(sign));
            }
        }
        if (!verified) {
            return null;
        }
        registered.add(String.valueOf(id));
        XmlElement root = new XmlElement("RegisterKey");
        root.setAttribute("ID", String.valueOf(id));
        return root;
    }

    /** The CMS's content digest is the data's and its signed attributes verify with the key. */
    private static boolean verifies(String[] key, byte[] data, byte[] cms) throws IOException {
        SignerInfo[] signers = new PKCS7(cms).getSignerInfos();
        PKCS9Attributes signed = signers.length == 1 ? signers[0].getAuthenticatedAttributes() : null;
        if (signed == null || !Arrays.equals(hash(data), (byte[]) signed.getAttributeValue(PKCS9Attribute.MESSAGE_DIGEST_OID))) {
            return false;
        }
        byte[] point = HexFormat.of().parseHex(key[2]);
        AlgParamSpec params = GostOidTable.getParamSpec(key[1]);
        GostSignerBase verifier = CryptoFactory.getInstance().getSignEngine(params);
        verifier.setPublicKey(new GostPublicKey(((Gost3410PrivateKey) params).getDomain(),
                Arrays.copyOf(point, point.length / 2), Arrays.copyOfRange(point, point.length / 2, point.length)));
        return verifier.verify(hash(signed.getDerEncoding()), signers[0].getEncryptedDigest());
    }

    /** The reversed GOST R 34.11-94 hash, as the client's key signs it. */
    private static byte[] hash(byte[] data) {
        GostHash digest = CryptoFactory.getInstance().getDigestEngine();
        digest.init(new byte[32]);
        digest.update(data);
        byte[] hash = digest.doFinal();
        ByteUtils.reverseBlocks(hash, 0, hash, 0, hash.length, hash.length);
        return hash;
    }

    private synchronized XmlElement setPassword(Headers request) throws IOException {
        String id = request.getFirst("ID");
        String pass = request.getFirst("PASS");
        String oldPass = request.getFirst("OLD_PASS");
        if (!registered.contains(id) || pass == null) {
            return null;
        }
        String login = lines("keys.txt", 3).get(Integer.parseInt(id) - 1)[0];
        Properties logins = logins();
        if (oldPass != null && oldPass.length() != 0 && !loggedIn(login, oldPass)) {
            return null;
        }
        logins.setProperty(login, new String(HexFormat.of().parseHex(pass), "Cp1251"));
        try (Writer out = Files.newBufferedWriter(new File(folder, "logins.txt").toPath(), StandardCharsets.UTF_8)) {
            logins.store(out, null);
        }
        registered.remove(id);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        String endDate = new SimpleDateFormat("dd.MM.yyyy").format(end.getTime());
        XmlElement root = new XmlElement("SetPassword");
        // the registration dialog reads them as elements, the password change as attributes
        root.setAttribute("login", login);
        root.setAttribute("end_date", endDate);
        root.addChild(new XmlElement("login", login));
        root.addChild(new XmlElement("end_date", endDate));
        return root;
    }

    private XmlElement state() throws IOException {
        XmlElement root = new XmlElement("StateMonitor");
        XmlElement bank = null;
        for (String[] a : lines("accounts.txt", 5)) {
            if (bank == null || !a[0].equals(bank.getAttribute("BIC"))) {
                bank = new XmlElement("Bank");
                bank.setAttribute("BIC", a[0]);
                bank.setAttribute("NAME", a[1]);
                root.addChild(bank);
            }
            XmlElement account = new XmlElement("Account");
            account.setAttribute("NUMBER", a[2]);
            account.setAttribute("CURRENCY", a[3]);
            account.setAttribute("REMAINDER", a[4]);
            bank.addChild(account);
        }
        List<String[]> letters = lines("letters.txt", 5);
        long hash = 0;
        for (String[] l : letters) {
            hash += Long.parseLong(l[0]);
        }
        XmlElement state = new XmlElement("State");
        state.setAttribute("TYPE", "doc/letter");
        state.setAttribute("ST", "new");
        state.setAttribute("COUNT", String.valueOf(letters.size()));
        state.setAttribute("HASH", String.valueOf(hash));
        root.addChild(state);
        return root;
    }

    private XmlElement letters() throws IOException {
        XmlElement root = new XmlElement("Letters");
        for (String[] l : lines("letters.txt", 5)) {
            XmlElement letter = new XmlElement("Letter");
            letter.addChild(new XmlElement("ID", l[0]));
            letter.addChild(new XmlElement("NUM_DOC", l[0]));
            letter.addChild(new XmlElement("DATE_DOC", l[1]));
            letter.addChild(new XmlElement("SENDER", l[2]));
            letter.addChild(new XmlElement("SUBJ_LETTER", l[3]));
            letter.addChild(new XmlElement("LETTER_BODY", l[4]));
            root.addChild(letter);
        }
        return root;
    }

    private XmlElement statement(Headers request) throws IOException {
        String bic = request.getFirst("BIC");
        String number = request.getFirst("ACCOUNT");
        String currency = request.getFirst("CURRENCY");
        BigDecimal balance = null;
        for (String[] a : lines("accounts.txt", 5)) {
            if (a[0].equals(bic) && a[2].equals(number) && a[3].equals(currency)) {
                balance = new BigDecimal(a[4]);
            }
        }
        if (balance == null) {
            throw new IllegalArgumentException("no account " + bic + " " + number + " " + currency);
        }
        XmlElement root = new XmlElement("Statement");
        XmlElement header = new XmlElement("header");
        root.addChild(header);
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        String last = "";
        for (String[] o : lines("operations.txt", 10)) {
            if (!o[0].equals(bic) || !o[1].equals(number) || !o[2].equals(currency)) {
                continue;
            }
            XmlElement oper = new XmlElement("oper");
            oper.addChild(new XmlElement("ND", o[3]));
            oper.addChild(new XmlElement("DD", o[4]));
            oper.addChild(new XmlElement("D", o[5]));
            oper.addChild(new XmlElement("C", o[6]));
            oper.addChild(new XmlElement("CN", o[7]));
            oper.addChild(new XmlElement("CA", o[8]));
            oper.addChild(new XmlElement("NP", o[9]));
            root.addChild(oper);
            debit = o[5].length() == 0 ? debit : debit.add(new BigDecimal(o[5]));
            credit = o[6].length() == 0 ? credit : credit.add(new BigDecimal(o[6]));
            last = o[4];
        }
        header.addChild(new XmlElement("AC", number));
        header.addChild(new XmlElement("IB", balance.add(debit).subtract(credit).toPlainString()));
        header.addChild(new XmlElement("OB", balance.toPlainString()));
        header.addChild(new XmlElement("DV", debit.toPlainString()));
        header.addChild(new XmlElement("CV", credit.toPlainString()));
        header.addChild(new XmlElement("LOD", last));
        return root;
    }

    /** The file's non-empty lines split at ';' into the given number of fields. */
    private List<String[]> lines(String name, int fields) throws IOException {
        List<String[]> result = new ArrayList<String[]>();
        File file = new File(folder, name);
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() != 0) {
                    result.add(line.split(";", fields));
                }
            }
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = new TickerServer(new File(".")).start(Integer.parseInt(args[0]), new File(args[1]),
                args[2].toCharArray());
        System.out.println("ticker server stand-in at https://localhost:" + server.getAddress().getPort());
    }
}
