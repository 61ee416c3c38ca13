/*
 * Handles an export request for one currency-monitoring record. invoke checks requestData, and
 * createCurmContractData loads every contract record through the client dao, picks the one whose
 * id matches and flattens it into a map of typed values, handing list fields to the nested
 * ParseListHelper subclasses. getStampInfo then derives signature stamp data from that map.
 * JasperPrintFiller fills the template chosen by isContract with both maps, and the print is
 * written to a gzipped file whose display name comes from getReportName. toDate and toTimestamp
 * use the two formatter fields, including when they are called from the inner parser classes.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportService;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Builds the bank-control statement for one currency-monitoring contract or loan agreement and
 * exports it as a gzipped report file.
 */
public class ExportCurmContract implements RequestHandler {

    /**
     * SimpleDateFormat is not thread-safe; these per-instance formatters are only safe while one
     * handler instance is not shared across threads.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat timestampSdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Passed as the second argument of exportService.getKeyInfo in getStampInfo when the signing
     * key is looked up.
     */
    private static final int BANK_EMPLOYER = 2; //Признак, что подпись сделана банком

    /**
     * Выгрузка справки по КВО
     */
    @Override
    public Response invoke(Request request) throws Exception {
        // The same dao serves contract loading, the show-mode client property and the report
        // filler, so every read in this request goes through one client context.
        IJeevesDao dao = (IJeevesDao) request.param.get("$client_dao");
        RequestData requestData = OfflineUtils.parseObject(request.param.getProperty("requestData"), RequestData.class);

        // Both fields are required: contractId selects the record and isContract selects the
        // report template.
        if (requestData.contractId == null) {
            // Error code 4 marks a missing request parameter; the message argument names the
            // parameter for the user.
            throw new SinkerException(4, Messages.get("ParamNotFound", "contentId"));
        }
        if (requestData.isContract == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "isContract"));
        }

        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the property is absent, so the export type must be sent
        // exactly as an ExporterType constant name.
        ExporterType exportType = ExporterType.valueOf(request.param.getProperty("exportType"));

        // Gives "jr_curm_contract" when isContract is true, otherwise "jr_curm_loan_agreement".
        String jrxmlName = "jr_" + (requestData.isContract ? "curm_contract" : "curm_loan_agreement");
        // Only passed to JasperPrintFiller; the name the user sees comes from getReportName
        // instead.
        String reportName = "contract_report";

        Map<String, Object> parameters = new HashMap<>();
        // If no record matches contractId, userData is empty and the export still runs:
        // getStampInfo finds no sign and sets INFO=false, and getReportName, with no unc and no
        // type, yields "Ведомость банковского контроля по кредитному договору".
        Map<String, Object> userData = createCurmContractData(dao, requestData);
        parameters.put("user-data", userData);

        // The service gets both the client dao and the "$ibank_dao" from the request; it is used
        // here only to read print settings and key info for the stamp.
        ExportService exportService = new ExportService(dao, (IJeevesDao) request.param.get("$ibank_dao"), null);
        // Stamp info reads "keyId", "sign" and "signTs" from userData, so it must be built after
        // the contract data.
        parameters.put("bank-data", getStampInfo(exportService, userData));

        JasperPrintFiller filler = new JasperPrintFiller(dao, reportName, exportType);
        // The template sees the contract fields under "user-data" and the stamp fields under
        // "bank-data", so both map key sets form the contract with the jrxml files.
        JasperPrint jasperPrint = filler.fillJasperPrint(jrxmlName, parameters);
        // Orientation is read from the filled print and passed on to the response together with
        // the file names.
        boolean isLandscape = ExportUtils.isLandscape(jasperPrint);
        String finalName = getReportName(userData);
        // fileName is the stored gzip file returned by the exporter, while finalName is only the
        // human-readable title sent alongside it.
        String fileName = ExportUtils.exportToGzipFile(exportType, jasperPrint, finalName);

        // The response is tied to the request uid so the caller can match it, and is typed
        // "object".
        return new Response(request.uid, ExportDocumentUtils.makeExportResponse(exportType, fileName, finalName, isLandscape), "object");
    }

    @Override
    public boolean isReadOnly() {
        // Declares the request as read-only to the caller.
        return true;
    }

    /**
     * Copies the fields of the contract whose id equals requestData.contractId into a flat map,
     * converting each field by name to Long, Date, Number, Boolean, nested map or list. If no id
     * matches, the map stays empty.
     */
    private Map<String, Object> createCurmContractData(IJeevesDao dao, RequestData requestData) throws Exception {
        Map<String, Object> res = new HashMap<>();

        // The whole CurmContractInfo data is parsed as one JSON array on every export and scanned
        // linearly for the requested id.
        JsonArray commands = OfflineUtils.parseObject(dao.load(CurmContractInfo.class).data, JsonArray.class);

        // The base helper keeps every field as a string, which is all the non-resident requisites
        // need. The helpers are inner classes so they can reach toDate and the shared date
        // formatter.
        ParseListHelper nonResidentParser = new ParseListHelper();
        ParseListHelper reportRegistrationsParser = new ReportRegistrationsParseHelper();
        ParseListHelper reportChangesParser = new ReportChangesParseHelper();
        ParseListHelper curmContractTrancheParser = new LoanTrancheParseHelper();
        ParseListHelper curmContractRepaymentParser = new RepaymentParseHelper();
        ParseListHelper curmContractCreditorsParser = new LoanCreditorsParseHelper();
        ParseListHelper repatriationInfoParser = new RepatriationInfoParseHelper();
        ParseListHelper confirmingDocsParser = new ConfirmingDocsParseHelper();
        ParseListHelper paymentParser = new PaymentsParseHelper();

        // Read once per call, so a change to the property takes effect on the next export.
        final String CURRENCY_MONITORING_CONTRACTS_SHOW_MODE =
                dao.getClientProperty("documents.cur_monitoring.contracts.show_mode");
        // Any show mode other than exactly "full", including an unset one, hides payments,
        // confirming documents, repatriation, calculation and main-debt details; those keys are
        // then absent from the result rather than empty.
        boolean hideFullledDetails = !"full"
                .equals(CURRENCY_MONITORING_CONTRACTS_SHOW_MODE);
        // Выбираем только один контракт
        for (JsonElement contractCmd : commands) {
            // Each array element must be a JSON object; any other element makes getAsJsonObject
            // throw and aborts the export.
            JsonObject contract = contractCmd.getAsJsonObject();

            // Every record must carry an "id" field, or this fails before the match is tested.
            if (requestData.contractId.equals(contract.get("id").getAsLong())) {

                // The outer loop does not stop at the first match: if two records share the id,
                // the later one's fields overwrite the earlier one's in res, and keys only the
                // earlier one had remain.
                for (Map.Entry<String, JsonElement> e : contract.entrySet()) {
                    String key = e.getKey();
                    JsonElement value = e.getValue();

                    switch (key) {
                        // getAsLong on a non-numeric string throws NumberFormatException, so these
                        // ids must be numbers or numeric text.
                        case "id":
                        case "branchId":
                        case "keyId":
                            // A null value is kept under its key, so templates see the key as
                            // present but empty.
                            res.put(key, value instanceof JsonNull ? null : value.getAsLong());
                            break;

                        case "uncDate":
                        case "contractDate":
                        case "contractEndDate":
                        case "transferDocDate":
                            // Null dates are stored as null, and badly formatted text aborts the
                            // export through toDate.
                            res.put(key, toDate(value));
                            break;

                        case "signTs":
                            // Kept as a Date so getStampInfo can cast and format it as SIGN_TS.
                            res.put(key, toTimestamp(value));
                            break;

                        case "contractAmount":
                        case "contractAmountForeign":
                        case "contractAmountCurReceipt":
                        case "rate":
                        case "rateExtra":
                        case "contractDebtAmount":
                        case "contractGuaranteeAmount":
                            // Stored as the Number Gson returns, without conversion to a
                            // particular numeric class.
                            res.put(key, value instanceof JsonNull ? null : value.getAsNumber());
                            break;
                        case "residentInfo":
                        case "nextResidentInfo":
                            // residentInfo is read as an object with no null check, so an JsonNull
                            // here throws.
                            res.put(key, parseResidentInfo(value.getAsJsonObject()));
                            break;
                        case "isSpecialConditions":
                        case "isLoanPaymentByContract":
                        case "isLoanPaymentByEstimate":
                        case "isInvestment":
                            res.put(key, value instanceof JsonNull ? null : value.getAsBoolean());
                            break;
                        // These three lists and the loan lists below pass the value straight to
                        // the parser with no JsonNull check; only the detail lists further down
                        // substitute an empty list.
                        case "contractReportRegistrations":
                            res.put(key, reportRegistrationsParser.getParseData(value));
                            break;
                        case "contractReportChanges":
                            res.put(key, reportChangesParser.getParseData(value));
                            break;
                        case "nonResidentRequisites":
                            res.put(key, nonResidentParser.getParseData(value));
                            break;
                        case "curmCreditLoanTranches":
                            // These lists are stored under names different from their source field
                            // names, which the templates depend on.
                            res.put("trancheInfo", curmContractTrancheParser.getParseData(value));
                            break;
                        case "curmCreditLoanRepayments":
                            res.put("curmContractRepayment", curmContractRepaymentParser.getParseData(value));
                            break;
                        case "curmCreditLoanCreditors":
                            res.put("curmContractCreditors", curmContractCreditorsParser.getParseData(value));
                            break;
                        case "payments":
                            if (!hideFullledDetails) {
                                // A missing payments field leaves no key at all, while an explicit
                                // null gives an empty list under "paymentDetails".
                                res.put("paymentDetails", value instanceof JsonNull ? Collections.emptyList() : paymentParser.getParseData(value));
                            }
                            break;
                        case "confirmingDocs":
                            if (!hideFullledDetails) {
                                // The parser only runs when the value is a real array.
                                List<Map<String, Object>> confirmingDocs = value instanceof JsonNull ? Collections.emptyList() : confirmingDocsParser.getParseData(value);
                                // Documents split by isReference: true goes to
                                // confirmingDocsReference, anything else, including null, stays in
                                // confirmingDocs.
                                res.put(key, value instanceof JsonNull ? Collections.emptyList() :
                                        confirmingDocs.stream().filter(i -> !(i.get("isReference") instanceof Boolean &&
                                                ((Boolean) i.get("isReference")))).collect(Collectors.toList()));
                                // Given three documents whose isReference is true, false and
                                // missing, the first lands here and the other two in
                                // confirmingDocs, so every document appears in exactly one of the
                                // two lists.
                                res.put("confirmingDocsReference", value instanceof JsonNull ? Collections.emptyList() :
                                        confirmingDocs.stream().filter(i -> i.get("isReference") instanceof Boolean &&
                                                ((Boolean) i.get("isReference"))).collect(Collectors.toList()));
                            }
                            break;
                        case "repatriationInfo":
                            if (!hideFullledDetails) {
                                // infoType is stored through getAsString by the base parser, so a
                                // JSON number 1 matches "1" just like the string "1".
                                List<Map<String, Object>> reportInfo = value instanceof JsonNull ? Collections.emptyList() : repatriationInfoParser.getParseData(value);
                                // infoType "1" and "2" feed export and import tables for
                                // contracts; "3" and "4" feed debt and interest tables for loan
                                // agreements. Other values are dropped.
                                if (requestData.isContract) {
                                    // The isContract flag from the request, not the record's type
                                    // field, decides which pair of tables is filled.
                                    res.put("repatriationExportInfo", value instanceof JsonNull ? Collections.emptyList() :
                                            reportInfo.stream().filter(i -> "1".equals(i.get("infoType")))
                                                    .collect(Collectors.toList()));
                                    res.put("repatriationImportInfo", value instanceof JsonNull ? Collections.emptyList() :
                                            reportInfo.stream().filter(i -> "2".equals(i.get("infoType"))).collect(Collectors.toList()));
                                } else {
                                    // For loan agreements, rows with infoType "1" or "2" are
                                    // dropped, just as "3" and "4" are dropped for contracts.
                                    res.put("repatriationDebtInfo", value instanceof JsonNull ? Collections.emptyList() :
                                            reportInfo.stream().filter(i -> "3".equals(i.get("infoType"))).collect(Collectors.toList()));
                                    res.put("repatriationPercentInfo", value instanceof JsonNull ? Collections.emptyList() :
                                            reportInfo.stream().filter(i -> "4".equals(i.get("infoType"))).collect(Collectors.toList()));
                                }
                            }
                            break;
                        case "calculationInfo":
                            if (!hideFullledDetails) {
                                // Wrapped in a one-element list so the template can treat it as a
                                // table; getReportName reads the date from its first element.
                                res.put(key, value instanceof JsonNull ? Collections.emptyList() : Collections.singletonList(parseCalculationInfo(value.getAsJsonObject())));
                            }
                            break;
                        case "mainDebit":
                            if (!hideFullledDetails) {
                                // getReportName reads calculationDate from the first element of
                                // this list when the record type is LOAN_AGREEMENT.
                                res.put(key, value instanceof JsonNull ? Collections.emptyList() : Collections.singletonList(parseMainDebit(value.getAsJsonObject())));
                            }
                            break;
                        // A field not listed above that holds an object or array makes getAsString
                        // throw, aborting the export.
                        default:
                            // Fields not listed above, such as "unc", "type" and "sign", are
                            // passed on as strings.
                            res.put(key, value instanceof JsonNull ? null : value.getAsString());
                            break;
                    }

                }

            }
        }

        // The map is empty when no record matched and is otherwise the last matching record's
        // fields under the renamed keys.
        return res;
    }

    /**
     * Dates arrive as "dd.MM.yyyy", for example "05.03.2021"; unparsable text aborts the whole
     * export.
     */
    private Date toDate(JsonElement value) {
        // A JSON null becomes a null Date, so callers need no separate null handling.
        if (value instanceof JsonNull) {
            return null;
        } else {
            try {
                // The formatter is lenient and reads only a leading match: "31.02.2021" becomes 3
                // March 2021, and "05.03.2021 14:30" parses with the time ignored.
                return sdf.parse(value.getAsString());
            } catch (ParseException pe) {
                // Only this message is kept; the ParseException is not attached, so the offending
                // text does not appear in the thrown exception.
                throw new RuntimeException("Ошибка преобразования даты");
            }
        }
    }

    /**
     * Sign time arrives as "dd.MM.yyyy HH:mm", for example "05.03.2021 14:30".
     */
    private Date toTimestamp(JsonElement value) {
        if (value instanceof JsonNull) {
            return null;
        } else {
            try {
                // A date without a time, such as "05.03.2021", fails this pattern and aborts the
                // export.
                return timestampSdf.parse(value.getAsString());
            } catch (ParseException pe) {
                throw new RuntimeException("Ошибка преобразования локальной временной метки");
            }
        }
    }

    /**
     * Only ogrnDate is converted to a Date; every other resident field becomes a string, and a
     * nested object or array there makes getAsString throw.
     */
    private Map<String, Object> parseResidentInfo(JsonObject object) {
        Map<String, Object> res = new HashMap<>();

        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            String key = e.getKey();
            JsonElement value = e.getValue();

            switch (key) {
                case "ogrnDate":
                    res.put(key, toDate(value));
                    break;

                default:
                    res.put(key, value instanceof JsonNull ? null : value.getAsString());
                    break;
            }

        }

        return res;
    }

    /**
     * Produces the single row of the calculation table. Its calculationDate also supplies the date
     * in the file name for contracts.
     */
    private Map<String, Object> parseCalculationInfo(JsonObject object) {
        Map<String, Object> res = new HashMap<>();

        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            String key = e.getKey();
            JsonElement value = e.getValue();

            switch (key) {
                case "calculationDate":
                    res.put(key, toDate(value));
                    break;

                case "pmntCredited":
                case "pmntDebited":
                case "docNonresidentPlus":
                case "docResidentPlus":
                case "docNonresidentMinus":
                case "docResidentMinus":
                case "balance":
                    res.put(key, value instanceof JsonNull ? null : value.getAsNumber());
                    break;

                default:
                    res.put(key, value instanceof JsonNull ? null : value.getAsString());
                    break;
            }

        }

        return res;
    }

    /**
     * Uses the same calculationDate key as parseCalculationInfo, which lets getReportName read the
     * date the same way for both record types.
     */
    private Map<String, Object> parseMainDebit(JsonObject object) {
        Map<String, Object> res = new HashMap<>();

        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            String key = e.getKey();
            JsonElement value = e.getValue();

            switch (key) {
                case "calculationDate":
                    res.put(key, toDate(value));
                    break;

                case "debtReceived":
                case "debtRepayment":
                case "otherReasonMinus":
                case "otherReasonPlus":
                case "debtBalance":
                    res.put(key, value instanceof JsonNull ? null : value.getAsNumber());
                    break;

                default:
                    res.put(key, value instanceof JsonNull ? null : value.getAsString());
                    break;
            }

        }

        return res;
    }

    /**
     * Base parser for an array of objects: each element becomes a map, and each field is converted
     * by the overridable parse(key, value, record), which by default stores it as a string.
     * Subclasses only override the typed fields.
     */
    class ParseListHelper {
        /**
         * The default conversion that subclasses fall back to through super.parse: null stays null
         * and anything else goes through getAsString.
         */
        protected void parse(String key, JsonElement value, Map<String, Object> record) {
            record.put(key, value instanceof JsonNull ? null : value.getAsString());
        }

        /**
         * Expects an array; an JsonNull value is not handled here, so callers check it where it
         * can occur.
         */
        List<Map<String, Object>> getParseData(JsonElement value) {
            List<Map<String, Object>> res = new ArrayList<>();

            // Expects an array; a JsonNull or an object here makes getAsJsonArray throw. Order is
            // kept, so the rows reach the template in source order.
            JsonArray nonResidentReqArray = value.getAsJsonArray();
            for (JsonElement reqCmd : nonResidentReqArray) {
                // Each element must itself be an object, or getAsJsonObject throws.
                JsonObject req = reqCmd.getAsJsonObject();
                res.add(parse(req));
            }

            return res;
        }

        /**
         * Calls the three-argument parse, which dispatches to the subclass override, so each field
         * reaches its typed conversion without this loop knowing the subclass.
         */
        private Map<String, Object> parse(JsonObject object) {
            HashMap<String, Object> res = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                String key = e.getKey();
                JsonElement value = e.getValue();
                parse(key, value, res);
            }
            return res;
        }
    }

    /**
     * Converts registration and cancel dates; all other registration fields stay strings.
     */
    class ReportRegistrationsParseHelper extends ParseListHelper {

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> record) {
            switch (key) {
                case "registrationDate":
                case "cancelDate":
                    record.put(key, toDate(value));
                    break;
                default:
                    super.parse(key, value, record);
            }
        }
    }

    /**
     * Converts document and change dates; all other change fields stay strings.
     */
    class ReportChangesParseHelper extends ParseListHelper {

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> record) {
            switch (key) {
                case "docDate":
                case "changeDate":
                    record.put(key, toDate(value));
                    break;
                default:
                    super.parse(key, value, record);
            }
        }
    }

    /**
     * Tranche amount becomes a Number and expectedDate a Date; this helper's output is stored
     * under "trancheInfo".
     */
    class LoanTrancheParseHelper extends ParseListHelper {

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> record) {
            switch (key) {
                case "amount":
                    record.put(key, value instanceof JsonNull ? null : value.getAsNumber());
                    break;
                case "expectedDate":
                    record.put(key, toDate(value));
                    break;
                default:
                    super.parse(key, value, record);
            }
        }
    }

    /**
     * Debt and interest amounts and their dates are typed; this helper's output is stored under
     * "curmContractRepayment".
     */
    class RepaymentParseHelper extends ParseListHelper {

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> record) {
            switch (key) {
                case "amountDebt":
                case "amountInterest":
                    record.put(key, value instanceof JsonNull ? null : value.getAsNumber());
                    break;
                case "dateDebt":
                case "dateInterest":
                    record.put(key, toDate(value));
                    break;
                default:
                    super.parse(key, value, record);
            }
        }
    }

    /**
     * Amount and participation share become Numbers; this helper's output is stored under
     * "curmContractCreditors".
     */
    class LoanCreditorsParseHelper extends ParseListHelper {

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> record) {
            switch (key) {
                case "amount":
                case "participationShare":
                    record.put(key, value instanceof JsonNull ? null : value.getAsNumber());
                    break;
                default:
                    super.parse(key, value, record);
            }
        }
    }

    /**
     * Dates and the five amounts are typed, while infoType stays a string so the filters in
     * createCurmContractData can compare it with "1" to "4".
     */
    class RepatriationInfoParseHelper extends ParseListHelper {

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> record) {
            switch (key) {
                case "infoDate":
                case "reportDate":
                    record.put(key, toDate(value));
                    break;
                case "expectedAmount":
                case "receivedAmount":
                case "excessAmount":
                case "otherAmount":
                case "missingAmount":
                    record.put(key, value instanceof JsonNull ? null : value.getAsNumber());
                    break;
                default:
                    super.parse(key, value, record);
            }
        }
    }

    /**
     * isReference is kept as a Boolean or null, which the confirmingDocs split relies on through
     * its instanceof Boolean test.
     */
    class ConfirmingDocsParseHelper extends ParseListHelper {

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> record) {
            switch (key) {
                case "docDate":
                case "expectedDate":
                    record.put(key, toDate(value));
                    break;
                case "amountDoc":
                case "amountDocSupply":
                case "amountCntr":
                case "amountCntrSupply":
                    record.put(key, value instanceof JsonNull ? null : value.getAsNumber());
                    break;
                case "isReference":
                    record.put(key, value instanceof JsonNull ? null : value.getAsBoolean());
                    break;
                default:
                    super.parse(key, value, record);
            }
        }
    }

    /**
     * operDate becomes a Date, and the payment and contract amounts become Numbers.
     */
    class PaymentsParseHelper extends ParseListHelper {

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> record) {
            switch (key) {
                case "operDate":
                    record.put(key, toDate(value));
                    break;
                case "amountPmnt":
                case "amountCntr":
                    record.put(key, value instanceof JsonNull ? null : value.getAsNumber());
                    break;
                default:
                    super.parse(key, value, record);
            }
        }
    }

    /**
     * Service stamp data is filled only when the document is signed, has a sign time and key id,
     * and print settings enable service info; otherwise only INFO=false is set.
     */
    private Map<String, Object> getStampInfo(ExportService exportService, Map<String, Object> userData) {
        Map<String, Object> res = new HashMap<>();
        // The cast holds because createCurmContractData stores keyId as a Long or null; when the
        // record has no keyId field, get returns null.
        Long keyId = (Long) userData.get("keyId");

        // Thanks to short-circuit evaluation, print settings are only loaded once the three
        // signature fields are present.
        if (userData.get("sign") != null && userData.get("signTs") != null && keyId != null && exportService.loadPrintSettings().isServiceInfo()) {
            // signTs is the Date produced by toTimestamp, so the cast matches what
            // createCurmContractData stored.
            res.put("SIGN_TS", TimeFormater.format((Date) userData.get("signTs")));
            res.put("KEY_ID", keyId);
            // The operation id shown in the stamp is the contract record's own id.
            res.put("OPERID", userData.get("id"));
            res.put("CHECK_SIGNS_RES", "true");
            res.put("OPER_TYPE", "1");
            // The key is looked up as a bank employee's key; if none is found the owner and
            // validity fields are left out.
            KeyInfo bankKeyInfo = exportService.getKeyInfo(keyId, BANK_EMPLOYER);
            if (bankKeyInfo != null) {
                res.put("OWNER_KEY_INF", bankKeyInfo.getOwnerFio());
                res.put("VALIDITY_FROM_1", TimeFormater.format(bankKeyInfo.getBeginDate()));
                res.put("VALIDITY_TO_1", TimeFormater.format(bankKeyInfo.getEndDate()));
            }
            // The export time, taken when the stamp is built, not when the document was signed.
            res.put("CURRENT_TIME", TimeFormater.format(new Date()));
            res.put("INFO", true);
        } else {
            res.put("INFO", false);
        }
        return res;
    }

    /**
     * With a UNC the name is the UNC with "/" replaced by "_", plus the first calculationDate
     * formatted "dd_MM_yy" if present: "12/34" with 5 March 2021 gives "12_34 по состоянию на
     * 05_03_21".
     */
    private String getReportName(Map<String, Object> userData) {
        String reportName;
        // unc arrives as a string through the default branch of createCurmContractData; a JSON
        // null stores null and takes the else branch.
        if (userData.get("unc") != null) {
            Date date = null;
            String listName = null;
            if ("CONTRACT".equals(userData.get("type"))) {
                listName = "calculationInfo";
            } else if ("LOAN_AGREEMENT".equals(userData.get("type"))) {
                listName = "mainDebit";
            }

            // When type is neither CONTRACT nor LOAN_AGREEMENT, listName is null and the lookup
            // uses a null key, so no date is added.
            if (userData.get(listName) != null) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) userData.get(listName);
                // The lists built in createCurmContractData hold at most one element, so the first
                // one is the calculation row; an explicit null gave an empty list, and a show mode
                // other than "full" leaves the key absent, so no date is added in either case.
                date = list.isEmpty() ? null : (Date) list.get(0).get("calculationDate");
            }

            // replaceAll treats "/" as a regex, but a slash has no special meaning there, so every
            // slash is replaced: "12/34/5" becomes "12_34_5".
            reportName = userData.get("unc").toString().replaceAll("/", "_");

            if (date != null) {
                // A local formatter shadows the field and uses a two-digit year, as in "05_03_21".
                SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yy");
                reportName += " по состоянию на " + sdf.format(date);
            }

        } else {
            // Without a UNC, type "CONTRACT" gives "Ведомость банковского контроля по контракту";
            // any other type, including a missing one, gives the loan agreement wording.
            reportName = "Ведомость банковского контроля по ";
            if ("CONTRACT".equals(userData.get("type"))) {
                reportName += "контракту";
            } else {
                reportName += "кредитному договору";
            }
        }

        return reportName;
    }

    /**
     * Deserialized from the "requestData" parameter; the protected constructor is there for the
     * parser.
     */
    public static class RequestData {
        /**
         * Compared with each record's id through Long.equals, so the match is by value.
         */
        public Long contractId;
        /**
         * Chooses both the report template and which repatriation tables are filled.
         */
        public Boolean isContract;

        protected RequestData() {
        }
    }

}
