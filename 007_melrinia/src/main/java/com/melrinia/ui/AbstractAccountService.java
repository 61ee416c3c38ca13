/*
 * Base for account services that look up client, account, external account and bank records and
 * run operation extracts. Each lookup queries a database, takes the first object returned, and
 * turns an empty result or a ChainedException into a RuntimeException. The bank lookup uses the
 * ibank database; the others use the client database. extractOperations passes the request through
 * buildExtractProperties into an ExtractLoader and wraps the returned bundle as ExportData. Client
 * info is cached per instance, so a repeated call for the same id reuses the first parsed holder.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.ChainedException;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.ExtractLoader;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Vector;

public abstract class AbstractAccountService {
    
    protected static final String CLIENT_TYPE_CODE = "201";
    
    public static final String FORMAT_MACHINE = "machine";
    
    public static final String FORMAT_BRIEF = "brief";
    
    public static final String FORMAT_STANDARD = "standard";
    
    public static final String FORMAT_PARTIAL = "partial";
    
    /**
     * Maps the extId, boxed to Long, to a ClientInfoHolder. Entries are added on the first lookup
     * and never removed, so this instance does not see later changes to the stored client.
     */
    private Map clientCache = new HashMap();
    
    protected final ClientInfoHolder getClientInfo(long extId) {
        
        // The query is built with a null condition, and the first ClientInfo it returns is parsed.
        // Its XML content is wrapped in a ClientInfoHolder and stored under extId, so only a cache
        // miss reaches the database.
        if (clientCache.get(extId) == null) {
            try {
                SortableObjectSet clients = SinkerServer.getClientDb().query(new ObjectQuery(ClientInfo.class, null));
                if (clients.size() == 0) {
                    throw new RuntimeException("Информация о клиенте с идентификатором " + extId + " не найдена");
                }
                XmlElement xml = new XmlElement();
                xml.setContent(((ClientInfo) clients.getObject(0)).content);
                clientCache.put(extId, new ClientInfoHolder(xml));
            } catch (ChainedException ex) {
                throw new RuntimeException("Ошибка при получении информации о клиенте с идентификатором " + extId, ex);
            }
        }
        return (ClientInfoHolder) clientCache.get(extId);
    }
    
    protected final AccountInfo getAccountInfo(OpersExportInfo req) {
        
        long accId = req.getAccountId();
        try {
            // Matches AccountInfo by its id field against the request's account id; when several
            // match, only the first is returned.
            ObjectQuery q = new ObjectQuery(AccountInfo.class, "id=={0}", Long.valueOf(accId));
            SortableObjectSet accounts = SinkerServer.getClientDb().query(q);
            if (accounts.size() == 0) {
                throw new RuntimeException("Счет с идентификатором " + accId + " не найден");
            }
            return (AccountInfo) accounts.getObject(0);
        } catch (ChainedException ex) {
            throw new RuntimeException("Ошибка при получении счета с идентификатором " + accId, ex);
        }
    }
    
    protected final ExtAccountsInfo getExtAccountInfo(OpersExportInfo req) {
        
        long accId = req.getAccountId();
        try {
            // Unlike getAccountInfo, the request's account id is matched against the externalId of
            // ExtAccountsInfo.
            ObjectQuery q = new ObjectQuery(ExtAccountsInfo.class, "externalId=={0}", Long.valueOf(accId));
            SortableObjectSet accounts = SinkerServer.getClientDb().query(q);
            if (accounts.size() == 0) {
                throw new RuntimeException("Внешний счет с идентификатором " + accId + " не найден");
            }
            return (ExtAccountsInfo) accounts.getObject(0);
        } catch (ChainedException ex) {
            throw new RuntimeException("Ошибка при получении внешнего счета с идентификатором " + accId, ex);
        }
    }
    
    protected final ExportData extractOperations(OpersExportInfo req, boolean machineExport) throws ServiceException {
        
        // Only the parameters are set on the request. The loader's result is cast to
        // BudgetOperationBundle, and the export data gets the bundle's parameters plus an iterator
        // over its operations vector.
        ServiceRequest sr = new ServiceRequest(null, null, buildExtractProperties(req, machineExport), null);
        ExtractLoader ext = new ExtractLoader();
        BudgetOperationBundle bundle = (BudgetOperationBundle) ext.handle(sr).getData();
        
        Vector operations = bundle.operations;
        
        return new ExportData(bundle.parameters, operations.iterator());
    }
    
    /**
     * Looks up bank details by BIC in the ibank database rather than the client database. An
     * unknown BIC raises a RuntimeException carrying the BICNotFound message, and a database error
     * raises one that wraps the ChainedException.
     */
    protected RussianSWIFTInfo getRussianBankInfo(String bic) {
        
        try {
            ObjectQuery q = new ObjectQuery(RussianSWIFTInfo.class, "bic=={0}").setParameter(0, bic);
            SortableObjectSet banks = SinkerServer.getIbankDb().query(q);
            if (banks.size() == 0) {
                throw new RuntimeException(Messages.getMessage("BICNotFound", bic));
            }
            return (RussianSWIFTInfo) banks.getObject(0);
        } catch (ChainedException ex) {
            throw new RuntimeException("Ошибка при получении информации о банке с БИК '" + bic + "'", ex);
        }
    }
    
    /**
     * Collects the extract parameters: the client database object under $client_db, the optional
     * dates and hash, the extended filters, the fixed identity keys, and the optional sort order
     * and format. An absent optional value leaves its key out instead of storing null, which
     * Properties would reject.
     */
    private Properties buildExtractProperties(OpersExportInfo req, boolean machineExport) {
        
        Properties params = new Properties();
        long clientId = req.getOrganizationId();
        
        params.put("$client_db", SinkerServer.getClientDb());
        if (req.getStartDate() != null) {
            params.put("bDate", DateUtils.getDateFormat().format(req.getStartDate()));
        }
        if (req.getEndDate() != null) {
            params.put("eDate", DateUtils.getDateFormat().format(req.getEndDate()));
        }
        String operHash = req.getOperationHash();
        if (operHash != null) {
            params.put("OPER_HASH", operHash);
        }
        
        // include filters
        Map filters = req.getExtendedFilter();
        // Each filter is stored under the name() of its TransferField key, with its value
        // unchanged.
        if (filters != null) {
            for (Iterator i = filters.entrySet().iterator(); i.hasNext();) {
                Entry pair = (Entry) i.next();
                params.put(((TransferField) pair.getKey()).name(), pair.getValue());
            }
        }
        // These fixed keys are written after the filters, so the request's own value overwrites
        // any filter named ACCOUNT_ID, CID, TYPE or IS_EXT_ACCOUNT.
        params.put("ACCOUNT_ID", String.valueOf(req.getAccountId()));
        params.put("CID", String.valueOf(clientId));
        params.put("TYPE", "doc/extract");
        params.put("IS_EXT_ACCOUNT", String.valueOf(req.isExternal()));
        
        // sorting
        String sorting = req.getColumnSortState();
        if (sorting != null) {
            params.put("SORTING_ORDER", sorting);
        }
        
        // Only machine export sets FORMAT; otherwise no FORMAT key is sent.
        if (machineExport) {
            params.put("FORMAT", FORMAT_MACHINE);
        }
        return params;
    }
}
