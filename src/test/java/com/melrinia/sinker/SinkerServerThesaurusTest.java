package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The offline client's local server answers a reference-book request (GET_THESAURUS) from the
 * iBank.odb in its working folder.
 */
class SinkerServerThesaurusTest {
    @TempDir
    Path dir;

    /** Runs in the working folder: starts the server and prints the currency book it answers. */
    public static void main(String[] args) throws Exception {
        SinkerServer server = new SinkerServer();
        Properties params = new Properties();
        params.put("SID", "1.currency");
        params.put("$client_db", SinkerServer.getIbankDb());
        RecordSet book = (RecordSet) server.dispatch(new ServiceRequest(null, "GET_THESAURUS", params, null)).data;
        ParameterMap usd = book.getRecord("840");
        System.out.println("RESULT " + book.size() + " " + usd.getValue("ISO_CODE") + " " + usd.getValue("NAME"));
        SinkerServer.closeDatabases();
        System.exit(0); // the server's timer thread keeps the process running
    }

    @Test
    void currencyBookIsReadFromTheBankDatabase() throws Exception {
        DatabaseSession db = ObjectDatabase.createDatabase(new File(dir.toFile(), "iBank.odb").getPath());
        db.initialize();
        db.addSchema(SystemProperty.class);
        db.addSchema(RussianSWIFTInfo.class);
        db.addSchema(CurrencyInfo.class);
        CurrencyInfo usd = new CurrencyInfo();
        usd.num_code = "840";
        usd.iso_code = "USD";
        usd.name = "Dollar";
        usd.decimals = 2;
        db.insert(usd);
        db.close();

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                SinkerServerThesaurusTest.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("RESULT 1 USD Dollar"), out);
    }
}
