package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.RecordGroup;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.ThesaurusManager;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.XmlElement;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The offline client's local server, started in a working folder holding iBank.odb and a client
 * database, answers reference-book requests (GET_THESAURUS: the bank's currency book, the client's budget
 * accounts) and builds a statement (CREATE_VIP).
 */
class SinkerServerTest {
    @TempDir
    Path dir;

    /** Runs in the working folder: starts the server and prints its answer to the request named. */
    public static void main(String[] args) throws Exception {
        try {
            answer(args);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1); // the server's timer thread would keep the process running
        }
    }

    private static void answer(String[] args) throws Exception {
        SinkerServer server = new SinkerServer();
        Properties params = new Properties();
        if (args[0].equals("GET_THESAURUS")) {
            params.put("SID", "1.currency");
            params.put("$client_db", SinkerServer.getIbankDb());
            RecordSet book = (RecordSet) server.dispatch(new ServiceRequest(null, args[0], params, null)).data;
            ParameterMap usd = book.getRecord("840");
            System.out.println("RESULT " + book.size() + " " + usd.getValue("ISO_CODE") + " " + usd.getValue("NAME"));
        } else if (args[0].equals("2.budget_accounts")) {
            SinkerServer.mountClientDb("client", null);
            params.put("SID", args[0]);
            params.put("$client_db", SinkerServer.getClientDb());
            RecordSet book = (RecordSet) server.dispatch(new ServiceRequest(null, "GET_THESAURUS", params, null)).data;
            ParameterMap account = book.getRecord("3");
            System.out.println("RESULT " + book.size() + " " + account.getValue("BANK_BIC") + " " + account.getValue("ACCOUNT"));
        } else {
            startClient(null);
            SinkerServer.mountClientDb("client", null);
            params.put("$client_db", SinkerServer.getClientDb());
            params.put("BDATE", "01.01.2020");
            params.put("EDATE", "31.01.2020");
            KeyValueContent account = new KeyValueContent("");
            account.putField("ACC_ID", "7");
            Vector accounts = new Vector();
            accounts.add(account);
            ServiceRequest request = new ServiceRequest(null, args[0], params, null);
            request.context = accounts;
            Vector answer = (Vector) server.dispatch(request).data;
            RecordGroup statement = (RecordGroup) answer.get(1);
            KeyValueContent first = (KeyValueContent) statement.getRows().get(0);
            System.out.println("RESULT " + statement.getRows().size() + " " + statement.getHeader().getString("AC")
                    + " " + first.getString("ND") + " " + first.getString("C") + " " + first.getString("CN"));
        }
        SinkerServer.closeDatabases();
        System.exit(0); // the server's timer thread keeps the process running
    }

    /** Builds iBank.odb and client.odb in the folder and runs main's request there in a child process. */
    /** A child's work, run by {@link #child}. */
    interface ChildWork {
        void run() throws Exception;
    }

    /**
     * Runs a child's work in the working folder and ends the process (the server's timer thread would keep
     * it running); what fails is printed to the output the test reads.
     */
    static void child(ChildWork work) {
        try {
            work.run();
            SinkerServer.closeDatabases();
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        System.exit(0);
    }

    /** The client's locale settings (without a current locale messages stay their keys) and, when given, the bank's transport. */
    static void startClient(Class<?> bank) throws Exception {
        RecordSet init = new RecordSet("init");
        init.addRecord(new ParameterMap("locale", new KeyValueContent("")));
        ThesaurusManager.getInstance().register(init);
        if (bank != null) {
            TransportEngine.initialize(new XmlElement().parse("<transports><Handler name=\"" + bank.getName() + "\"/></transports>"));
        }
    }

    static String run(Path dir, Class<?> main, String request) throws Exception {
        DatabaseSession db = ObjectDatabase.createDatabase(new File(dir.toFile(), "iBank.odb").getPath());
        db.initialize();
        db.addSchema(SystemProperty.class);
        db.addSchema(RussianSWIFTInfo.class);
        db.addSchema(CurrencyInfo.class);
        CurrencyInfo usd = new CurrencyInfo();
        usd.num_code = "840";
        usd.iso_code = "USD";
        usd.name = "Dollar";
        db.insert(usd);
        db.close();

        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
        db = ObjectDatabase.createDatabase(new File(dir.toFile(), "client.odb").getPath());
        db.initialize();
        for (Class c : new Class[] {ClientSyncInfo.class, ReplicationStatus.class, ClientInfo.class, AccountInfo.class,
                AccountOperation.class, AccountSaldo.class, ExtAccountSaldo.class, BudgetAccountsInfo.class}) {
            db.addSchema(c);
        }
        db.insert(new ClientSyncInfo());
        AccountInfo account = new AccountInfo();
        account.id = 7;
        account.account = "40702810000000000001";
        account.currency = "RUR";
        account.openDate = date.parse("01.01.2020");
        db.insert(account);
        AccountOperation credit = new AccountOperation();
        credit.accountId = 7;
        credit.date = date.parse("10.01.2020");
        credit.credit = new BigDecimal("100");
        credit.documentNumber = "12";
        credit.corrName = "ACME";
        db.insert(credit);
        AccountOperation debit = new AccountOperation();
        debit.accountId = 7;
        debit.date = date.parse("11.01.2020");
        debit.debit = new BigDecimal("30");
        db.insert(debit);
        BudgetAccountsInfo budgetAccount = new BudgetAccountsInfo();
        budgetAccount.externalId = 3;
        budgetAccount.content = new Object[] {5L, 1L, "044525225", "40702810000000000001", "0"};
        db.insert(budgetAccount);
        db.close();

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                main.getName(), request).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    @Test
    void currencyBookIsReadFromTheBankDatabase() throws Exception {
        String out = run(dir, SinkerServerTest.class, "GET_THESAURUS");
        assertTrue(out.contains("RESULT 1 USD Dollar"), out);
    }

    @Test
    void budgetAccountsBookNamesTheStoredFields() throws Exception {
        String out = run(dir, SinkerServerTest.class, "2.budget_accounts");
        assertTrue(out.contains("RESULT 1 044525225 40702810000000000001"), out);
    }

    @Test
    void statementListsTheAccountsStoredOperations() throws Exception {
        String out = run(dir, SinkerServerTest.class, "CREATE_VIP");
        assertTrue(out.contains("RESULT 2 40702810000000000001 12 100.00 ACME"), out);
    }
}
