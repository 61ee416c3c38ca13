/*
 * Answers a single-record lookup in one of several reference books and returns its fields as a
 * Content map under positional keys ("0", "1", ...). invoke checks the TID parameter and the
 * optional data map, and picks a DAO from the part of TID before the first dot: "2" selects the
 * client DAO and anything else the ibank DAO. getItem then matches the full TID prefix and passes
 * the rest of the string as the lookup key to one loader per book. Currency rates are the one case
 * that needs extra input, a currency code and a date taken from the data map. Lookup failures
 * caught here are logged and re-thrown as SinkerException with code 4.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.budget.BudgetUtils;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Загрузка/поиск записи справочника
 * Параметры:
 *     TID - код загружаемой записи в виде:
 *       КОД_КЛИЕНТА.ТИП_СПРАВОЧНИКА
 *     Типы справочников:
 *       country
 *       currency
 *       currency_rates
 *       swift
 *       russian_swift
 *       budget
 * Данные (data):
 *       Map - используется для передачи доп. параметров загрузке,
 *           в частности для курсов валют требуется передать дату.
 *
 */
public class ReferenceItemLoader implements RequestHandler {

    /**
     * Returns true: every path in this handler only loads and formats records and writes nothing.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request request)
            throws SinkerException
    {
        RequestParam param = request.param;
        String reference;
        IJeevesDao dao;

        // TID is required and has the form OPERATOR.type.key, for example "1.currency.810" or
        // "2.budget.42".
        reference = param.getProperty("TID");
        if (reference == null)
            throw new SinkerException(4, Messages.get("ParamNotFound", "TID"));

        //for data in each reference
        if (request.data != null && (!(request.data instanceof Map)))
            throw new SinkerException(4, Messages.get("DataNotFound"));

        // The operator is the text before the first dot, and it alone picks the DAO. For
        // "2.budget.42" the operator is "2", so the client DAO is used; for "1.swift.ABC" it is
        // "1", so the ibank DAO is used.
        String operator = reference.substring(0, reference.indexOf("."));
        if ("2".equals(operator))
        {
            dao = (IJeevesDao) param.get("$client_dao");
        }
        else
        {
            dao = (IJeevesDao) param.get("$ibank_dao");
        }
        // Unchecked cast; the check above lets data through only when it is null or a Map, and
        // only the currency_rates branch reads it.
        Content body = getItem(dao, reference, (Map<String, String>) request.data);

        // The response carries the request uid back, so the caller can match the answer to its
        // request.
        return new Response(request.uid, body, "object");
    }

    /**
     * Each substring offset equals the length of the prefix it strips. For example, "1.country."
     * is 10 characters, so "1.country.RU" yields "RU". Only "2.budget." is accepted with operator
     * 2; the other books need operator 1, and any other prefix ends in UnknownRefernceType.
     */
    @SuppressWarnings("unchecked")
    private Content getItem(IJeevesDao dao,
                            String reference,
                            Map<String, String> data)
            throws SinkerException
    {
        if (reference.startsWith("1.russian_swift."))
            return getBIC(dao, reference.substring(16));
        else if (reference.startsWith("1.swift."))
            return getSWIFT(dao, reference.substring(8));
        else if (reference.startsWith("1.currency."))
            return getCurrency(dao, reference.substring(11));
        else if (reference.startsWith("1.country."))
            return getCountry(dao, reference.substring(10));
        else if (reference.startsWith("1.currency_rates."))
        {
            String currencyIso = null;
            String rateDate = null;

            // A missing data map leaves both values null, which the check below rejects.
            if (data != null)
            {
                currencyIso = data.get("0");
                rateDate = data.get("1");
            }

            // Both the currency code (key "0") and the date (key "1") must be present and
            // non-empty; otherwise the request fails with DataNotFound before the database is
            // touched.
            if ( (currencyIso == null) ||
                 (rateDate == null) ||
                 (currencyIso.length() ==0) ||
                 (rateDate.length() == 0) )
                throw new SinkerException(4, Messages.get("DataNotFound"));
            
            return getCurrencyRate(dao, currencyIso, rateDate);
        }
        else if (reference.startsWith("2.budget."))
            return getBudget(dao, reference.substring(9));
        else
            throw new SinkerException(4, Messages.get("UnknownRefernceType", reference));
    }

    /**
     * Загрузка текущего курса валют
     * @param dao     - доступ к БД
     * @param isoCode - код валюты
     * @param date    - дата в формате dd.MM.yyyy
     */
    private Content getCurrencyRate(IJeevesDao dao, String isoCode, String date)
            throws SinkerException
    {
        // One pattern, dd.MM.yyyy, serves both to parse the incoming date and to format the date
        // of the rate that is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        try
        {
            // loadExistsRate gets the parsed Date. The date written back comes from the rate
            // record, so it may differ from the requested one.
            Rate rate = dao.loadExistsRate(isoCode, sdf.parse(date));
            Content curRate = new Content();
            curRate.put("0", rate.isoCode);
            curRate.put("1", sdf.format(rate.date));
            // Key "2" holds the rate value formatted by NumberUtils, and key "4" holds the
            // nominal, the number of currency units the rate applies to. Key "3" is not filled.
            curRate.put("2", NumberUtils.format(rate.cbr, 2, 10));
            curRate.put("4", Integer.toString(rate.nominal));

            return curRate;
        }
        catch (ParseException e)
        {
            // A date string that the pattern cannot parse is reported with the offending text in
            // the message.
            throw new SinkerException(4, Messages.get("query.date.wrongformat", date), e);
        }
    }

    /**
     * Загрузка валюты и и возвращение значений в виде content
     */
    private Content getCurrency(IJeevesDao dao, String val) throws SinkerException {
        try {
            // A null result means that no currency has this code, and it is reported as
            // CurCodeNotFound. This SinkerException is thrown inside the try, but it is not caught
            // here because only CountersException is caught.
            CurrencyInfo cur = dao.loadCurrencyInfoByCode(val);
            if (cur == null) {
                throw new SinkerException(4, Messages.get("CurCodeNotFound", val));
            }
            Content curInfo = new Content();
            curInfo.put("0", cur.num_code);
            curInfo.put("1", cur.iso_code);
            curInfo.put("2", cur.name);
            curInfo.put("3", cur.nameV);
            curInfo.put("4", cur.nameR);
            curInfo.put("5", cur.nameP);
            // Numeric fields are turned into strings, because every Content value here is a
            // string.
            curInfo.put("6", cur.decimals + "");
            curInfo.put("10", String.valueOf(cur.zState));
            return curInfo;
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemLoader: " +
                             Messages.get("CurCodeNotFound"), e);

            throw new SinkerException(4, Messages.get("CurCodeNotFound", val), e);
        }
    }

    /**
     * Загрузка страны и возвращение значений в виде content
     */
    private Content getCountry(IJeevesDao dao, String val) throws SinkerException {
        try {
            // listCountryInfo may return several rows. Only the first one is used, and an empty
            // list means that the code is unknown.
            List<CountryInfo> country = dao.listCountryInfo(val);
            if (country.isEmpty()) {
                throw new SinkerException(4, Messages.get("CountryCodeNotFound", val));
            }
            CountryInfo res = country.get(0);
            Content countryInfo = new Content();
            countryInfo.put("0", res.code);
            countryInfo.put("1", res.name);
            countryInfo.put("2", res.ziso_code);
            countryInfo.put("3", res.name_latin);
            countryInfo.put("4", res.ibanISOCode);
            // ibanLength is put in without conversion, unlike the numeric fields of the other
            // books.
            countryInfo.put("5", res.ibanLength);
            return countryInfo;
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemLoader: " +
                             Messages.get("CountryCodeNotFound", val), e);

            throw new SinkerException(4, Messages.get("CountryCodeNotFound", val), e);
        }
    }

    /**
     * Загрузка банка в БИКе по номеру.
     * @return         - возвращает содержимое записи справочника
     */
    private Content getBIC(IJeevesDao dao, String val) {
        // ищем присланное значение в русских БИКах
        RussianSWIFTInfo rswift = dao.loadExistRussianSwiftInfo(val);
        // формируем тело ответа
        Content bicInfo = new Content();
        // Besides the positional fields, "ID" carries the record oid, so that a client can refer
        // back to the exact row.
        bicInfo.put("ID", rswift.oid.toString());
        bicInfo.put("0", rswift.bic);
        bicInfo.put("1", rswift.name);
        bicInfo.put("2", rswift.account);
        bicInfo.put("3", rswift.city);
        bicInfo.put("4", rswift.regn);
        // The state flag and the federal treasury flag are sent as decimal integer strings.
        bicInfo.put("5", Integer.toString(rswift.zState));
        bicInfo.put("6", Integer.toString(rswift.zz0FederalTreasury));
        bicInfo.put("7", rswift.zz1ParticipantName);
        return bicInfo;
    }

    /**
     * Загрузка банка в SWIFT по номеру
     */
    private Content getSWIFT(IJeevesDao dao, String val) throws SinkerException {
        // ищем присланное значение в справочнике SWIFT
        try {
            // The SWIFT code is upper-cased before the lookup; the upper-cased value is also what
            // appears in the not-found message.
            val = val.toUpperCase();
            // If the SWIFT schema is absent, the request fails with SwiftRefNotFound before the
            // lookup is attempted.
            if (!dao.existsSchema(SWIFTInfo.class)) {
                throw new SinkerException(4, Messages.get("SwiftRefNotFound"));
            }
            SWIFTInfo swift = dao.loadExistSwiftInfo(val);
            // формируем тело ответа
            Content swiftInfo = new Content();
            swiftInfo.put("ID", swift.oid.toString());
            swiftInfo.put("0", swift.bic);
            swiftInfo.put("1", swift.name);
            swiftInfo.put("2", swift.city);
            // The address and the country code go through correctStringValue, so a null in the
            // record reaches the client as an empty string.
            swiftInfo.put("3", correctStringValue(swift.address));
            swiftInfo.put("4", correctStringValue(swift.country_code));

            return swiftInfo;
        } catch (CountersException e) {
            Handler.writeLog("ReferenceItemLoader: " +
                             Messages.get("SwiftCodeNotFound", val), e);

            throw new SinkerException(4, Messages.get("SwiftCodeNotFound", val), e);
        }
    }

    /**
     * Maps null to "" and returns any other string unchanged.
     */
    private String correctStringValue(String swiftAddress) {
        if (swiftAddress == null) {
            return "";
        } else {
            return swiftAddress;
        }
    }

    /**
     * Загрузка БК
     */
    private Content getBudget(IJeevesDao dao, String budgetOid) throws SinkerException {
        try {

            // The key after "2.budget." must be a number, because it is turned into a Long oid for
            // the budget lookup.
            BudgetInfo budget = BudgetUtils.findBudgetInfo(dao, new Long(budgetOid));
            // Unlike the other books, the fields are not put in by hand here; RefInformator
            // converts the BudgetInfo record into Content.
            return RefInformator.REF_INFORMATOR.toContent(true, budget);

        } catch (CountersException e) {
            Handler
                    .writeLog("ReferenceItemLoader: " +
                              Messages.get("CanNotLoadBudgetRef"), e);

            throw new SinkerException(4, Messages.get("CanNotLoadBudgetRef"), e);
        }

    }

}
