/*
 * Feeds operation statement printing from an OperationsRequest, not from a map of request
 * parameters. getProperties turns the request into the "doc/extract" query properties and skips
 * empty values. getAdditionalFields builds the report parameters from the loaded operations
 * header: client and bank names, an optional bank stamp, and signature details. That step uses the
 * print settings, the client and bank DAOs, and the export service.
 */
package com.melrinia.sinker.print.operation;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.pc_banking.engine.ExtractLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.util.DateUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Провайдер данных оффлайн экспорта операций
 */
public class OperationPrintDataProvider extends AbstractOfflineReportPrintDataProvider {
    /**
     * Account TYPE values for which the client name gets the " Д.У. " suffix followed by the
     * account comments.
     */
    private final static List<String> DU_ACCOUNT_TYPES = Arrays.asList("6", "10", "11");
    /**
     * Passed as the second argument of getKeyInfo when the signing key's validity dates are looked
     * up.
     */
    private static final int BANK_EMPLOYER = 2;
    private final IExportService exportService;
    private OperationsRequest request;

    OperationPrintDataProvider(IJeevesDao clientDao, IJeevesDao ibankDao, OperationsRequest request, IExportService exportService) {
        // The superclass receives "CREATE_VIP", "vip" and an ExtractLoader along with both DAOs.
        super("CREATE_VIP", "vip", new ExtractLoader(), clientDao, ibankDao);
        this.request = request;
        this.exportService = exportService;
    }

    /**
     * Left empty on purpose: every parameter is read from the OperationsRequest field.
     */
    @Override
    public void parseRequest(Map<String, String> request) {
        // Параметры берутся из OperationsRequest
    }

    @Override
    public Properties getProperties() {
        Properties ps = new Properties();
        ps.put("TYPE", "doc/extract");
        // Keys whose value is null or empty are simply absent from the properties.
        setPropertyIfNotNull(ps, "FORMAT", request.format);

        setPropertyIfNotNull(ps, "SORTING_ORDER", request.columnSortState);

        // String.valueOf never yields an empty string, so ACCOUNT_ID and IS_EXT_ACCOUNT are always
        // set, for example "false" for an internal account.
        setPropertyIfNotNull(ps, "ACCOUNT_ID", String.valueOf(request.accountId));
        setPropertyIfNotNull(ps, "IS_EXT_ACCOUNT", String.valueOf(request.external));
        setPropertyIfNotNull(ps, "BDATE", DateUtils.getSDF().format(request.beginDate));
        setPropertyIfNotNull(ps, "EDATE", DateUtils.getSDF().format(request.endDate));

        setPropertyIfNotNull(ps, "CORR_NAME", request.extendedFilter.corrName);
        setPropertyIfNotNull(ps, "CORR_BANK_BIC", request.extendedFilter.corrBankBic);
        setPropertyIfNotNull(ps, "CORR_ACC", request.extendedFilter.corrAcc);
        setPropertyIfNotNull(ps, "CORR_INN", request.extendedFilter.corrInn);
        setPropertyIfNotNull(ps, "AMOUNT_FROM", request.extendedFilter.amountFrom);
        setPropertyIfNotNull(ps, "AMOUNT_TO", request.extendedFilter.amountTo);
        setPropertyIfNotNull(ps, "DOC_NUM", request.extendedFilter.docNum);
        setPropertyIfNotNull(ps, "CHARGE_KBK", request.extendedFilter.chargeKbk);
        setPropertyIfNotNull(ps, "OPER_DETAILS", request.extendedFilter.operDetails);
        setPropertyIfNotNull(ps, "OPER_TYPE", request.extendedFilter.operType);
        // The literal "EMPTY" means no extra filter, and then all three EF_ keys are left out. A
        // null name passes this check, but the helper then drops it.
        if (!"EMPTY".equals(request.extendedFilter.efName)) {
            setPropertyIfNotNull(ps, "EF_NAME", request.extendedFilter.efName);
            setPropertyIfNotNull(ps, "EF_VALUE", request.extendedFilter.efValue);
            setPropertyIfNotNull(ps, "EF_OPERAND", request.extendedFilter.efOperand);

        }
        return ps;
    }

    /**
     * Uses isNotEmpty, so an empty string is skipped as well as null.
     */
    private void setPropertyIfNotNull(Properties ps, String key, String value) {
        if (StringUtils.isNotEmpty(value))
            ps.put(key, value);
    }

    @Override
    public Map<String, Object> getAdditionalFields(ListResponse<Content> operations) throws Exception {
        Map<String, Object> parameters;

        IPrintSettings printSettings = exportService.loadPrintSettings();

        // clientName may get the " Д.У. " suffix below, and that changed value is what goes into
        // CLIENT_NAME.
        ClientInfoData clientInfoData = clientDao.loadClientInfoData();
        String clientName = clientInfoData.getMainProperty("NAME");

        Map<String, String> header = operations.getHeader();
        // Copying keeps the additions below out of the response's own header map, and every header
        // entry still becomes a parameter.
        parameters = new HashMap<>(header);//создали копию

        long accId = request.accountId;
        String bankName;
        // For an external account, TYPE "201" gives the fixed name "Касса". Any other type uses
        // the name found by the account's BIC in the bank DAO.
        if (request.external) {
            ExtAccountsInfo extAccountsInfo = clientDao.findExtAccountsInfo(accId);
            if ("201".equals(extAccountsInfo.getStringValue("TYPE"))) {
                bankName = "Касса";
            } else {
                bankName = ibankDao.loadExistRussianSwiftInfo(extAccountsInfo.getStringValue("BIC")).name;
            }
        } else {
            // The account id is narrowed to int for this lookup.
            AccountInfo accountInfo = clientDao.findAccount((int) accId);
            Map<String, String> acc = clientInfoData.getAccountFromIbankCode(String.valueOf(accountInfo.id));
            if (DU_ACCOUNT_TYPES.contains(acc.get("TYPE"))) {
                final String comments = StringUtils.defaultString(acc.get("COMMENTS"));
                clientName += " Д.У. " + comments;
            }
            bankName = ExportUtils.getBankName(clientInfoData, accountInfo.bic, ibankDao);

            // The stamp is added only for internal accounts, only when the bank-stamp setting is
            // on, and only when the header has no "F" entry. It is nested as a map under
            // "bank-data".
            if (printSettings.isBankStamp() && header.get("F") == null) {
                Map<String, String> stamp = new HashMap<>();
                stamp.put("PRINT_STAMP", "true");

                stamp.put("BANK_NAME", bankName);
                stamp.put("BANK_BIC", accountInfo.bic);
                stamp.put("STAMP_CUSTOM_STATUS", "ПРОВЕДЕНО");
                stamp.put("EXECUTION_TYPE", "ЭЛЕКТРОННО");

                parameters.put("bank-data", stamp);
            }
        }

        // This is false when the response content list is empty, so the template can show that
        // there were no operations.
        parameters.put("EXIST_OPERATIONS", !operations.getContent().isEmpty());

        parameters.put("BANK_TIME", header.get("TS"));
        parameters.put("BANK_NAME", bankName);
        parameters.put("CLIENT_NAME", clientName);
        parameters.put("CURRENCY", header.get("CURRENCY"));

        String signTs = header.get("SIGN_TS");
        // Signature details are added only when SIGN, SIGN_TS and KEY_ID are all non-empty and
        // service info is enabled. Otherwise INFO is false and no signature fields are set.
        if (StringUtils.isNotEmpty(header.get("SIGN"))
                && StringUtils.isNotEmpty(signTs)
                && StringUtils.isNotEmpty(header.get("KEY_ID"))
                && printSettings.isServiceInfo()) {
            parameters.put("CHECK_SIGNS_RES", "true"); // Проверка ЭП пользователя

            parameters.put("CURRENT_TIME", TimeFormater.format(new Date()));
            parameters.put("INFO", Boolean.TRUE);
            parameters.put("OPER_TYPE", "1");

            parameters.put("KEY_ID", header.get("KEY_ID"));
            parameters.put("OWNER_KEY_INF", header.get("OWNER_KEY_INF"));
            // KEY_ID is parsed as a long; a non-numeric value throws NumberFormatException. The
            // validity dates are added only when key info is found.
            KeyInfo keyInfo = exportService.getKeyInfo(Long.parseLong(header.get("KEY_ID")), BANK_EMPLOYER);
            if (keyInfo != null) {
                parameters.put("VALIDITY_FROM_1", TimeFormater.format(keyInfo.getBeginDate()));
                parameters.put("VALIDITY_TO_1", TimeFormater.format(keyInfo.getEndDate()));
            }

            try {
                // Переводим время подписи в формат jasper reports
                Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(signTs);
                parameters.put("SIGN_TS", TimeFormater.format(date));
            } catch (ParseException e) {
                throw new SinkerException(4, "Ошибка разбора даты : " + signTs);
            }
        } else {
            parameters.put("INFO", Boolean.FALSE);
        }
        return parameters;
    }

}
