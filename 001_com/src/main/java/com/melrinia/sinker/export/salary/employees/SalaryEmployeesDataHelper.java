/*
 * Supplies the machine-export data that does not come from the employee list itself. Client
 * requisites and salary-project agreement data come from clientDao, and card-type names come from
 * ibankDao. SalaryEmployeesExportEngine passes getClientData to the 1C exporter and getCardsType
 * to the CSV exporter. Dates are handed out in yyyy-MM-dd form.
 */
package com.melrinia.sinker.export.salary.employees;

import serial.CountersException;

import com.melrinia.ibank.export.machine.salary.employees.ISalaryEmployeesDataHelper;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.CommonCardTypesInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper подготавливающий данные для экспорта
 */
public class SalaryEmployeesDataHelper implements ISalaryEmployeesDataHelper {

    private IJeevesDao ibankDao;
    private IJeevesDao clientDao;

    public SalaryEmployeesDataHelper(IJeevesDao ibankDao, IJeevesDao clientDao) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
    }

    @Override
    public Map<String, String> getClientData() throws SinkerException {
        // The agreement date is stored as dd.MM.yyyy and reformatted through the second pattern
        // into yyyy-MM-dd.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        final ClientInfoData clientInfo = clientDao.loadClientInfoData();
        final Map<String, String> clientData = new HashMap<>();

        // The forming date is the current date, formatted in the JVM's default time zone.
        clientData.put("FORMING_DATE", formatter.format(new Date(System.currentTimeMillis())));

        String agreementNum = clientInfo.getSalaryProjectProperty("AGREEMENT_NUM");
        // The agreement number and date are mandatory, and the export stops with a SinkerException
        // if either is empty.
        if (StringUtils.isEmpty(agreementNum)) {
            throw new SinkerException(4, Messages.get("NoAgreementNum"));
        }
        clientData.put("AGREEMENT_NUM", agreementNum);

        String agreementDate = clientInfo.getSalaryProjectProperty("AGREEMENT_DATE");
        if (StringUtils.isEmpty(agreementDate)) {
            throw new SinkerException(4, Messages.get("NoAgreementDate"));
        }

        try {
            clientData.put("AGREEMENT_DATE",
                    formatter.format(simpleDateFormat.parse(agreementDate)));
        } catch (ParseException e) {
            // Unlike the missing-value checks, a date that cannot be parsed surfaces as a
            // RuntimeException.
            throw new RuntimeException(Messages.get("InvalidDateFormat", agreementDate));
        }

        // NAME and INN are copied without checks and may end up null in the map.
        clientData.put("NAME", clientInfo.getMainProperty("NAME"));
        clientData.put("INN", clientInfo.getMainProperty("INN"));

        return clientData;
    }

    @Override
    public Map<String, String> getCardsType() throws SinkerException, CountersException {
        Map<String, String> cardsType = new HashMap<>();
        List<CommonCardTypesInfo> commonCardTypes = ibankDao.list(CommonCardTypesInfo.class);

        for (CommonCardTypesInfo commonCardType : commonCardTypes) {
            // Keys are each card type's externalId as a string, mapped to its CARD_TYPE value. A
            // repeated externalId keeps the last value listed.
            cardsType.put(String.valueOf(commonCardType.externalId),
                    commonCardType.getStringValue("CARD_TYPE"));
        }

        return cardsType;
    }

}
