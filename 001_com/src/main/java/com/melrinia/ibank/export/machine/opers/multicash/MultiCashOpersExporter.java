/*
 * Writes an operations report into a ZIP stream as two semicolon-separated Cp1251 text entries.
 * umsatz.txt gets one CRLF-ended line per report topic, and auszug.txt gets a single line built
 * from the report header. getUmsatzData increments count for each topic line, and getAuszugData
 * writes that count as its last field, so the umsatz entry must be built first, which export does.
 * Account values in both entries are cut by the same accountLength rule.
 */
package com.melrinia.ibank.export.machine.opers.multicash;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OperationsReport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MultiCashOpersExporter {

    /**
     * The NP and CN values are cut into pieces of at most this many characters, one piece per
     * field.
     */
    private static final int MAX_PAYMENT_DETAILS_LENGTH = 27;

    private final ZipOutputStream zipOs;

    /**
     * Number of topic lines written so far; it is never reset, so a second export call on the same
     * instance adds to the previous total.
     */
    private int count;
    private final int accountLength;

    /**
     * The stream passed in must be a ZipOutputStream, or the cast throws ClassCastException.
     */
    public MultiCashOpersExporter(OutputStream outputStream, int accountLength) {
        this.zipOs = (ZipOutputStream) outputStream;
        this.accountLength = accountLength;
    }

    public void export(OperationsReport report) throws IOException, ParseException {
        ZipEntry umsatz = new ZipEntry("umsatz.txt");
        zipOs.putNextEntry(umsatz);
        zipOs.write(getUmsatzData(report));
        zipOs.closeEntry();

        ZipEntry auszug = new ZipEntry("auszug.txt");
        zipOs.putNextEntry(auszug);
        zipOs.write(getAuszugData(report.getHeader()));
        zipOs.closeEntry();
    }

    private byte[] getUmsatzData(OperationsReport report) throws ParseException, UnsupportedEncodingException {
        Iterator<Map<String, String>> topicsIterator = report.getTopics();
        Map<String, String> statementHeader = report.getHeader();
        StringBuilder data = new StringBuilder();
        while (topicsIterator.hasNext()) {
            Map<String, String> topicTags = topicsIterator.next();
            data.append(statementHeader.get("BIC")).append(";");
            // When AC is 20 characters long, substring(20 - accountLength) keeps its last
            // accountLength characters; with accountLength 8 it keeps characters 12 to 19. An
            // accountLength above 20 gives a negative index and throws, and null map values are
            // appended as the text null.
            data.append(topicTags.get("AC").substring(20 - accountLength)).append(";");
            data.append(statementHeader.get("VIP_NUM")).append(";");
            data.append(formatDate(topicTags.get("DD"))).append(";");
            data.append(topicTags.get("ND")).append(";");
            String paymentDetails = topicTags.get("NP");
            String firstPart = "";
            if (paymentDetails != null) {
                firstPart = paymentDetails.length() > MAX_PAYMENT_DETAILS_LENGTH ? paymentDetails.substring(0, MAX_PAYMENT_DETAILS_LENGTH) : paymentDetails;
            }
            data.append(firstPart).append(";");
            data.append(";;;");
            data.append(topicTags.get("ND")).append(";");
            String name = topicTags.get("C");
            // When C is empty, the D value with a leading minus sign fills this field instead.
            if (MachineExportUtils.isEmpty(name)){
                name = "-" + topicTags.get("D");
            }
            data.append(name).append(";");
            data.append(";;");
            data.append(formatDate(topicTags.get("OD"))).append(";");
            data.append(";;");
            // Writes the rest of NP as 13 further fields of up to 27 characters each, so at most
            // 378 characters survive. A 60-character NP gives the pieces 27–54 and 54–60, then 11
            // empty fields. Every pass appends a semicolon even without text, so the field count
            // stays fixed.
            for (int i = 1; i < 14; i++) {
                if (paymentDetails != null && paymentDetails.length() > i * MAX_PAYMENT_DETAILS_LENGTH) {
                    int end = (i + 1) * MAX_PAYMENT_DETAILS_LENGTH;
                    if (end >= paymentDetails.length()) {
                        end = paymentDetails.length();
                    }
                    data.append(paymentDetails.substring(i * MAX_PAYMENT_DETAILS_LENGTH, end));
                }
                data.append(";");
            }
            String counteragentName = topicTags.get("CN");
            String firstName = "";
            String lastName = "";
            if (counteragentName != null) {
                // CN is split into two fields of at most 27 characters each; anything past 54
                // characters is dropped.
                if (counteragentName.length() > MAX_PAYMENT_DETAILS_LENGTH) {
                    firstName = counteragentName.substring(0, MAX_PAYMENT_DETAILS_LENGTH);
                    lastName = counteragentName.substring(MAX_PAYMENT_DETAILS_LENGTH, counteragentName.length() > MAX_PAYMENT_DETAILS_LENGTH * 2 ? MAX_PAYMENT_DETAILS_LENGTH * 2 : counteragentName.length());
                } else {
                    firstName = counteragentName;
                }
            }
            data.append(firstName).append(";");           
            data.append(lastName).append(";");
            data.append(topicTags.get("CBB")).append(";");
            String counteragentAccount = topicTags.get("CBA");
            // An empty CBA leaves an empty field; otherwise it is cut the same way as AC.
            if (MachineExportUtils.isEmpty(counteragentAccount)) {
                data.append(";");
            } else {
                data.append(counteragentAccount.substring(20 - accountLength)).append(";");
            }
            data.append("01;;;;");
            data.append("\r\n");

            count++;
        }
        return data.toString().getBytes("Cp1251");
    }

    private byte[] getAuszugData(Map<String, String> statementHeader) throws UnsupportedEncodingException {
        // Single header line with no line terminator; its last field is count from getUmsatzData.
        return (statementHeader.get("BIC") + ";"
                + statementHeader.get("AC").substring(20 - accountLength) + ";"
                + statementHeader.get("VIP_NUM") + ";;"
                + statementHeader.get("CURRENCY") + ";"
                + statementHeader.get("IB") + ";"
                + statementHeader.get("DV") + ";"
                + statementHeader.get("CV") + ";"
                + statementHeader.get("OB") + ";"
                + statementHeader.get("CLIENT_NAME") + ";;;;;;;;"
                + count).getBytes("Cp1251");
    }

    /**
     * Parses the date as dd.MM.yyyy and reformats it as dd.MM.yy, so the year shrinks to two
     * digits. Input that does not match raises ParseException, which export passes on.
     */
    private String formatDate(String date) throws ParseException {
        SimpleDateFormat desired = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat current = new SimpleDateFormat("dd.MM.yy");
        return current.format(desired.parse(date));
    }

}
