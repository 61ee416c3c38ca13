/*
 * Holds one acceptance-control criterion for a document: its type and state, the acceptor counts,
 * and details that only some types fill, such as a budget item, a contract, the recipient and its
 * bank, a limit or a rule. from builds it from a database row info object, and fromRecord builds
 * it from a text record with dates as dd.MM.yyyy. toXML writes it as a CRITERION element and
 * leaves out empty attributes. Both builders start from the constructor's defaults and overwrite
 * only what the source supplies, and all dates go through one shared formatter.
 */
package com.melrinia.sinker.accept_criterion;

import com.melrinia.document.DocumentContent;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.util.XmlElement;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Criterion {

    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance locks on it.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * docId -1 and contractState -1 mean not set; toXML leaves out CONTRACT_STATE at -1 and never
     * writes the document id.
     */
    private long docId;
    private CriterionType type;
    private CriterionState state;
    private String budgetItemCode;
    private String budgetItemDescription;
    private BigDecimal excessAmount;
    private String contractNum;
    private int contractState;
    private Date beginDate;
    private Date endDate;
    private String rcptBankBic;
    private String rcptBankName;
    private String rcptName;
    private String blackListName;
    private AcceptLimitType limitType;
    private LimitDocType limitDocType;
    private String ruleName;
    private String ruleMsg;
    /**
     * acceptedCount has no setter; from and fromRecord fill it directly, and it otherwise stays 0.
     */
    private int acceptedCount;
    private int acceptorsCount;

    public Criterion(CriterionType type) {
        this.docId = -1;
        this.contractState = -1;
        this.type = type;
        // A new criterion starts awaiting acceptance with one required acceptor, so a source that
        // has no ACCEPTORS_COUNT keeps 1.
        this.state = CriterionState.FOR_ACCEPTANCE;
        this.acceptorsCount = 1;
    }

    public static Criterion from(AcceptCriteriaInfo criterionInfo) {
        CriterionType type = CriterionType.fromTypeCode(criterionInfo.getIntValue("TYPE"));
        Criterion criterion = new Criterion(type);
        // DOC_ID is cast to Long and unboxed into the long setter, so the row must hold a non-null
        // Long here.
        criterion.setDocId((Long)criterionInfo.getValue("DOC_ID"));
        criterion.setBudgetItemCode(criterionInfo.getStringValue("BUDGET_ITEM_CODE"));
        criterion.setBudgetItemDescription(criterionInfo.getStringValue("BUDGET_ITEM_DESCRIPTION"));

        BigDecimal excessAmount = (BigDecimal)criterionInfo.getValue("EXCESS_AMOUNT");
        // Optional numeric columns are applied only when present, so absent ones keep the
        // constructor defaults; for example, contractState stays -1.
        if (excessAmount != null)
            criterion.setExcessAmount(excessAmount);

        criterion.setContractNum(criterionInfo.getStringValue("CONTRACT_NUM"));

        Integer contractState = criterionInfo.getIntValue("CONTRACT_STATE");
        if (contractState != null)
            criterion.setContractState(contractState);

        criterion.setBeginDate((Date)criterionInfo.getValue("BEGIN_DATE"));
        criterion.setEndDate((Date)criterionInfo.getValue("END_DATE"));
        criterion.setRcptBankBic(criterionInfo.getStringValue("RCPT_BANK_BIC"));
        criterion.setRcptBankName(criterionInfo.getStringValue("RCPT_BANK_NAME"));
        criterion.setRcptName(criterionInfo.getStringValue("RCPT_NAME"));
        criterion.setBlackListName(criterionInfo.getStringValue("BLACK_LIST_NAME"));

        Integer limitType = criterionInfo.getIntValue("LIMIT_TYPE");
        // Turns the stored int code into the enum, e.g. 6 gives YEAR; an unknown code throws.
        if (limitType != null)
            criterion.setLimitType(AcceptLimitType.valueOf(limitType.intValue()));

        final String limitDocType = (String)criterionInfo.getValue("LIMIT_DOC_TYPE");
        // A blank or whitespace-only LIMIT_DOC_TYPE leaves limitDocType null instead of being
        // looked up.
        if (!isEmpty(limitDocType))
            criterion.setLimitDocType(LimitDocType.fromDocType(limitDocType));

        criterion.setRuleName(criterionInfo.getStringValue("RULE_NAME"));
        criterion.setRuleMsg(criterionInfo.getStringValue("RULE_MSG"));
        // STATUS is required: intValue() is called on it directly, and CriterionState.valueOf
        // throws for a code outside 0 to 3.
        criterion.setState(CriterionState.valueOf(criterionInfo.getIntValue("STATUS").intValue()));
        
        Integer acceptedCount = criterionInfo.getIntValue("ACCEPTED_COUNT");
        if ( acceptedCount!=null )
        	criterion.acceptedCount=acceptedCount.intValue();
        
        Integer acceptorsCount = criterionInfo.getIntValue("ACCEPTORS_COUNT");
        if (acceptorsCount != null)
            criterion.setAcceptorsCount(acceptorsCount);
        
        return criterion;
    }

    /**
     * The same from a stored row's record built from its type's definition, as the local server
     * reads it: the values by name, as text (dates as dd.MM.yyyy).
     */
    public static Criterion fromRecord(DocumentContent record) {
        // Every value arrives as text, so numeric fields go through parseInt, parseLong or new
        // BigDecimal and throw NumberFormatException on malformed text; TYPE, DOC_ID and STATUS
        // are parsed without an emptiness check, so they must be present.
        Criterion criterion = new Criterion(CriterionType.fromTypeCode(Integer.parseInt(record.getValueByName("TYPE"))));
        criterion.setDocId(Long.parseLong(record.getValueByName("DOC_ID")));
        criterion.setBudgetItemCode(record.getValueByName("BUDGET_ITEM_CODE"));
        criterion.setBudgetItemDescription(record.getValueByName("BUDGET_ITEM_DESCRIPTION"));
        // Optional fields are tested with isEmpty first, so blank text keeps the default; for
        // example, an empty CONTRACT_STATE leaves -1.
        if (!isEmpty(record.getValueByName("EXCESS_AMOUNT")))
            criterion.setExcessAmount(new BigDecimal(record.getValueByName("EXCESS_AMOUNT")));
        criterion.setContractNum(record.getValueByName("CONTRACT_NUM"));
        if (!isEmpty(record.getValueByName("CONTRACT_STATE")))
            criterion.setContractState(Integer.parseInt(record.getValueByName("CONTRACT_STATE")));
        if (!isEmpty(record.getValueByName("BEGIN_DATE")))
            criterion.setBeginDate(parseDate(record.getValueByName("BEGIN_DATE")));
        if (!isEmpty(record.getValueByName("END_DATE")))
            criterion.setEndDate(parseDate(record.getValueByName("END_DATE")));
        criterion.setRcptBankBic(record.getValueByName("RCPT_BANK_BIC"));
        criterion.setRcptBankName(record.getValueByName("RCPT_BANK_NAME"));
        criterion.setRcptName(record.getValueByName("RCPT_NAME"));
        criterion.setBlackListName(record.getValueByName("BLACK_LIST_NAME"));
        if (!isEmpty(record.getValueByName("LIMIT_TYPE")))
            criterion.setLimitType(AcceptLimitType.valueOf(Integer.parseInt(record.getValueByName("LIMIT_TYPE"))));
        if (!isEmpty(record.getValueByName("LIMIT_DOC_TYPE")))
            criterion.setLimitDocType(LimitDocType.fromDocType(record.getValueByName("LIMIT_DOC_TYPE")));
        criterion.setRuleName(record.getValueByName("RULE_NAME"));
        criterion.setRuleMsg(record.getValueByName("RULE_MSG"));
        criterion.setState(CriterionState.valueOf(Integer.parseInt(record.getValueByName("STATUS"))));
        if (!isEmpty(record.getValueByName("ACCEPTED_COUNT")))
            criterion.acceptedCount = Integer.parseInt(record.getValueByName("ACCEPTED_COUNT"));
        if (!isEmpty(record.getValueByName("ACCEPTORS_COUNT")))
            criterion.setAcceptorsCount(Integer.parseInt(record.getValueByName("ACCEPTORS_COUNT")));
        return criterion;
    }

    public XmlElement toXML() {
        // Every attribute goes through addAttr, so null or blank values are dropped; unset markers
        // and absent objects are first mapped to null to get the same effect.
        XmlElement result = new XmlElement("CRITERION");
        addAttr("TYPE", Integer.toString(type.getCode()), result);
        addAttr("BUDGET_ITEM_CODE", budgetItemCode, result);
        addAttr("BUDGET_ITEM_DESCRIPTION", budgetItemDescription, result);
        addAttr("EXCESS_AMOUNT", (excessAmount == null) ? null : NumberUtils.format(excessAmount), result);
        addAttr("CONTRACT_NUM", contractNum, result);
        // Only -1 counts as unset, so a contract state of 0 is still written.
        addAttr("CONTRACT_STATE", (contractState == -1) ? null : Integer.toString(contractState), result);
        addAttr("BEGIN_DATE", (beginDate == null) ? null : formatDate(beginDate), result);
        addAttr("END_DATE", (endDate == null) ? null : formatDate(endDate), result);
        addAttr("RCPT_BANK_BIC", rcptBankBic, result);
        addAttr("RCPT_BANK_NAME", rcptBankName, result);
        addAttr("RCPT_NAME", rcptName, result);
        addAttr("BLACK_LIST_NAME", blackListName, result);
        addAttr("LIMIT_TYPE", (limitType == null) ? null : Integer.toString(limitType.getCode()), result);
        addAttr("LIMIT_DOC_TYPE", (limitDocType == null) ? null : limitDocType.getDocType(), result);
        addAttr("RULE_NAME", ruleName, result);
        addAttr("RULE_MSG", ruleMsg, result);
        // State and both counts are always written because they cannot be null; a fresh criterion
        // gives STATE 0, ACCEPTED_COUNT 0 and ACCEPTORS_COUNT 1.
        addAttr("STATE", Integer.toString(state.getCode()), result);
        addAttr("ACCEPTED_COUNT", Integer.toString(acceptedCount), result);
        addAttr("ACCEPTORS_COUNT", Integer.toString(acceptorsCount), result);
        return result;
    }

    public long getDocId() {
        return docId;
    }

    public void setDocId(long docId) {
        this.docId = docId;
    }

    public CriterionType getType() {
        return type;
    }

    public void setType(CriterionType type) {
        this.type = type;
    }

    public String getBudgetItemCode() {
        return budgetItemCode;
    }

    public void setBudgetItemCode(String budgetItemCode) {
        this.budgetItemCode = budgetItemCode;
    }

    public String getBudgetItemDescription() {
        return budgetItemDescription;
    }

    public void setBudgetItemDescription(String budgetItemDescription) {
        this.budgetItemDescription = budgetItemDescription;
    }

    public BigDecimal getExcessAmount() {
        return excessAmount;
    }

    public void setExcessAmount(BigDecimal excessAmount) {
        this.excessAmount = excessAmount;
    }

    public String getContractNum() {
        return contractNum;
    }

    public void setContractNum(String contractNum) {
        this.contractNum = contractNum;
    }

    public int getContractState() {
        return contractState;
    }

    public void setContractState(int contractState) {
        this.contractState = contractState;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getRcptBankBic() {
        return rcptBankBic;
    }

    public void setRcptBankBic(String rcptBankBic) {
        this.rcptBankBic = rcptBankBic;
    }

    public String getRcptBankName() {
        return rcptBankName;
    }

    public void setRcptBankName(String rcptBankName) {
        this.rcptBankName = rcptBankName;
    }

    public String getRcptName() {
        return rcptName;
    }

    public void setRcptName(String rcptName) {
        this.rcptName = rcptName;
    }

    public String getBlackListName() {
        return blackListName;
    }

    public void setBlackListName(String blackListName) {
        this.blackListName = blackListName;
    }

    public AcceptLimitType getLimitType() {
        return limitType;
    }

    public void setLimitType(AcceptLimitType limitType) {
        this.limitType = limitType;
    }

    public LimitDocType getLimitDocType() {
        return limitDocType;
    }

    public void setLimitDocType(LimitDocType limitDocType) {
        this.limitDocType = limitDocType;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleMsg() {
        return ruleMsg;
    }

    public void setRuleMsg(String ruleMsg) {
        this.ruleMsg = ruleMsg;
    }

    public CriterionState getState() {
        return state;
    }

    public void setState(CriterionState state) {
        this.state = state;
    }

    
    /**
	 * @return the acceptedCount
	 */
	public int getAcceptedCount() {
		return acceptedCount;
	}

	public int getAcceptorsCount() {
        return acceptorsCount;
    }

    public void setAcceptorsCount(int acceptorsCount) {
        this.acceptorsCount = acceptorsCount;
    }

    private void addAttr(String name, String value, XmlElement node) {
        // Skips null and whitespace-only values, so the element carries only filled attributes.
        if (!isEmpty(value)) {
            node.setAttribute(name, value);
        }
    }

    private static boolean isEmpty(String str) {
        // Treats null and whitespace-only text as empty; it is used both to skip optional fields
        // on input and to drop attributes on output.
        return ((str == null) || (str.trim().length() == 0));
    }

    private static String formatDate(Date date) {
        synchronized (dateFormatter) {
            return dateFormatter.format(date);
        }
    }

    private static Date parseDate(String text) {
        synchronized (dateFormatter) {
            // Parsing starts at index 0 and ignores any text after the date; on a mismatch the
            // result is null.
            return dateFormatter.parse(text, new ParsePosition(0));
        }
    }
}
