package com.melrinia.sinker.web.adapters;

import serial.l;
import serial.o;
import serial.s;
import serial.t;

import com.melrinia.sinker.accept_criterion.AcceptLimitType;
import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.LimitDocType;
import com.melrinia.sinker.util.NumberUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CriterionAdapter implements t<Criterion> {
    public l serialize(Criterion src, Type typeOfSrc, s context) {
        // SimpleDateFormat is not thread-safe, so a new instance is made on every call instead of
        // being shared.
        SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy");
        o json = new o();
        // getType() and getState() are dereferenced without a check, so both must be non-null.
        json.a("TYPE", src.getType().toString());
        json.a("BUDGET_ITEM_CODE", src.getBudgetItemCode());
        json.a("BUDGET_ITEM_DESCRIPTION", src.getBudgetItemDescription());
        BigDecimal excessAmount = src.getExcessAmount();
        // A null amount is written as null instead of being formatted; otherwise it gets exactly
        // two fraction digits.
        json.a("EXCESS_AMOUNT", excessAmount == null ? null : NumberUtils.format(excessAmount, 2, 2, true));
        json.a("CONTRACT_NUM", src.getContractNum());
        json.a("CONTRACT_STATE", o.c(src.getContractState()));
        Date beginDate = src.getBeginDate();
        Date endDate = src.getEndDate();
        json.a("BEGIN_DATE", beginDate == null ? null : FORMAT.format(beginDate));
        json.a("END_DATE", endDate == null ? null : FORMAT.format(endDate));
        json.a("RCPT_BANK_BIC", src.getRcptBankBic());
        json.a("RCPT_BANK_NAME", src.getRcptBankName());
        json.a("RCPT_NAME", src.getRcptName());
        json.a("BLACK_LIST_NAME", src.getBlackListName());
        AcceptLimitType limitType = src.getLimitType();
        // The limit type is sent as its numeric code in text form, not as its enum name.
        json.a("LIMIT_TYPE", limitType == null ? null : Integer.toString(limitType.getCode()));
        LimitDocType limitDocType = src.getLimitDocType();
        json.a("LIMIT_DOC_TYPE", limitDocType == null ? null : limitDocType.getDocType());
        json.a("RULE_NAME", src.getRuleName());
        json.a("RULE_MSG", src.getRuleMsg());
        json.a("STATE", src.getState().toString());
        // Counts are written as strings, the same way as the other numeric fields here.
        json.a("ACCEPTED_COUNT", Integer.toString(src.getAcceptedCount()));
        json.a("ACCEPTORS_COUNT", Integer.toString(src.getAcceptorsCount()));

        return json;
    }

    // Serializer entry point, delegates to serialize
    @Override
    public l a(Criterion src, Type typeOfSrc, s context) {
        return serialize(src, typeOfSrc, context);
    }
}
