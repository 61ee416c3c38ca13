package com.melrinia.ibank.print.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.export.ExportUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.junit.jupiter.api.Test;

/**
 * A document form holding the program's QR code component (registered through
 * jasperreports_extension.properties) is compiled, filled and printed to PDF; a filled form goes out as a spreadsheet
 * and as HTML through the exporter that the export requests use.
 */
class PrintComponentsPdfTest {

    private JasperPrint fill() throws Exception {
        JasperReport report;
        try (InputStream jrxml = getClass().getResourceAsStream("payment_qr.jrxml")) {
            report = JasperCompileManager.compileReport(jrxml);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("NUM_DOC", "15");
        params.put("QR_TEXT", "ST00012|Name=OOO Kontragent|PersonalAcc=40702810100000000002|Sum=150050");
        return JasperFillManager.fillReport(report, params, new JREmptyDataSource());
    }

    @Test
    void documentWithQrCodePrintsToPdf() throws Exception {
        JasperPrint print = fill();

        List<JRPrintElement> elements = print.getPages().get(0).getElements();
        JRPrintFrame qrFrame = (JRPrintFrame) elements.stream().filter(e -> e instanceof JRPrintFrame).findFirst().get();
        assertEquals(1, qrFrame.getElements().size());
        assertTrue(qrFrame.getElements().get(0) instanceof JRPrintImage);

        byte[] pdf = JasperExportManager.exportReportToPdf(print);
        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("/Subtype/Image"));
    }

    @Test
    void documentExportsToXlsxAndHtmlThroughTheProgramsExporter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExportUtils.getMelriniaExporter(ExporterType.XLSX, out, "Платежное поручение").setInput(fill()).exportReport();

        StringBuilder sheet = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().startsWith("xl/")) {
                    sheet.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        assertTrue(sheet.toString().contains("Payment order No 15"));

        // HTML under the title, the QR code image inside as a data URI
        out.reset();
        ExportUtils.getMelriniaExporter(ExporterType.HTML, out, "Платежное поручение").setInput(fill()).exportReport();
        String html = out.toString(StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>Платежное поручение</title>"), html);
        assertTrue(html.contains("charset=UTF-8"), html);
        assertTrue(html.contains("src=\"data:image/png;base64,"), html);
    }

    /** A form with an underlined text evaluated at the report's end and an agreement text evaluated per page is saved back to XML with the evaluation times. */
    @Test
    void textComponentsKeepTheirEvaluationTimeWhenSaved() throws Exception {
        String jrxml = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" xmlns:m=\"http://www.melrinia.com/jasperreports\""
                + " name=\"form\"><title><band height=\"40\"><componentElement><reportElement x=\"0\" y=\"0\" width=\"200\" height=\"20\"/>"
                + "<m:melriniaUnderlineText label=\"Payer\" evaluationTime=\"Report\"><textFieldExpression><![CDATA[$P{NUM_DOC}]]></textFieldExpression>"
                + "</m:melriniaUnderlineText></componentElement><componentElement><reportElement x=\"0\" y=\"20\" width=\"200\" height=\"20\"/>"
                + "<m:agreementText evaluationTime=\"Page\"><textFieldExpression><![CDATA[$P{NUM_DOC}]]></textFieldExpression>"
                + "</m:agreementText></componentElement></band></title></jasperReport>";
        String saved = JRXmlWriter.writeReport(JRXmlLoader.load(new ByteArrayInputStream(jrxml.getBytes(StandardCharsets.UTF_8))), "UTF-8");
        assertTrue(saved.contains("topMargin=\"0\" evaluationTime=\"Report\">"), saved);
        assertTrue(saved.contains("components.xsd\" evaluationTime=\"Page\">"), saved);
    }
}
