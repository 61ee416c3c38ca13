package com.melrinia.xls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.melrinia.sinker.export.xls.ExportXls;
import com.melrinia.ui.KeyValueContent;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

/** A document list row's DATE_TIME column, in the client's list export and the payment registry. */
class DocumentListXlsTest {

    @Test
    void docListRowHasItsStatusTime() {
        KeyValueContent row = new KeyValueContent("");
        row.putField("C", "Accepted by the bank");
        row.putField("T", "01.02.2023 10:15:00");
        Hashtable source = new Hashtable();
        source.put("LIST", new Vector(List.of(row)));
        Store store = (Store) ((List) BuilderFactory.getBuilder(source, "doc_list", null).build().get("list")).get(0);
        assertEquals("01.02.2023 10:15:00", store.getDateTime("DATE_TIME"));
        assertEquals("Accepted by the bank", store.getString("BANK_COMMENT"));
    }

    @Test
    void paymentRegistryRowHasItsStatusTime() throws Exception {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.createSheet("registry");
        sheet.createRow(0).createCell(0).setCellValue("<jx:forEach items=\"${list}\" var=\"r\">");
        sheet.createRow(1).createCell(0).setCellValue("${r.getDateTime('DATE_TIME')}");
        sheet.createRow(2).createCell(0).setCellValue("</jx:forEach>");
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        book.write(template);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExportXls.exportPaymentRegistry(List.of(Map.of("C", "Accepted by the bank", "T", "01.02.2023 10:15:00")),
                new ByteArrayInputStream(template.toByteArray()), out, null, null);
        assertEquals("01.02.2023 10:15:00", new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))
                .getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
    }
}
