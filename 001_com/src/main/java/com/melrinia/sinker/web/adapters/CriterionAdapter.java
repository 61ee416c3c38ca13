/*
 * Builds a flat JSON object for Gson from a Criterion, using upper-case keys. Dates are written as
 * dd.MM.yyyy text, the excess amount goes through NumberUtils.format, and the limit type is sent
 * as its numeric code. The int fields are converted to decimal strings. The excess amount, the two
 * dates, the limit type and the limit doc type are each checked for null, and a null becomes JSON
 * null instead of raising.
 */
package com.melrinia.sinker.web.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.melrinia.sinker.accept_criterion.AcceptLimitType;
import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.LimitDocType;
import com.melrinia.sinker.util.NumberUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CriterionAdapter implements JsonSerializer<Criterion> {
    public JsonElement serialize(Criterion src, Type typeOfSrc, JsonSerializationContext context) {
        // A new SimpleDateFormat is made on every call because that class is not thread-safe and
        // this serializer instance may be used concurrently. The pattern gives a two-digit day and
        // month and a four-digit year, separated by dots.
        SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy");
        JsonObject json = new JsonObject();
        json.addProperty("TYPE", src.getType().toString());
        json.addProperty("BUDGET_ITEM_CODE", src.getBudgetItemCode());
        json.addProperty("BUDGET_ITEM_DESCRIPTION", src.getBudgetItemDescription());
        BigDecimal excessAmount = src.getExcessAmount();
        // Gson's addProperty stores a null String as JsonNull, so a missing amount appears as JSON
        // null rather than being left out.
        json.addProperty("EXCESS_AMOUNT", excessAmount == null ? null : NumberUtils.format(excessAmount, 2, 2, true));
        json.addProperty("CONTRACT_NUM", src.getContractNum());
        json.addProperty("CONTRACT_STATE", Integer.toString(src.getContractState()));
        Date beginDate = src.getBeginDate();
        Date endDate = src.getEndDate();
        json.addProperty("BEGIN_DATE", beginDate == null ? null : FORMAT.format(beginDate));
        json.addProperty("END_DATE", endDate == null ? null : FORMAT.format(endDate));
        json.addProperty("RCPT_BANK_BIC", src.getRcptBankBic());
        json.addProperty("RCPT_BANK_NAME", src.getRcptBankName());
        json.addProperty("RCPT_NAME", src.getRcptName());
        json.addProperty("BLACK_LIST_NAME", src.getBlackListName());
        AcceptLimitType limitType = src.getLimitType();
        // The limit type goes out as its integer code in string form, not as the enum name.
        json.addProperty("LIMIT_TYPE", limitType == null ? null : Integer.toString(limitType.getCode()));
        LimitDocType limitDocType = src.getLimitDocType();
        json.addProperty("LIMIT_DOC_TYPE", limitDocType == null ? null : limitDocType.getDocType());
        json.addProperty("RULE_NAME", src.getRuleName());
        json.addProperty("RULE_MSG", src.getRuleMsg());
        json.addProperty("STATE", src.getState().toString());
        // Counts are sent as decimal strings, so 0 becomes "0" rather than a JSON number.
        json.addProperty("ACCEPTED_COUNT", Integer.toString(src.getAcceptedCount()));
        json.addProperty("ACCEPTORS_COUNT", Integer.toString(src.getAcceptorsCount()));

        return json;
    }

}
