/*
 * Lists customs declaration records from the client DAO and turns each into a report row, filtered
 * by an optional declaration date range and an optional UNC. For each row it also finds the latest
 * date among inquiry documents whose voucher list names the row's GTD, and it adds the name of the
 * row's bank branch. invoke takes two DAOs from request.param and the filter values from
 * request.data, then hands them to createResponseList. That method runs a MaxInquireDateDocMatcher
 * through the client DAO's document scan for each declaration and reads the date back afterwards.
 * Every failure inside the try in invoke reaches the client as SinkerException code 4.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.MetaSectionField;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.IMaxDateDocMatcher;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurmGtdReportLoader implements RequestHandler {
    private static final String ID = "ID";
    private static final String BRANCH_ID = "BRANCH_ID";
    private static final String GTD = "GTD";
    private static final String GTD_DATE = "GTD_DATE";
    private static final String UNC = "UNC";
    private static final String DIRECTION = "DIRECTION";
    private static final String AMOUNT = "AMOUNT";
    private static final String CURRENCY = "CURRENCY";
    private static final String NOT_RELEASED_AMOUNT = "NOT_RELEASED_AMOUNT";
    private static final String RELEASE_DATE = "RELEASE_DATE";
    private static final String CONTRACT_REQUISITES = "CONTRACT_REQUISITES";
    private static final String CUSTOMS_PROCEDURE_CODE = "CUSTOMS_PROCEDURE_CODE";
    private static final String DECLARATION_SPECIFIC_CODE = "DECLARATION_SPECIFIC_CODE";
    private static final String INQUIRY_VOUCHER_DOCS_DATE = "INQUIRY_VOUCHER_DOCS_DATE";
    private static final String BANK_NAME = "BANK_NAME";

    private static final String FORMATTED_ZERO = "0.00";

    /**
     * Holds the deleted and rejected statuses, including their local and draft variants. It is
     * read only once, when the class initialises STATUS_FILTER.
     */
    private static final Set<Status> EXCLUDED_STATUSES = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(Status.DELETED_AFTER_REJECT, Status.REJECTED, Status.DELETED, Status.REJECTED_LOCAL, Status.DELETED_LOCAL, Status.DELETED_DRAFT_LOCAL))
    );

    /**
     * All statuses except deleted and rejected ones, as int codes, so inquiry documents in those
     * states do not count toward the latest inquiry date.
     */
    private static final Integer[] STATUS_FILTER = Arrays.stream(Status.values())
                                                         .filter(status -> !EXCLUDED_STATUSES.contains(status))
                                                         .map(Status::intValue)
                                                         .toArray(Integer[]::new);

    @Override
    public Response invoke(Request request) throws SinkerException {
        // The two DAOs come from request.param under "$ibank_dao" and "$client_dao", while the
        // filters come from request.data. These casts and lookups run before the try, so a failure
        // here is not wrapped in SinkerException.
        RequestParam clientBankDaos = request.param;
        IJeevesDao ibankDao = (IJeevesDao) clientBankDaos.get("$ibank_dao");
        IJeevesDao clientDao = (IJeevesDao) clientBankDaos.get("$client_dao");
        Map<String, Object> params = (Map<String, Object>) request.data;
        String gtdBeginDate = (String) params.get("gtdBeginDate");
        String gtdEndDate = (String) params.get("gtdEndDate");
        // Date parsing runs inside the try, so an unparsable gtdBeginDate or gtdEndDate is
        // reported the same way as a DAO failure. A missing date is passed on as null, which means
        // that side of the range has no bound.
        try {
            String unc = (String) params.get("unc");
            ListResponse<Content> response = createResponseList(
                ibankDao,
                clientDao,
                gtdBeginDate != null ? DateUtils.parseDate(gtdBeginDate) : null,
                gtdEndDate != null ? DateUtils.parseDate(gtdEndDate) : null,
                unc
            );
            return new Response(request.uid, response, "list");
        } catch (Exception e) {
            Handler.writeLog("CurmGtdReportLoader: " + Messages.get("CanNotGetCurmGtdReport"), e);
            throw new SinkerException(4, Messages.get("CanNotGetCurmGtdReport"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    private ListResponse<Content> createResponseList(
        IJeevesDao ibankDao,
        IJeevesDao clientDao,
        Date gtdBeginDate,
        Date gtdEndDate,
        String unc
    ) throws CountersException {
        // The declaration date is found through the meta section "DATE", which gives the real
        // field name, which in turn gives the field. Its id is later used as an index into the raw
        // record arrays that the matcher receives.
        ContentMeta inquiryDocsDef = ContentConverter.getDocDef("doc/inquiry_voucher_docs");
        MetaSectionField dateMetaDataField = inquiryDocsDef.getMetaSectionField("DATE");
        String dateFieldName = dateMetaDataField.getFieldName();
        ContentField dateField = inquiryDocsDef.getField(dateFieldName);

        ContentField voucherDocsField = inquiryDocsDef.getField(inquiryDocsDef.getMetaSectionField("VOUCHER_DOCS").getFieldName());
        // The subfield position of GTD inside the voucher list rows; if the definition lacks it,
        // the report cannot be built at all.
        int gtdFieldId = voucherDocsField.getFields()
            .stream()
            .filter(f -> GTD.equals(f.getName()))
            .findFirst()
            .orElseThrow(() -> new RuntimeException("Не найдено поле \"Номер декларации\""))
            .getId();

        // The end bound is passed one day later, so an end date of the 10th goes to the DAO as the
        // 11th. This lets records on the end day itself fall inside the range. The begin bound is
        // passed unchanged.
        List<CurmGtd> curmGtdList = clientDao.listCurmGtd(
            gtdBeginDate,
            gtdEndDate != null ? DateUtils.addDays(gtdEndDate, 1) : null,
            unc
        );

        ListResponse<Content> response = new ListResponse<>();
        List<Content> contents = new ArrayList<>();

        Map<Long, String> bankNamesByBranchId = new HashMap<>();
        for (CurmGtd curmGtd : curmGtdList) {
            Content content = new Content();
            content.put(ID, Long.toString(curmGtd.externalId));
            content.put(BRANCH_ID, Long.toString(curmGtd.branchId));
            content.put(GTD, curmGtd.gtd);
            content.put(GTD_DATE, DateUtils.formatDate(curmGtd.gtdDate));
            content.put(UNC, curmGtd.unc);
            content.put(DIRECTION, curmGtd.direction);
            // amount is used without a null check, unlike notReleasedAmount, which falls back to
            // "0.00".
            content.put(AMOUNT, curmGtd.amount.toPlainString());
            content.put(CURRENCY, curmGtd.currency);
            content.put(NOT_RELEASED_AMOUNT, curmGtd.notReleasedAmount != null
                                             ? NumberUtils.format(curmGtd.notReleasedAmount)
                                             : FORMATTED_ZERO);
            // RELEASE_DATE is left out of the row when it is absent rather than set to "", and
            // INQUIRY_VOUCHER_DOCS_DATE below works the same way. Clients therefore have to expect
            // missing keys.
            if (curmGtd.releaseDate != null) {
                content.put(RELEASE_DATE, DateUtils.formatDate(curmGtd.releaseDate));
            }
            content.put(CONTRACT_REQUISITES, curmGtd.contractRequisites);
            content.put(CUSTOMS_PROCEDURE_CODE, curmGtd.customsProcedureCode);
            content.put(DECLARATION_SPECIFIC_CODE, curmGtd.declarationSpecificCode);

            // A new matcher for each declaration scans every inquiry document, so the cost grows
            // as declarations times documents.
            MaxInquireDateDocMatcher maxInquireDateDocMatcher = new MaxInquireDateDocMatcher(
                curmGtd.gtd,
                dateField.getId(),
                voucherDocsField.getId(),
                gtdFieldId
            );
            // The list this call returns is ignored. The matcher rejects every document and keeps
            // only the latest date it sees, which is read on the next line.
            clientDao.listPersistentDocumentByContentMatcher(
                "doc/inquiry_voucher_docs",
                STATUS_FILTER,
                maxInquireDateDocMatcher
            );
            Date inquiryDate = maxInquireDateDocMatcher.getMaxDateDoc();
            if (inquiryDate != null) {
                content.put(INQUIRY_VOUCHER_DOCS_DATE, DateUtils.formatDate(inquiryDate));
            }

            // Bank names are cached per branch for this request only. A missing branch gives "",
            // and a DAO failure stops the whole report.
            content.put(BANK_NAME, bankNamesByBranchId.computeIfAbsent(curmGtd.branchId, (branchId) -> {
                // Starting from "" means a branch with no BankBranchInfo gets an empty name. The
                // short name is used when it is not empty, and the full name otherwise.
                String bankName = "";
                try {
                    BankBranchInfo bankBranchInfo = ibankDao.loadBankBranchInfo(branchId);
                    if (bankBranchInfo != null) {
                        bankName = StringUtils.isEmpty(bankBranchInfo.shortName) ? bankBranchInfo.name : bankBranchInfo.shortName;
                    }
                } catch (Exception e) {
                    // This exception passes out of computeIfAbsent and createResponseList, and the
                    // catch in invoke turns it into SinkerException code 4.
                    throw new RuntimeException("Ошибка при получении наименования Банка", e);
                }
                return bankName;
            }));

            contents.add(content);
        }

        // The header is always an empty map, so no filter values are echoed back to the client.
        Map<String, Object> header = new HashMap<>();
        response.setResponseType(ResponseType.list);
        response.setHeader(header);
        response.setContent(contents);
        return response;
    }

    /**
     * A matcher used only for its side effect. It records the latest non-null date among documents
     * whose voucher list holds this GTD, and it always rejects the document so nothing is
     * collected.
     */
    static class MaxInquireDateDocMatcher implements IMaxDateDocMatcher {
        private final String gtd;
        /**
         * These are positions in the record array: the document date, the voucher list, and the
         * GTD cell inside each list row. All three are field ids taken from the document
         * definition.
         */
        private final int dateFieldIdx;
        private final int listFieldIdx;
        private final int gtdInListIdx;
        /**
         * This is the only mutable state. A fresh matcher is built for each declaration, so it
         * starts as null every time.
         */
        private Date maxDate;

        private MaxInquireDateDocMatcher(String gtd, int dateFieldIdx, int listFieldIdx, int gtdInListIdx) {
            this.gtd = gtd;
            this.dateFieldIdx = dateFieldIdx;
            this.listFieldIdx = listFieldIdx;
            this.gtdInListIdx = gtdInListIdx;
        }

        @Override
        public Date getMaxDateDoc() {
            // Returns null when no scanned document had both a non-null date and a list row with
            // this GTD.
            return maxDate;
        }

        @Override
        public boolean match(Object record) {
            // Each record is an array of field values indexed by field id, and each voucher list
            // row is itself an array of the same kind.
            Object[] fields = (Object[]) record;
            Date date = (Date) fields[dateFieldIdx];
            if (date == null) {
                return false;
            }
            boolean found = false;
            // Throws if the list field is null; a document with a null date has already returned
            // above.
            for (Object obj : (Object[]) fields[listFieldIdx]) {
                Object[] itemFields = (Object[]) obj;
                // The declaration's GTD is the receiver of equals, so a null cell in a list row
                // simply does not match.
                if (gtd.equals(itemFields[gtdInListIdx])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
            // Keeps the later date, so scan order does not affect the result.
            if (maxDate == null || maxDate.before(date)) {
                maxDate = date;
            }
            // Returns false even on a match, so the DAO collects nothing and the only result is
            // maxDate.
            return false;
        }
    }
}
