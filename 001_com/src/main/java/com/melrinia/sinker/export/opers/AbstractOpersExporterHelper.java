package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.pc_banking.engine.ExtractLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Общая часть помощников выгрузки выписки: сведения о клиенте, счетах и банках и сама выписка
 * (операции от ExtractLoader по параметрам выгрузки).
 */
abstract class AbstractOpersExporterHelper {

    protected final IJeevesDao ibankDao;
    protected final IJeevesDao clientDao;
    private final Map<Long, ClientInfoData> clientCache = new HashMap<>();

    AbstractOpersExporterHelper(IJeevesDao ibankDao, IJeevesDao clientDao) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
    }

    protected final ClientInfoData getClientInfo(long organizationId) {
        ClientInfoData info = clientCache.get(organizationId);
        if (info == null) {
            try {
                info = clientDao.loadClientInfoData();
            } catch (SinkerException ex) {
                throw new RuntimeException("Ошибка при получении информации о клиенте с идентификатором " + organizationId, ex);
            }
            clientCache.put(organizationId, info);
        }
        return info;
    }

    protected final AccountInfo findAccountById(OpersExportInfo exportInfo) {
        AccountInfo account;
        try {
            account = clientDao.findAccount((int) exportInfo.getAccountId());
        } catch (Exception ex) {
            throw new RuntimeException("Ошибка при получении счета с идентификатором " + exportInfo.getAccountId(), ex);
        }
        if (account == null)
            throw new RuntimeException("Счет с идентификатором " + exportInfo.getAccountId() + " не найден");
        return account;
    }

    protected final ExtAccountsInfo findExtAccountById(OpersExportInfo exportInfo) {
        ExtAccountsInfo account;
        try {
            account = clientDao.findExtAccountsInfo(exportInfo.getAccountId());
        } catch (Exception ex) {
            throw new RuntimeException("Ошибка при получении внешнего счета с идентификатором " + exportInfo.getAccountId(), ex);
        }
        if (account == null)
            throw new RuntimeException("Внешний счет с идентификатором " + exportInfo.getAccountId() + " не найден");
        return account;
    }

    protected RussianSWIFTInfo getExternalBankInfo(String bic) {
        return ibankDao.loadExistRussianSwiftInfo(bic);
    }

    /**
     * Выписка по параметрам выгрузки; для машинных форматов - в формате "machine".
     */
    OperationsReport getOperationsReport(OpersExportInfo exportInfo, boolean machineExport) throws Exception {
        Properties params = new Properties();
        params.put("$client_dao", clientDao);
        if (exportInfo.getStartDate() != null)
            params.put("BDATE", DateUtils.formatDate(exportInfo.getStartDate()));
        if (exportInfo.getEndDate() != null)
            params.put("EDATE", DateUtils.formatDate(exportInfo.getEndDate()));
        if (exportInfo.getOperationHash() != null)
            params.put("OPER_HASH", exportInfo.getOperationHash());
        if (exportInfo.getExtendedFilter() != null)
            for (Map.Entry<OpersExportInfo.ExtendedFilterField, String> filter : exportInfo.getExtendedFilter().entrySet())
                params.put(filter.getKey().name(), filter.getValue());
        params.put("ACCOUNT_ID", String.valueOf(exportInfo.getAccountId()));
        params.put("CID", String.valueOf(exportInfo.getOrganizationId()));
        params.put("TYPE", "doc/extract");
        params.put("IS_EXT_ACCOUNT", String.valueOf(exportInfo.isExternal()));
        if (exportInfo.getColumnSortState() != null)
            params.put("SORTING_ORDER", exportInfo.getColumnSortState());
        if (machineExport)
            params.put("FORMAT", "machine");
        ListResponse<Content> extract = (ListResponse<Content>) new ExtractLoader()
                .invoke(new Request(null, "CREATE_VIP", params, null)).getData();
        Iterator rows = extract.getContent().iterator();
        return new OperationsReport(extract.getHeader(), rows);
    }
}
