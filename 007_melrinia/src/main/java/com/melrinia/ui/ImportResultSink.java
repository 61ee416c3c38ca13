/*
 * Turns tab-separated String messages of the form "command\tsource\ttext" into rows of an import
 * result view. The row key is the part of the source after its first '.'. "I" creates a row and
 * places it as a section or an entry. "U" sets a name=value pair on an existing row. "D" removes
 * one row, or all rows when the source has no dot. Sections are built in order: unindented rows
 * open a new current section, and indented rows become entries under it. Errors in a message are
 * printed and the message is dropped.
 */
package com.melrinia.ui;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class ImportResultSink implements ResponseSink {
	public ImportResultSink(Frame frame) {
		ui = new ImportResultView(frame);
	}

	public void push(Object obj) {
		// Messages that are not Strings are ignored.
		if(!(obj instanceof String))
			return;
		try {
			String data = (String)obj;
			StringTokenizer tokenizer = new StringTokenizer(data, "\t");
			String command = tokenizer.nextToken();
			String source = tokenizer.nextToken();
			String text = "";
			if(tokenizer.hasMoreTokens()) {
				text = tokenizer.nextToken();
			}

			if(command.equals("U")) {
				if(source.indexOf(".") == -1) {
					throw new IllegalStateException("Can't get uid from source: " + data);
				}
				String uid = source.substring(source.indexOf(".") + 1);
				ImportRow row = findRow(uid);
				// Split at the first '=' only, so "a=b=c" sets "a" to "b=c".
				List parts =
				        Arrays.asList(text.split("=", 2));

				// An update for an unknown uid is ignored.
				if(row != null) {
					row.setValue((String)parts.get(0), (String)parts.get(1));
				}
			} else if(command.equals("I")) {
				if(source.indexOf(".") == -1) {
					throw new IllegalStateException("Can't get uid from source: " + data);
				}
				String uid = source.substring(source.indexOf(".") + 1);
				ImportRow row = new ImportRow(this, uid);
				List parts =
				        Arrays.asList(text.split("=", 2));

				// Text without '=' sets the name with an empty value.
				row.setValue((String)parts.get(0), parts.size() == 2 ? (String)parts.get(1) : "");

				addRow(row, uid);
			} else if(command.equals("D")) {
				if(source.indexOf(".") == -1) {
					// Only the map is cleared, and the view keeps its sections.
					clearRows();
				} else {
					String uid = source.substring(source.indexOf(".") + 1);
					removeRow(findRow(uid));
				}
			}
		} catch(Exception e) {
            e.printStackTrace();
		}
	}

	public ImportResultView getUi() {
		return ui;
	}

	public void setGroup(String groupName) {
		this.group = groupName;
	}

	public void collapseCurrentSection() {
		if(currentSection != -1) {
			ui.updateSection(currentSection);
			ui.setSectionExpanded(currentSection, false);
		}
	}

	/**
	 * fileNames is a Set, so a repeated name leaves the size unchanged and the view is not
	 * refreshed. The names are joined with ", " in the set's iteration order.
	 */
	public void addFileName(String filename) {
		int olld = fileNames.size();
		if(filename != null && filename.length() != 0) {
			fileNames.add(filename);
			if(fileNames.size() != olld) {
				StringBuffer filenames = new StringBuffer();
				Iterator iterator = fileNames.iterator();
				for(int i = 0; i < fileNames.size() - 1; i++) {
					filenames.append((String)iterator.next()).append(", ");
				}
				filenames.append((String)iterator.next());
				ui.setFileNames(filenames.toString());
			}
		}
	}

	private ImportRow findRow(Object uid) {
		return ((ImportRow)rowsByKey.get(uid));
	}

	private void addRow(ImportRow row, Object key) {
		String col1 = row.getFirstColumn();
		if(col1 == null) {
			throw new IllegalStateException("Can't add row without col1 value");
		}
		// Rows indented with spaces or a tab are entries of the current section
		boolean isSection = !(col1.startsWith("  ") || col1.startsWith("\t"));
		// Until the first section is added, currentSection is -1, and that is what an entry row
		// passes to addEntry.
		if(isSection) {
			String sectionName = col1;
			String sectionGroup = group;
			currentSection = ui.addSection(sectionName, sectionGroup);
			row.setSectionIndex(currentSection);
			row.setSectionStatus(1);
			ui.setSectionExpanded(currentSection, true);
		} else {
			String entryName = col1.trim();
			row.setEntry(ui.addEntry(currentSection, entryName));
			row.setEntryStatus(1);
		}
		// A second insert with the same uid replaces the earlier row in the map.
		rowsByKey.put(key, row);
	}

	private void removeRow(ImportRow row) {
		rowsByKey.remove(row.getUid());
	}

	private void clearRows() {
		rowsByKey.clear();
	}

	/**
	 * Returns children of the section whose checked state and level both match.
	 */
	private List getChildrenWith(int section, boolean isChecked, int nestingLevel) {
		ResultSection si = ui.getSection(section);
		if(si == null) {
			throw new IllegalStateException("Section is null");
		}
		List res = new ArrayList();
		for(int i = 0; i < si.getChildCount(); i++) {
			ResultItem v = si.getChild(i);
			if(v.isChecked() == isChecked && v.getLevel() == nestingLevel) {
				res.add(v);

			}
		}
		return res;
	}

	public Vector getSummary() {
		Vector summary = new Vector();
		// Lists the unchecked level-3 children of the current section as "title: detail" strings.
		List kids = getChildrenWith(currentSection, false, 3);
		for(Iterator i = kids.iterator(); i.hasNext();) {
			ResultItem item = (ResultItem)i.next();
			summary.add(item.getTitle() + ": " + item.getDetail().getText());
		}
		return summary;
	}

	public void expandCurrentChildren() {
		ResultSection currentSection = ui.getSection(this.currentSection);
		if(currentSection == null)
			return;
		for(int i = 0; i < currentSection.getChildCount(); i++) {
			ResultItem v = currentSection.getChild(i);
			v.setExpanded(true);
		}
	}

	/**
	 * Collects level-3 sections that have no children.
	 */
	public Vector getEmptySections() {
		Vector emptySec = new Vector();
		for(Iterator i = ui.getSections().iterator(); i.hasNext();) {
			ResultSection sec = (ResultSection)i.next();
			if(sec.getLevel() != 3)
				continue;
			if(sec.getChildCount() == 0) {
				emptySec.add(sec);
			}
		}
		return emptySec;
	}

	public String getName() {
		return null;
	}

	final ImportResultView ui;
	private final Map rowsByKey = new HashMap();
	private final Set fileNames = new HashSet();
	private String group = "";
	private int currentSection = -1;
	private static final String COLUMN1 = "COL1";
	private static final String COLUMN2 = "COL2";
	private static final String COLUMN3 = "COL3";
}
