/*
 * Bundles what IBank2OpersWithEdsExporter needs: the saldo object with names and signature, the
 * header map of balances, and a single-pass iterator of operation maps. Since the iterator is
 * stored as given, only the first export on this report sees the operations.
 */
package com.melrinia.ibank.export.machine.opers_with_eds;

import java.util.Iterator;
import java.util.Map;

public class OperationsWithEdsReport {

    private ExportAccsSaldo accsSaldo;

    private Map<String, String> header;

    private Iterator<Map<String, String>> operations;

    public OperationsWithEdsReport(ExportAccsSaldo accsSaldo,
                                   Map<String, String> header,
                                   Iterator<Map<String,String>> operations){
        this.accsSaldo = accsSaldo;
        this.header=header;
        this.operations=operations;
    }

    public ExportAccsSaldo getAccsSaldo() {
        return accsSaldo;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Iterator<Map<String, String>> getOperations() {
        return operations;
    }
}
