/*
 * Loads currency rate data through the pc_banking engine and reshapes it into the response models
 * returned by RateService. Both operations follow the same pattern: fetch rows, convert each into
 * a model object in source order, then pick a response date. That date comes from the first row,
 * or falls back to the requested date string when nothing came back. The helper holds only the
 * ibank DAO, fixed at construction; the client DAO is passed per call where it is needed.
 */
package com.melrinia.sinker.services.impl.rates;

import serial.CountersException;

import com.melrinia.pc_banking.engine.GetBankCrossRatesInfo;
import com.melrinia.pc_banking.engine.ReferenceContentsLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.rates.model.BankCurrencyRate;
import com.melrinia.sinker.services.impl.rates.model.BankCurrencyRateResponse;
import com.melrinia.sinker.services.impl.rates.model.CurrencyRate;
import com.melrinia.sinker.services.impl.rates.model.CurrencyRateResponse;
import com.melrinia.sinker.services.impl.reference.ThesaurusRequest;
import com.melrinia.sinker.util.DateUtils;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Вспомогательный класс для RateService
 */
class RatesServiceHelper {

    private final IJeevesDao ibankDao;

    RatesServiceHelper(IJeevesDao ibankDao) {
        this.ibankDao = ibankDao;
    }

    BankCurrencyRateResponse getBankCurrencyRates(IJeevesDao clientDao, String branchId, String date) throws SinkerException {
        try {
            List<BankCurrencyRate> bankCurrencyRates = new ArrayList<>();
            GetBankCrossRatesInfo bankCrossRatesInfo = new GetBankCrossRatesInfo();
            List<BankCrossRateInfo> bankCrossRateInfoList =
                    bankCrossRatesInfo.loadBankCrossRatesInfo(clientDao, ibankDao, branchId, date);
            for (BankCrossRateInfo bankCrossRateInfo : bankCrossRateInfoList) {
                // Each row costs two name lookups against the ibank DAO, one for each currency
                // code.
                String currencyNameFrom = bankCrossRatesInfo.getCurrencyNameFromCode(ibankDao, bankCrossRateInfo.currencyFrom);
                String currencyNameTo = bankCrossRatesInfo.getCurrencyNameFromCode(ibankDao, bankCrossRateInfo.currencyTo);
                bankCurrencyRates.add(new BankCurrencyRate(bankCrossRateInfo, currencyNameFrom, currencyNameTo));
            }
            // Only the first row's rate date is used. An empty result keeps the caller's date
            // unchanged, which may be null or empty as passed in.
            String responseDate = bankCrossRateInfoList.isEmpty() ? date : DateUtils.formatDate(bankCrossRateInfoList.get(0).rateDate);
            return new BankCurrencyRateResponse(responseDate, bankCurrencyRates);
        } catch (CountersException ce) {
            throw new SinkerException(4,
                    "Невозможно получить информацию о курсах валют банка", ce);
        }
    }

    CurrencyRateResponse getCurrencyRates(String date) throws SinkerException {
        String queryString = null;
        // StringUtils.isEmpty is true for both null and "", so either one leaves queryString null
        // and no filter is sent.
        if (!StringUtils.isEmpty(date)) {
            // A null from parseDate marks an unparseable date, which is rejected before any query
            // text is built from it.
            if (DateUtils.parseDate(date, false) == null) {
                throw new SinkerException(4,
                        "Некорректная дата для получения курсов валют: " + date);
            }
            // The filter compares field [1] against the quoted date with <=, so the date text goes
            // into the query exactly as received.
            queryString = "[1]<='" + date + "'";
        }
        ThesaurusRequest request = new ThesaurusRequest(null, queryString, null, null, null, null);
        List<? extends Map<String, String>> currencyRates = new ReferenceContentsLoader()
                .loadListResponseThesaurus(ibankDao, null,
                        "currency_rates",
                        request).getContent();

        // The response date is read from the first row's "date" entry, so the row order from the
        // loader decides which date is reported.
        String responseDate = currencyRates.isEmpty() ? date : currencyRates.get(0).get("date");
        List<CurrencyRate> rates = currencyRates.stream().map(CurrencyRate::new).collect(Collectors.toList());
        return new CurrencyRateResponse(responseDate, rates);
    }
}
