/*
 * Writes account statement rows as Cp1251 text lines. Cells are joined by the CsvSeparator's
 * symbol, and each line ends with CRLF. The constructor picks the columns once from ExportColumn,
 * dropping some according to the DocumentStatusSource flags and rurMode. In RUR mode the first
 * export call may drop more columns for its request, then writes the header and one line per row
 * map. Each cell is produced by the column's extractor on a ContextObject. The column list and the
 * header flag persist across export calls.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatementExporter {
    private DocumentStatusSource context;
    private CsvSeparator format;
    private OutputStream output;
    private boolean headerWritten = false;
    private List columns;
    private boolean hasOrganization;
    private boolean rurMode;

    public StatementExporter(DocumentStatusSource context, CsvSeparator format, boolean rurMode, OutputStream output) {
        this.context = context;
        this.format = format;
        this.output = output;
        this.rurMode = rurMode;
        // The organization column is kept only when the context reports both isComplete and
        // isEmpty.
        hasOrganization = context.isComplete() && context.isEmpty();
        columns = new ArrayList(Arrays.asList(ExportColumn.values()));
        if (!context.isValid())
            columns.remove(ExportColumn.OPER_ID);
        if (!hasOrganization)
            columns.remove(ExportColumn.ORGANIZATION_NAME);
        if (!rurMode) {
            columns.remove(ExportColumn.REZ_FIELD);
            columns.remove(ExportColumn.OPER_RUR);
        }
    }

    public void export(Iterator iterator, OpersExportInfo request) {
        try {
            String orgDate = null;
            // These removals happen before the header is written, and a second call in RUR mode
            // throws, so the header and the rows always use the same column list.
            if (rurMode || hasOrganization) {
                if (rurMode) {
                    if (context.describeStatus(request).equals("RUR"))
                        columns.remove(ExportColumn.OPER_RUR);
                    if (!context.isExpired(request.getAccountId()))
                        columns.remove(ExportColumn.REZ_FIELD);
                }
                if (hasOrganization)
                    orgDate = context.formatDate(request.getAccountId());
            }
            // The header goes out once; in RUR mode only a single account may be exported.
            if (!headerWritten) {
                writeLine(headerNames());
                headerWritten = true;
            } else if (rurMode)
                throw new RuntimeException("Нельзя экспортировать выписку этим экспортером по более чем одному счету");

            while (iterator.hasNext())
            {
                Map map = (Map) iterator.next();
                Map build = new HashMap();
                build.putAll(map);
                // The row is copied so the caller's map is not changed. The organization value
                // added under this key is null unless the organization column is in use.
                build.put("ORGANIZATION_NAME_FIELD", orgDate);
                writeLine(rowValues(new ContextObject(build, format)));
            }

        } catch (IOException iOException) {
            // Lines already written before the failure stay in the output stream.
            throw new RuntimeException("Ошибка при экспорте выписки", iOException);
        }
    }

    /**
     * An empty list writes nothing, not even CRLF. Cells are written exactly as given, with no
     * quoting.
     */
    private void writeLine(List list) throws IOException {
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            output.write(((String) iterator.next()).getBytes("Cp1251"));
            if (iterator.hasNext()) {
                output.write(format.getSymbol().getBytes("Cp1251"));
                continue;
            }
            output.write("\r\n".getBytes("Cp1251"));
        }

    }

    private List headerNames() {
        List list = new ArrayList(columns.size());
        for (Iterator iterator = columns.iterator(); iterator.hasNext(); list.add(((ExportColumn) iterator.next()).getTitle()));
        return list;
    }

    /**
     * The cells follow the order of columns, the same order headerNames uses for the titles.
     */
    private List rowValues(ContextObject contextObject) {
        List list = new ArrayList(columns.size());
        for (Iterator iterator = columns.iterator(); iterator.hasNext(); list.add(((ExportColumn) iterator.next()).getExtractor().describe(contextObject)));
        return list;
    }

}
