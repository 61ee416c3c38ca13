/*
 * Answers budget queries from the "budget_item" reference filtered by budget id. Each item's
 * SECTION_ID is loaded as a budget code section through the DAO. The default debit section is the
 * first loaded section marked as default with type "0". A budget description is looked up by
 * budget, code and section together.
 */
package com.melrinia.sinker.imp.source;

import serial.CountersException;

import com.melrinia.imp.core.content.InfFilter;
import com.melrinia.imp.core.content.InfReference;
import com.melrinia.imp.core.content.InfTopic;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;

public class BudgetSource implements IBudgetSource {
    private final IJeevesDao clientDao;
    /**
     * Item lists come from this reference source, while section details are loaded from the DAO.
     */
    private ReferenceSource referenceSource;

    public BudgetSource(IJeevesDao clientDao, ReferenceSource referenceSource) {
        this.clientDao = clientDao;
        this.referenceSource = referenceSource;
    }

    @Override
    public InfReference getBudgetSectionList(long budgetId) {
        InfReference result = new InfReference();
        try {
            InfReference topics = referenceSource.getListTopics("budget_item", new InfFilter().set("BUDGET_ID", String.valueOf(budgetId)));
            for (InfTopic infTopic : topics) {
                // SECTION_ID must hold a numeric id, or Long.parseLong throws a
                // NumberFormatException that is not wrapped like DAO errors. Results follow item
                // order, and a section appears once for each item that points to it.
                ContentRef contentRef = clientDao.loadContentRef(Long.parseLong(infTopic.get("SECTION_ID")), BudgetCodeSectionInfo.class);
                result.add(RefInformator.REF_INFORMATOR.toTopicContent(contentRef));
            }
            return result;
        } catch (CountersException ex) {
            throw new ImportCoreException("Ошибка при получении списка бюджетных статей", ex);
        }
    }

    @Override
    public String getDefaultBudgetDebitSectionId(long budgetId) {
        try {
            InfReference infItemTopicReference = referenceSource.getListTopics("budget_item", new InfFilter().set("BUDGET_ID", String.valueOf(budgetId)));
            for (InfTopic infItemTopic : infItemTopicReference) {
                ContentRef contentRef = clientDao.loadContentRef(Long.parseLong(infItemTopic.get("SECTION_ID")), BudgetCodeSectionInfo.class);
                // A section qualifies only with IS_DEFAULT "1" and TYPE "0", so a default section
                // with TYPE "1" is skipped. The first match in item order wins, and null is
                // returned when none matches.
                if (contentRef != null && "1".equals(contentRef.getStringValue("IS_DEFAULT")) && "0".equals(contentRef.getStringValue("TYPE")) ) {
                    return String.valueOf(contentRef.getExternalId());
                }
            }
        } catch (CountersException ex) {
            throw new ImportCoreException("Ошибка при получении списка бюджетных статей", ex);
        }
        return null;
    }

    @Override
    public String getBudgetDescription(long budgetId, String code, String sectionId) {
        InfFilter filter = new InfFilter();
        filter.set("BUDGET_ID", String.valueOf(budgetId));
        filter.set("CODE", code);
        filter.set("SECTION_ID", sectionId);
        InfReference result = referenceSource.getListTopics("budget_item", filter);
        // Only the first matching item's DESCRIPTION is used; an empty list yields null.
        return (!result.isEmpty() ? result.get(0).get("DESCRIPTION") : null);
    }


}
