/*
 * Maps one Content row of the cash flow or budget calendar report into read-only strings, one
 * object per row in the loader's container.
 */
package com.melrinia.sinker.services.impl.report.model;

import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

public class CashFlowDetail {
    private final String budgetItemId;
    private final String parentId;
    private final String code;
    private final String description;
    private final String parentCode;
    private final String leftKey;
    private final String rightKey;
    private final String nestingLevel;
    private final String sectionId;
    private final String sectionName;
    private final String sectionType;
    private final String isSectionDefault;
    private final String sumLimit;
    private final String sumFact;
    private final String sumDeviation;

    /**
     * Only the two parent references are normalised. StringUtils.trimToNull turns a blank value
     * such as "  " into null and trims " 12 " to "12", so callers can test for a missing parent
     * with a null check. All other values, including the left and right keys, nesting level,
     * section data and the limit, fact and deviation sums, are kept exactly as the loader supplies
     * them.
     */
    public CashFlowDetail(Content item) {
        this.budgetItemId = item.get("ID");
        this.parentId = StringUtils.trimToNull(item.get("PARENT_ID"));
        this.code = item.get("CODE");
        this.description = item.get("DESCRIPTION");
        this.parentCode = StringUtils.trimToNull(item.get("PARENT_CODE"));
        this.leftKey = item.get("LEFT_KEY");
        this.rightKey = item.get("RIGHT_KEY");
        this.nestingLevel = item.get("NESTING_LEVEL");
        this.sectionId = item.get("SECTION_ID");
        this.sectionName = item.get("SECTION_NAME");
        this.sectionType = item.get("SECTION_TYPE");
        this.isSectionDefault = item.get("IS_SECTION_DEFAULT");
        this.sumLimit = item.get("SUM_LIMIT");
        this.sumFact = item.get("SUM_FACT");
        this.sumDeviation = item.get("SUM_DEVIATION");
    }

    public String getBudgetItemId() {
        return budgetItemId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getParentCode() {
        return parentCode;
    }

    public String getLeftKey() {
        return leftKey;
    }

    public String getRightKey() {
        return rightKey;
    }

    public String getNestingLevel() {
        return nestingLevel;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getSectionType() {
        return sectionType;
    }

    public String getIsSectionDefault() {
        return isSectionDefault;
    }

    public String getSumLimit() {
        return sumLimit;
    }

    public String getSumFact() {
        return sumFact;
    }

    public String getSumDeviation() {
        return sumDeviation;
    }
}
