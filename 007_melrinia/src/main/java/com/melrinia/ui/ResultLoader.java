/*
 * Runs once an import finishes and switches the import button to closing the dialog. It tallies
 * results over every import section and refreshes each section row, then publishes the counts.
 * When failures exist, it fills the error table and enables the tab at index 1. Finally it makes
 * the dialog dispose on close.
 */
package com.melrinia.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.WindowConstants;

class ResultLoader implements Runnable {
    final ImportDialog owner;

    ResultLoader(ImportDialog in) {
        owner = in;
    }// ResultLoader

    public void run() {
        owner.importButton.setAction(new CloseDialogAction(owner));

        int errorCount = 0;
        int successCount = 0;
        int totalProcessed = 0;

        List<DocumentSection> sections = new ArrayList<DocumentSection>();
        Iterator it = owner.importSections.getRows().iterator();
        while (it.hasNext()) {
            DocumentSection section = (DocumentSection) it.next();
            DocumentSection clone = section.copy();
            boolean sectionAdded = false;
            // status 3 marks a failed entry
            if (section.getDepth() == 3) {
                // A failed section with no children counts as one error; when it has children,
                // only its failed children are counted.
                if (section.getChildCount() == 0) {
                    errorCount++;
                }
                sectionAdded = true;
            }

            // Processed counts children only: a section of 3 children with 1 failed adds 3
            // processed, 2 ok and 1 error, and its clone gets that 1 child.
            totalProcessed += section.getChildCount();
            for (int i = 0; i < section.getChildCount(); i++) {
                ReportNode child = section.getChild(i);
                if (child.getDepth() == 3) {
                    clone.addChild(child.copy());
                    errorCount++;
                    sectionAdded = true;
                } else {
                    successCount++;
                }
            }
            owner.refreshSection(section.getPosition());
            if (sectionAdded) {
                sections.add(clone);
            }
        }// import groups

        owner.setOkCount(successCount);
        owner.setProcessedCount(totalProcessed);
        owner.setErrorCount(errorCount);
        owner.countPanel.setVisible(Boolean.TRUE);

        if (!sections.isEmpty()) {
            owner.errorSections.setSections(sections);
            owner.tabbedPane.setEnabledAt(1, Boolean.TRUE);
            owner.errorSections.fireTableDataChanged();
        }
        owner.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }// run
}
