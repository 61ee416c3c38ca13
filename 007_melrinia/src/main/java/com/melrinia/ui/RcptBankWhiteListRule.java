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
import java.util.List;

/**
 * Проверка по списку банков (белый список банков).
 */
public class RcptBankWhiteListRule implements ExportQuery {
    public List query(DatabaseSession session, DocumentContent doc)
            throws Exception {
        // получить все id справочников "белые списки"
        List idls = loadApprovedListIds(session);
        List resultList = new ArrayList();

        // для документа и при наличии списков в бд
        if (!idls.isEmpty()) {
            String bankBic = doc.getValueByName("RCPT_BANK_BIC");
            String bankName = doc.getValueByName("RCPT_BANK_NAME");

            // существует ли список с указанным номером которому
            // принадлежит запись с указанным бик??
            if (!containsBankBic(session, idls, bankBic)) {
                // заполнить результат
                Criterion criterion =
                        new Criterion(CriterionType
                                .RCPT_BANK_NOT_IN_WHITE_LIST);
                criterion.setRcptBankBic(bankBic);
                criterion.setRcptBankName(bankName);
                resultList.add(criterion);
            }// if
        }// if

        // The result is read-only; callers receive an empty list when the document passes.
        return Collections.unmodifiableList(resultList);
    }// query

    private boolean containsBankBic(DatabaseSession session, List idls,
                                    String bankBic) throws ChainedException {
        // найти записи с таким бик
        SortableObjectSet objSet = session.query(new ObjectQuery(
                RcptControlListBanksInfo.class,
                "content.1=={0}")
                .setParameter(0, bankBic));

        // просмотреть записи в поисках указанного списка
        for (int i = 0; i < objSet.size(); i++) {
            RcptControlListBanksInfo item =
                    (RcptControlListBanksInfo) objSet.getObject(i);
            long iid = Long.parseLong(RecordConverter.buildRecord("rcpt_control_list_banks", item.content).getValueByName("LIST_ID"));

            // доступен для данного документа
            if (idls.contains(iid)) {
                return true;
            }// if
        }// for

        return false;
    }// containsBankBic

    private List loadApprovedListIds(DatabaseSession session)
            throws ChainedException {
        // получить все id справочников "белые списки"
        SortableObjectSet list = session.query(new ObjectQuery(RcptControlListInfo.class,
                "content.6==1 && content.0==1 && content.5==2"
        ));
        List ids = new ArrayList();

        // определить id списков
        for (int i = 0; i < list.size(); i++) {
            RcptControlListInfo item = (RcptControlListInfo) list.getObject(i);
            long iid = item.getExternalId();
            ids.add(iid);
        }// for

        return ids;
    }// loadApprovedListIds
}// RcptBankWhiteListRule
