package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melrinia.document.DocumentContent;
import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.core.Contract;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.XmlElement;

/**
 * The accept control's contract rules on a payment: its date must fall within the contract's
 * term, its recipient's INN/KPP must be the contract's counterparty, and a blocked contract is
 * reported; charges are not checked.
 */
class ContractControlRulesTest {

    @TempDir
    Path dir;

    private static DocumentContent payment(String date, String inn, String kpp, String isCharge) {
        XmlElement desc = XmlElement.fromString("<document type=\"doc/payment\">"
                + "<field name=\"DATE_DOC\"/><field name=\"CONTRACT_NUM\"/><field name=\"CONTRACT_ID\"/>"
                + "<field name=\"RCPT_INN\"/><field name=\"RCPT_KPP\"/><field name=\"IS_CHARGE\"/></document>");
        DocumentContent doc = new DocumentContent(desc, "UTF-8");
        doc.setValueByName("DATE_DOC", date);
        doc.setValueByName("CONTRACT_NUM", "K-1");
        doc.setValueByName("CONTRACT_ID", "7");
        doc.setValueByName("RCPT_INN", inn);
        doc.setValueByName("RCPT_KPP", kpp);
        doc.setValueByName("IS_CHARGE", isCharge);
        return doc;
    }

    @Test
    void contractDateAndDetails() throws Exception {
        DatabaseSession db = ObjectDatabase.createDatabase(new File(dir.toFile(), "c.jdb").getPath());
        db.initialize();
        db.addSchema(Contract.class);
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
        Contract c = new Contract();
        c.id = 7;
        c.contractBeginDate = f.parse("01.02.2024");
        c.contractEndDate = f.parse("31.12.2024");
        c.counteragentInn = "7701000001";
        c.status = Contract.BLOCKED;
        db.insert(c);

        ContractDateValidator dates = new ContractDateValidator();
        ContractDetailsQuery details = new ContractDetailsQuery();

        DocumentContent ok = payment("31.12.2024", "7701000001", null, "0");
        assertEquals(0, dates.query(db, ok).size());
        assertEquals(0, details.query(db, ok).size());

        List late = dates.query(db, payment("01.01.2025", "7701000001", null, "0"));
        assertEquals(1, late.size());
        Criterion crit = (Criterion) late.get(0);
        assertEquals(CriterionType.CONTRACT_DATE_INVALID, crit.getType());
        assertEquals("K-1", crit.getContractNum());
        assertEquals(c.contractEndDate, crit.getEndDate());

        assertEquals(1, details.query(db, payment("01.03.2024", "7701000002", null, "0")).size());
        assertEquals(1, details.query(db, payment("01.03.2024", "7701000001", "770101001", "0")).size());
        // a charge is not checked against its contract
        assertEquals(0, details.query(db, payment("01.01.2025", "7701000002", null, "1")).size());
        assertEquals(0, dates.query(db, payment("01.01.2025", "7701000002", null, "1")).size());

        ContractStateValidator states = new ContractStateValidator();
        List blocked = states.query(db, ok);
        assertEquals(1, blocked.size());
        assertEquals(Contract.BLOCKED, ((Criterion) blocked.get(0)).getContractState());
        assertEquals(0, states.query(db, payment("01.03.2024", "7701000001", null, "1")).size());
        db.close();
    }
}
