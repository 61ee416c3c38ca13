package com.melrinia.ui;

import java.util.ArrayList;
import java.util.List;

import net.sf.jxls.tag.I1lIlIlI;
import net.sf.jxls.transformer.llIll1lI1;

import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.hssf.util.Region;

/**
 * Holds the state of one report block. The section and transformer come from the constructor. A
 * cell style, expression, display text, formula, cell reference, region, repeat count, group name,
 * tag, transformation config and nested child blocks are each filled in through setters. Besides
 * plain access, it derives a few answers from that state: a cell reference string, whether the
 * block can be skipped, and whether a style is attached.
 */
public class ReportBlock {

    private llIll1lI1 transformer;
    private DataContext dataContext;
    private ReportSection section;
    private CellStyle cellStyle;
    private String expression;
    private int repeatCount;
    private String groupName;
    private String displayText;
    private String formula;
    private String cellReference;
    private Region region;
    /**
     * Starts as an empty list, so getChildren is never null unless setChildren passes null; the
     * list itself is returned, so changes made through it show up in this block.
     */
    private List children = new ArrayList();
    private I1lIlIlI tag;
    private net.sf.jxls.transformer.I1lIlIlI transformationConfig;

    /**
     * Only section and transformer are set here; every other field stays null or 0 until its
     * setter runs.
     */
    public ReportBlock(ReportSection section, llIll1lI1 transformer) {
        setSection(section);
        setTransformer(transformer);
    }

    public I1lIlIlI getTag() {
        return tag;
    }

    public void setTag(I1lIlIlI tag) {
        this.tag = tag;
    }

    public List getChildren() {
        return children;
    }

    public void setChildren(List children) {
        this.children = children;
    }

    public Region getRegion() {
        return region;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public net.sf.jxls.transformer.I1lIlIlI getTransformationConfig() {
        return transformationConfig;
    }

    public void setTransformationConfig(net.sf.jxls.transformer.I1lIlIlI transformationConfig) {
        this.transformationConfig = transformationConfig;
    }

    public String getGroupName() {
        return groupName;
    }

    public CellStyle getCellStyle() {
        return cellStyle;
    }

    public void setCellStyle(CellStyle cellStyle) {
        this.cellStyle = cellStyle;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public void setDataContext(DataContext dataContext) {
        this.dataContext = dataContext;
    }

    public ReportSection getSection() {
        return section;
    }

    public void setSection(ReportSection section) {
        this.section = section;
    }

    public llIll1lI1 getTransformer() {
        return transformer;
    }

    public void setTransformer(llIll1lI1 transformer) {
        this.transformer = transformer;
    }

    // A1-style reference built from the transformer's row and the section's column
    public String buildCellReference() {
        // Both the transformer and the section must be set, and the section's column index is
        // narrowed to int.
        return new CellReference(getTransformer().I1llIlll_5().I1llIlll_3(), (int) getSection().getColumnIndex()).toString();
    }

    public boolean hasRegion() {
        // Answers from the cell style alone: true whenever a style has been set, whatever region
        // holds.
        return getCellStyle() != null;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getFormula() {
        return formula;
    }

    public String getCellReferenceValue() {
        return cellReference;
    }

    public boolean isSkippable() {
        // Null or empty display text makes a block skippable before the section is read, so a
        // block with text needs its section set for the type check against 3.
        return getDisplayText() == null || getDisplayText().length() == 0 || getSection().getType() == 3;
    }

    public boolean hasNoTag() {
        // True only when no section is set; the tag field plays no part.
        return (getSection() == null);
    }

    public String toString() {
        // Returns null when no display text has been set.
        return getDisplayText();
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setCellReference(String cellReference) {
        this.cellReference = cellReference;
    }

    public void setRegion(Region region) {
        this.region = region;
    }
}
