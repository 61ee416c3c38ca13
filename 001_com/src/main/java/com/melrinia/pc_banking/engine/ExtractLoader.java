package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.export.opers.sort.OpersComparatorFactory;
import com.melrinia.sinker.services.impl.statement.model.StatementRequest;
import com.melrinia.sinker.services.impl.statement.model.StatementRequestExtFields;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.AccountUtils;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import org.apache.commons.lang.StringUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Выписка по счёту (CREATE_VIP): операции счёта за период, отобранные фильтрами оператора, с
 * входящим и исходящим остатками, оборотами и ЭП выписки за день. The client database's form of
 * the older client's sinker.ExtractLoader: filters are applied to the loaded operations, so no
 * value is written into query text.
 */
public class ExtractLoader implements RequestHandler {

    /** Filters that make the turnovers sums over the matched operations; echoed into the header. */
    private static final String[] FILTER_KEYS = {"OPER_TYPE", "AMOUNT_FROM", "AMOUNT_TO", "CORR_NAME",
            "CORR_BANK_BIC", "CORR_ACC", "CORR_INN", "DOC_NUM", "CHARGE_KBK", "OPER_DETAILS", "EF_NAME"};
    private static final String[] OTHER_FILTER_KEYS = {"OPER_CODE", "PAY_DOC_CIPHER", "PAY_DOC_NUM",
            "PAY_DOC_DATE", "OPER_HASH"};

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        Map<String, String> filter = new LinkedHashMap<>();
        for (String key : FILTER_KEYS)
            putIfText(filter, key, param.getProperty(key));
        for (String key : OTHER_FILTER_KEYS)
            putIfText(filter, key, param.getProperty(key));
        ListResponse<Content> response = build(dao, param.getProperty("accs"), param.getProperty("bic"),
                param.getProperty("cur"), param.getProperty("ACCOUNT_ID"),
                Boolean.parseBoolean(param.getProperty("IS_EXT_ACCOUNT")),
                param.getProperty("BDATE"), param.getProperty("EDATE"), param.getProperty("TYPE"), filter,
                param.getProperty("SORTING_ORDER"), param.getProperty("FORMAT"),
                Boolean.parseBoolean(param.getProperty("IS_OPERS_WITH_EDS")));
        return new Response(request.uid, response, "list");
    }

    /**
     * Выписка для сервисов: счёт задан номером и БИК (или идентификатором в запросе).
     */
    public ListResponse<Content> createContentListResponse(ServiceLogger logger, IJeevesDao dao, String account,
            String bic, StatementRequest request) throws SinkerException {
        Map<String, String> filter = new LinkedHashMap<>();
        putIfText(filter, "OPER_CODE", request.getOperationCode());
        putIfText(filter, "OPER_HASH", request.getOperationHash());
        putIfText(filter, "PAY_DOC_CIPHER", request.getPayDocCipher());
        putIfText(filter, "PAY_DOC_NUM", request.getPayDocNumber());
        putIfText(filter, "PAY_DOC_DATE", request.getPayDocDate());
        StatementRequestExtFields ext = request.getExtendedFilter();
        if (ext != null) {
            putIfText(filter, "AMOUNT_FROM", ext.getMinAmount());
            putIfText(filter, "AMOUNT_TO", ext.getMaxAmount());
            putIfText(filter, "CORR_NAME", ext.getCorrespondentName());
            putIfText(filter, "CORR_BANK_BIC", ext.getCorrespondentBankBic());
            putIfText(filter, "CORR_ACC", ext.getCorrespondentAccount());
            putIfText(filter, "CORR_INN", ext.getCorrespondentInn());
            putIfText(filter, "OPER_TYPE", ext.getOperationType());
            putIfText(filter, "DOC_NUM", ext.getNumDoc());
            putIfText(filter, "CHARGE_KBK", ext.getChargeKbk());
            putIfText(filter, "OPER_DETAILS", ext.getOperationDetails());
        }
        return build(dao, account, bic, request.getCurrency(), request.getAccountId(), request.isExternalAccount(),
                request.getBeginDate() == null ? null : DateUtils.formatDate(request.getBeginDate()),
                request.getEndDate() == null ? null : DateUtils.formatDate(request.getEndDate()),
                "doc/extract", filter, null, null, false);
    }

    private static void putIfText(Map<String, String> filter, String key, String value) {
        if (StringUtils.isNotEmpty(value))
            filter.put(key, value);
    }

    private ListResponse<Content> build(IJeevesDao dao, String account, String bic, String cur, String accountId,
            boolean isExt, String bDate, String eDate, String type, Map<String, String> filter, String sortingOrder,
            String format, boolean isOpersWithEds) throws SinkerException {
        try {
            // A given account id wins over the number and BIC, as in the older client.
            AccountInfo accountInfo = null;
            if (accountId != null) {
                if (isExt) {
                    ExtAccountsInfo ext = dao.findExtAccountsInfo(Long.parseLong(accountId));
                    if (ext == null)
                        throw new SinkerException(4, Messages.get("NoAccountOpers"));
                    account = ext.getStringValue("ACCOUNT");
                    bic = ext.getStringValue("BIC");
                    cur = ext.getStringValue("CURRENCY");
                } else {
                    accountInfo = dao.findAccount(Integer.parseInt(accountId));
                }
            } else {
                if (account == null)
                    throw new SinkerException(4, Messages.get("ParamNotFound", "accs"));
                if (bic == null)
                    throw new SinkerException(4, Messages.get("ParamNotFound", "bic"));
                if (!isExt)
                    accountInfo = dao.findAccount(bic, account, StringUtils.isEmpty(cur) ? null : cur);
            }
            if (!isExt) {
                if (accountInfo == null)
                    throw new RuntimeException("Account not found");
                account = accountInfo.account;
                bic = accountInfo.bic;
                cur = accountInfo.currency;
            }
            BalanceLoader balances = new BalanceLoader();
            BalanceLoader.AccInfo acc = balances.getAccInfo(dao, bic, account, cur, bDate, isExt);
            int id = (int) acc.getAccountId();
            cur = acc.getCurrency();
            if (eDate == null)
                eDate = DateUtils.formatDate(new Date());
            Date endDate = DateUtils.parseDate(eDate);
            Date startDate = bDate == null ? acc.getOpenDate() : DateUtils.parseDate(bDate);
            // The period's saldo rows: also checks a begin date before the account's opening.
            AccountSaldo[] saldos = balances.getAccountSaldos(dao, acc, bDate, eDate);
            if (startDate.before(acc.getOpenDate()))
                startDate = acc.getOpenDate();
            if (startDate.after(endDate))
                throw new SinkerException(4, Messages.get("ReportEndDateBeforeReportBeginDate"));

            boolean hasAmountFilter = false;
            for (String key : FILTER_KEYS)
                hasAmountFilter |= filter.containsKey(key);

            final Date from = startDate;
            final Date to = DateUtils.addDays(endDate, 1);
            List<AccountOperation> operations = new ArrayList<>();
            BigDecimal credit = BigDecimal.ZERO, creditN = BigDecimal.ZERO;
            BigDecimal debit = BigDecimal.ZERO, debitN = BigDecimal.ZERO;
            for (AccountOperation oper : dao.listAccountOperation("accountId=={0} && date match{1}", id,
                    date -> !((Date) date).before(from) && ((Date) date).before(to), null, null,
                    isExt ? ExtAccountOperation.class : AccountOperation.class)) {
                if (!matches(oper, filter))
                    continue;
                operations.add(oper);
                // Operations with code "I" stay out of the filtered turnovers.
                if (hasAmountFilter && !"I".equals(oper.operationCode)) {
                    boolean hasN = StringUtils.isNotEmpty(oper.rurOperAmount);
                    if (oper.debit != null) {
                        debit = debit.add(oper.debit);
                        if (hasN)
                            debitN = debitN.add(new BigDecimal(oper.rurOperAmount));
                    }
                    if (oper.credit != null) {
                        credit = credit.add(oper.credit);
                        if (hasN)
                            creditN = creditN.add(new BigDecimal(oper.rurOperAmount));
                    }
                }
            }
            operations.sort(OpersComparatorFactory.getAccountOperationComparator(sortingOrder, format, cur,
                    isOpersWithEds));

            BigDecimal inSaldo, inSaldoN, outSaldo, outSaldoN;
            AccountSaldo last = closestSaldoBefore(dao, id, startDate, isExt);
            if (isOpersWithEds) {
                // A statement with its signature covers one day and takes every total from that
                // day's signed saldo.
                if (!startDate.equals(endDate))
                    throw new SinkerException(4, "Получение выписки с ЭП должно производиться за один день, а не за указанный период");
                AccountSaldo signed = dao.loadExistAccountSaldo(id, startDate);
                credit = signed.sCredit;
                creditN = signed.sCreditN;
                debit = signed.sDebit;
                debitN = signed.sDebitN;
                inSaldo = signed.inSaldo;
                inSaldoN = signed.saldoInN;
                outSaldo = signed.outSaldo;
                outSaldoN = signed.outSaldoN;
            } else {
                if (!hasAmountFilter) {
                    BalanceLoader.AccountSaldosTurnover turnover = new BalanceLoader.AccountSaldosTurnover(saldos);
                    credit = turnover.getCreditTurnover();
                    creditN = turnover.getCreditTurnoverN();
                    debit = turnover.getDebitTurnover();
                    debitN = turnover.getDebitTurnoverN();
                }
                inSaldo = last != null && last.outSaldo != null ? last.outSaldo : BigDecimal.ZERO;
                inSaldoN = last != null && last.outSaldoN != null ? last.outSaldoN : BigDecimal.ZERO;
                outSaldo = outSaldo(inSaldo, debit, credit, acc.getType());
                outSaldoN = outSaldo(inSaldoN, debitN, creditN, acc.getType());
            }

            NumberFormat money = NumberUtils.getFormat();
            NumberFormat rates = NumberUtils.getFormat(4);
            List<Content> content = new ArrayList<>(operations.size());
            int idSeq = 0;
            for (AccountOperation oper : operations) {
                Content c = oper.toContent(account, oper.date, money, rates, true);
                c.put("CUR", cur);
                c.put("ID", Integer.toString(idSeq++));
                content.add(c);
            }

            Content header = new Content();
            header.put("Content-Type", type);
            header.put("AC", account);
            header.put("CT", type);
            header.put("CAT", String.valueOf(acc.getType()));
            header.put("BD", DateUtils.formatDate(startDate));
            header.put("ED", DateUtils.formatDate(endDate));
            header.put("IB", money.format(inSaldo));
            // With a filter the turnovers cover only the matched operations: no outgoing balance.
            header.put("OB", hasAmountFilter ? "" : money.format(outSaldo));
            header.put("CV", credit == null ? "" : money.format(credit));
            header.put("DV", debit == null ? "" : money.format(debit));
            header.put("IBN", inSaldoN == null ? "" : money.format(inSaldoN));
            header.put("OBN", hasAmountFilter || outSaldoN == null ? "" : money.format(outSaldoN));
            header.put("CVN", creditN == null ? "" : money.format(creditN));
            header.put("DVN", debitN == null ? "" : money.format(debitN));
            header.put("LOD", last != null && last.date != null ? DateUtils.formatDate(last.date) : "");
            header.put("BIC", bic);
            header.put("CURRENCY", cur);
            header.put("FREE_BALANCE", accountInfo == null || accountInfo.zfreeBalance == null ? ""
                    : money.format(accountInfo.zfreeBalance));
            header.put("FREE_BALANCE_DATE", accountInfo == null || accountInfo.zzfreeBalanceDate == null ? ""
                    : DateUtils.formatDateTime(accountInfo.zzfreeBalanceDate));
            for (String key : FILTER_KEYS)
                if (filter.containsKey(key))
                    header.put(key, filter.get(key));
            if (startDate.equals(endDate)) {
                // ЭП выписки за день
                AccountSaldo[] signed = dao.listSignedAccountSaldo(id, endDate, endDate,
                        isExt ? ExtAccountSaldo.class : AccountSaldo.class);
                if (signed.length > 0) {
                    header.put("SIGN_TS", signed[0].zSignTs);
                    header.put("SIGN", signed[0].zSign);
                    header.put("KEY_ID", signed[0].zKeyId.toString());
                    header.put("OWNER_KEY_INF", signed[0].zzOwnerKeyInf);
                }
            }
            String timestamp = balances.getTimestamp();
            if (timestamp != null)
                header.put("TS", timestamp);
            if (!isExt) {
                // F=1: the period runs past the bank's last closed operational day.
                Date lastClosed = AccountUtils.getLastClosedOperDate(account, bic);
                if (lastClosed != null && endDate.after(lastClosed))
                    header.put("F", "1");
            }
            return new ListResponse<>(ResponseType.list, header, content);
        } catch (SinkerException e) {
            throw e;
        } catch (Exception e) {
            Handler.writeLog("ExtractLoader: " + Messages.get("CanNotGetOpers"), e);
            throw new SinkerException(4, Messages.get("CanNotGetOpers"), e);
        }
    }

    /** The latest saldo row before the start date: its outgoing balance is the incoming one. */
    private static AccountSaldo closestSaldoBefore(IJeevesDao dao, int id, Date startDate, boolean isExt)
            throws Exception {
        AccountSaldo[] saldos = dao.listAccountSaldo(id, new Date(0), startDate,
                isExt ? ExtAccountSaldo.class : AccountSaldo.class);
        AccountSaldo last = null;
        for (AccountSaldo s : saldos)
            if (s.date.before(startDate) && (last == null || s.date.after(last.date)))
                last = s;
        return last;
    }

    /** Category 1 (active): in - credit + debit; otherwise in + credit - debit. */
    private static BigDecimal outSaldo(BigDecimal in, BigDecimal debit, BigDecimal credit, int type) {
        if (in == null)
            return null;
        BigDecimal d = debit == null ? BigDecimal.ZERO : debit;
        BigDecimal c = credit == null ? BigDecimal.ZERO : credit;
        return type == 1 ? in.subtract(c).add(d) : in.add(c).subtract(d);
    }

    private static boolean matches(AccountOperation o, Map<String, String> f) throws Exception {
        String v;
        if ((v = f.get("OPER_TYPE")) != null
                && !positive("-1".equals(v) ? o.debit : o.credit))
            return false;
        if ((v = f.get("AMOUNT_FROM")) != null
                && !(atLeast(o.credit, new BigDecimal(v)) || atLeast(o.debit, new BigDecimal(v))))
            return false;
        if ((v = f.get("AMOUNT_TO")) != null
                && !(atLeast(new BigDecimal(v), o.credit) || atLeast(new BigDecimal(v), o.debit)))
            return false;
        if (!has(o.corrName, f.get("CORR_NAME")) || !has(o.chargeKbk, f.get("CHARGE_KBK"))
                || !has(o.paymentPurpose, f.get("OPER_DETAILS")))
            return false;
        if (!same(o.corrBankBic, f.get("CORR_BANK_BIC")) || !same(o.corrInn, f.get("CORR_INN"))
                || !same(o.corrAcc, f.get("CORR_ACC")) || !same(o.documentNumber, f.get("DOC_NUM"))
                || !same(o.operationCode, f.get("OPER_CODE")) || !same(o.zzzzzzPayDocNum, f.get("PAY_DOC_NUM")))
            return false;
        // A one-character cipher also matches its zero-padded form: "1" matches "1" and "01".
        if ((v = f.get("PAY_DOC_CIPHER")) != null && !v.equals(o.zzzzzzPayDocCipher)
                && !(v.length() == 1 && ("0" + v).equals(o.zzzzzzPayDocCipher)))
            return false;
        if ((v = f.get("PAY_DOC_DATE")) != null
                && (o.zzzzzzPayDocDate == null || !DateUtils.parseDate(v).equals(o.zzzzzzPayDocDate)))
            return false;
        return (v = f.get("OPER_HASH")) == null || Arrays.asList(v.split(",")).contains(o.zzzzzzzzzoperHash);
    }

    private static boolean positive(BigDecimal amount) {
        return amount != null && amount.signum() > 0;
    }

    private static boolean atLeast(BigDecimal a, BigDecimal b) {
        return a != null && b != null && a.compareTo(b) >= 0;
    }

    private static boolean same(String field, String value) {
        return value == null || value.equals(field);
    }

    private static boolean has(String field, String value) {
        return value == null || field != null && field.toLowerCase().contains(value.toLowerCase());
    }
}
