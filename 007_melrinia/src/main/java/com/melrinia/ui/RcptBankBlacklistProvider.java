/*
 * Loads the control lists that match a fixed filter on their content fields into a map from
 * external id to list name. Only if that map is not empty does it query the list-bank rows for the
 * recipient bank's BIC. Each row whose LIST_ID is in the map becomes a Criterion of type
 * RCPT_BANK_IN_BLACK_LIST that carries the BIC, the bank name and the list name.
 */
package com.melrinia.ui;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Позволяет получить для компонентов тега RCPT по бик банка получателя
 * список названий черных списков в которых значится данный банк.
 */
public class RcptBankBlacklistProvider implements ExportQuery
{
    public java.util.List query(DatabaseSession dataSession, DocumentContent documentContent) throws Exception
    {
        Map blackLists = mapBankNames(dataSession);
        List result = new ArrayList();

        // When no list passes the filter, the bank query is skipped and an empty list is returned.
        if (!blackLists.isEmpty()) {
            result = buildBlacklistEntries(dataSession,
                                           documentContent.getValueByName("RCPT_BANK_BIC"),
                                           documentContent.getValueByName("RCPT_BANK_NAME"),
                                           blackLists);
        }

        // The wrapper stops callers from changing the result.
        return Collections.unmodifiableList(result);
    }

    private Map mapBankNames(DatabaseSession dataSession) throws ChainedException
    {
        String clause = "content.6==1 && content.0==0 && content.5==2";
        SortableObjectSet listInfos = dataSession.query(
            new ObjectQuery(RcptControlListInfo.class, clause));

        Map nameMap = new HashMap();

        for (int i = 0; i < listInfos.size(); i++) {
            RcptControlListInfo listInfo = (RcptControlListInfo) listInfos.getObject(i);

            // Map keys are whatever getExternalId returns; the lookup below uses Long keys, so a
            // row matches only when these keys are equal Long values.
            nameMap.put(listInfo.getExternalId(), RecordConverter.buildRecord("rcpt_control_list", listInfo.content).getValueByName("NAME"));
        }
        return nameMap;
    }

    private List buildBlacklistEntries(DatabaseSession dataSession,
                                       String rcptBankBic,
                                       String rcptBankName,
                                       Map blackLists) throws ChainedException
    {
        SortableObjectSet listBanks = dataSession.query(
            new ObjectQuery(RcptControlListBanksInfo.class, "content.1=={0}").setParameter(0, rcptBankBic));

        List result = new ArrayList();

        for (int i = 0; i < listBanks.size(); i++) {
            RcptControlListBanksInfo listBanksInfo = (RcptControlListBanksInfo) listBanks.getObject(i);
            // Long.valueOf throws NumberFormatException if LIST_ID is not numeric, and that
            // exception leaves query.
            Long listId = Long.valueOf(RecordConverter.buildRecord("rcpt_control_list_banks", listBanksInfo.content).getValueByName("LIST_ID"));

            // Rows for lists outside the filtered set are skipped; a bank found in two matching
            // lists yields two criteria.
            if (!blackLists.containsKey(listId)) {
                continue;
            }

            String blackListName = (String) blackLists.get(listId);

            Criterion criterion = new Criterion(CriterionType.RCPT_BANK_IN_BLACK_LIST);
            criterion.setRcptBankBic(rcptBankBic);
            criterion.setRcptBankName(rcptBankName);
            criterion.setBlackListName(blackListName);
            result.add(criterion);
        }
        return result;
    }

}
