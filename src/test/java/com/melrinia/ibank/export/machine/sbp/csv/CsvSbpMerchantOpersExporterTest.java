package com.melrinia.ibank.export.machine.sbp.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.ibank.export.machine.CsvSeparatorType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The SBP merchant operations statement as CSV. */
class CsvSbpMerchantOpersExporterTest {

    @Test
    void operationWithoutClientAccountGetsAnEmptyAccountColumn() {
        Map<String, String> operation = new HashMap<>();
        operation.put("OPER_DATE", "05.03.2024");
        operation.put("NUM_DOC", "7");
        operation.put("INCOME", "150.50");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CsvSbpMerchantOpersExporter(CsvSeparatorType.SEMICOLON, out).export(Arrays.asList(operation).iterator());

        assertEquals(";05.03.2024;;;; ;7;150,50;;", out.toString(Charset.forName("Cp1251")).split("\r\n")[1]);
    }
}
