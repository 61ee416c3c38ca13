/*
 * Builds the rows of a budget extract report from stored budget expense documents, and totals the
 * expenses that carry no budget or no code. Both public paths load documents through
 * loadBudgetExpenseLists, which turns the BudgetExtractFilter into DAO arguments. Each ITEMS row
 * then goes through findExpenseItem, which decides whether the row belongs to the selected budget,
 * code and section. list wraps each match in a Content row via ContentBuilder, while
 * loadUndefCodeExpenseAmount only sums the matched amounts. The report only reads the filter, so
 * the filter must be fully set before these calls.
 */
package com.melrinia.sinker.budget;

import serial.CountersException;

import com.melrinia.pc_banking.engine.BudgetItemUtils;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.core.sign.SignCategory;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.jeeves.IMatcher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BudgetExtractReport {
    private IJeevesDao clientDao;

    private BudgetExtractFilter filter;

    public BudgetExtractReport(IJeevesDao clientDao, BudgetExtractFilter filter) {
        this.clientDao = clientDao;
        this.filter = filter;
    }

    public List<Content> list() throws CountersException {
        List<PersistentDocument> list = loadBudgetExpenseLists(true);
        ContentBuilder builder = new ContentBuilder();
        List<Content> contentList = new ArrayList<>();

        // With children enabled, only leaf items under the selected code are eligible; otherwise
        // only the single selected item is, which is null when the budget id or code is unset.
        List<BudgetItemInfo> budgetItems = filter.isLoadForChildren
                ? loadChildrenItems() : Collections.singletonList(getBudgetItemInfo());

        for (PersistentDocument document : list) {
            // The required signature count is fetched again for each document and feeds the status
            // column.
            builder.setSignNum(Integer.toString(clientDao.getDocSignRightCategory("doc/budget_expense_list", SignCategory.NON_PAYMENT).getSignNum()));
            Vector<ExpenseItem> expenseList = new Vector<>();
            // ITEMS holds one Object[] per expense line; a document yields one output row per
            // matching line and none if nothing matches.
            for (Object value : (Object[]) document.getTypedValue("ITEMS")) {
                ExpenseItem expenseItem = findExpenseItem((Object[]) value, budgetItems);
                if (expenseItem != null) {
                    expenseList.addElement(expenseItem);
                }
            }
            if (!expenseList.isEmpty()) {
                for (ExpenseItem expenseItem : expenseList) {
                    contentList.add(builder.make(document, document.oid, expenseItem));
                }
            }
        }

        return contentList;
    }

    public BudgetItemInfo getBudgetItemInfo() throws CountersException {
        if (filter.budgetId != null && filter.budgetCode != null) {
            return BudgetItemUtils.loadBudgetItem(clientDao, filter.budgetId, filter.budgetCode, filter.sectionId);
        }
        return null;
    }

    /**
     * Passing null as the eligible items means only two kinds of line are counted: lines with no
     * budget id when no budget is selected, and lines with no code when a budget but no code is
     * selected. Once a code is set, the total stays zero.
     */
    public BigDecimal loadUndefCodeExpenseAmount() throws CountersException {
        BigDecimal amount = BigDecimal.ZERO;
        // Passing false here skips the account and BIC filter.
        List<PersistentDocument> list = loadBudgetExpenseLists(false);
        for (PersistentDocument document : list) {
            for (Object value : (Object[]) document.getTypedValue("ITEMS")) {
                ExpenseItem expenseItem = findExpenseItem((Object[]) value, null);
                if (expenseItem != null) {
                    amount = amount.add(expenseItem.getAmount());
                }
            }
        }

        return amount;
    }

    private List<PersistentDocument> loadBudgetExpenseLists(boolean isUseOldEditor) throws CountersException {
        IMatcher stateMatcher = null;
        Integer[] stateFilter = null;
        // Without explicit states, a matcher drops the deleted statuses; with them, the DAO gets
        // their integer codes instead, so exactly one of the two is non-null.
        if (filter.states == null) {
            stateMatcher = new BudgetExtractFilter.DefaultStatusFilterMatcher();
        } else {
            stateFilter = filter.getStateFilter();
        }

        List<Map<String, String>> accounts = new ArrayList<>();
        // accounts and bics are paired by index, so bics must be at least as long as accounts.
        if (isUseOldEditor && filter.accounts != null) {
            for (int i = 0; i < filter.accounts.length; i++) {
                Map<String, String> data = new HashMap<>();
                data.put("account", filter.accounts[i]);
                data.put("bic", filter.bics[i]);
                accounts.add(data);
            }
        }

        Date bdate = filter.bdate == null ? null : DateUtils.parseDate(filter.bdate);
        Date edate = filter.edate == null ? null : DateUtils.parseDate(filter.edate);
        return clientDao.listBudgetExpenseList(stateMatcher, stateFilter, filter.operType, bdate, edate,
                isUseOldEditor, accounts);
    }

    private List<BudgetItemInfo> loadChildrenItems() throws CountersException {
        if (filter.budgetId != null && filter.budgetCode != null) {
            List<BudgetItemInfo> result = new ArrayList<>();
            for (BudgetItemInfo budgetItem : BudgetItemUtils.loadItemAndChildren(clientDao, filter.budgetId, filter.budgetCode, filter.sectionId)) {
                if (hasNoChildren(budgetItem)) {
                    result.add(budgetItem);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * An item is a leaf when its right key (element 13) is exactly one more than its left key
     * (element 12): left 4 and right 5 give a leaf, left 4 and right 9 do not.
     */
    private boolean hasNoChildren(BudgetItemInfo budgetItem) {
        Object[] content = budgetItem.content;
        long rightKey = ((Long) content[13]).longValue();
        long leftKey = ((Long) content[12]).longValue();
        return rightKey - leftKey == 1;
    }

    /**
     * Item layout as read here: 0 code, 1 amount, 3 budget id, 4 budget name, and 6 section id
     * when the array is longer than six. A null filter budget id matches only lines without a
     * budget; a set one requires equal ids. A null filter code matches only lines without a code.
     * Otherwise the line's code and section must equal elements 1 and 14 of one eligible item.
     */
    private ExpenseItem findExpenseItem(Object[] item, List<BudgetItemInfo> filteredItems) {
        Long budgetId = (Long) item[3];
        if (filter.budgetId == null) {
            if (budgetId == null) {
                return getExpenseItemFromContent(item);
            }
            return null;
        }
        if (!filter.budgetId.equals(budgetId)) {
            return null;
        }
        String code = (String) item[0];
        if (filter.budgetCode == null) {
            if (code == null) {
                return getExpenseItemFromContent(item);
            }
            return null;
        }
        if (filteredItems == null) {
            return null;
        }
        Long sectionId = filter.sectionId;
        // Rows of six or fewer elements carry no section, so the filter's section id is used for
        // them.
        if (item.length > 6) {
			sectionId = (Long) item[6];
		}
        for (BudgetItemInfo budgetItem : filteredItems) {
            // equals is called on the stored values, so elements 1 and 14 of each eligible item
            // must be non-null; a null section id never matches.
            if (budgetItem.content[1].equals(code)
                    && budgetItem.content[14].equals(sectionId)) {
                return getExpenseItemFromContent(item);
            }
        }
        return null;
    }

    private ExpenseItem getExpenseItemFromContent(Object[] item) {
        ExpenseItem expenseItem = new ExpenseItem();
        expenseItem.setCode((String) item[0]);
        expenseItem.setAmount((BigDecimal) item[1]);
        expenseItem.setBudgetId((Long) item[3]);
        expenseItem.setBudgetName((String) item[4]);
        return expenseItem;
    }

    public static class BudgetExtractFilter {
        private String[] accounts;
        private String[] bics;
        private Status[] states;
        private String bdate;
        private String edate;

        private Long budgetId;
        private String budgetCode;
        private boolean isLoadForChildren;
        private String operType;

        private Long sectionId;

        /**
         * Called only when states is non-null; maps each Status to its integer code in the same
         * order.
         */
        public Integer[] getStateFilter() {
            Integer[] stateFilter = new Integer[states.length];
            int i = 0;
            for (Status state : states) {
                stateFilter[i++] = state.intValue();
            }
            return stateFilter;
        }

        public void setAccounts(String[] accounts) {
            this.accounts = accounts;
        }

        public void setBics(String[] bics) {
            this.bics = bics;
        }

        public void setStates(Status[] states) {
            this.states = states;
        }

        public void setBdate(String bdate) {
            this.bdate = bdate;
        }

        public void setEdate(String edate) {
            this.edate = edate;
        }

        public void setBudgetId(Long budgetId) {
            this.budgetId = budgetId;
        }

        public void setBudgetCode(String budgetCode) {
            this.budgetCode = budgetCode;
        }

        public void setOperType(String operType) {
            this.operType = operType;
        }

        public void setSectionId(Long sectionId) {
            this.sectionId = sectionId;
        }

        public void setLoadForChildren(boolean loadForChildren) {
            isLoadForChildren = loadForChildren;
        }

        /**
         * Accepts a raw integer status and rejects the four deleted variants listed below.
         */
        static class DefaultStatusFilterMatcher implements IMatcher {
            private final List<Status> notNeededStates =
                    Collections.unmodifiableList(
                            Arrays.asList(
                                    Status.DELETED,
                                    Status.DELETED_AFTER_REJECT,
                                    Status.DELETED_LOCAL,
                                    Status.DELETED_DRAFT_LOCAL
                            ));

            private DefaultStatusFilterMatcher() {}

            @Override
            public boolean match(Object o) {
                return !notNeededStates.contains(Status.valueOf((Integer) o));
            }
        }
    }
}
