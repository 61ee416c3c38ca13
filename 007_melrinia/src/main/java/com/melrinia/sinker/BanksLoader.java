/*
 * Answers with the bank directory thesaurus named "russian_swift". If ThesaurusManager finds it,
 * it is returned unchanged. Otherwise a new RecordSet is built from every iBankBIC object in the
 * iBank database, one record per bank with its BIC and NAME. That build runs on every request for
 * which find returns null. Database failures are logged and turned into ServiceException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.ui.ThesaurusManager;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.ParameterMap;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.RecordSet;
import com.melrinia.service.Response;
import com.melrinia.service.ObjectContent;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.iBankBIC;

import java.util.Enumeration;

/**
 * Загрузчик справочника банков.
 */
public class BanksLoader implements RequestHandler
{

    /**
     * Возвращает справочник банков; если его нет,
     * строит его по всем банкам из базы iBank.
     */
    public Response handle(ServiceRequest request) throws ServiceException
    {
        RecordSet inner = null;
        ThesaurusManager tm = ThesaurusManager.getInstance();
        String banksThesName = "russian_swift";

        inner = tm.find(banksThesName);
        if(inner == null)
        {
            inner = new RecordSet(banksThesName);

            try
            {
                // A null filter in ObjectQuery asks for all stored iBankBIC objects.
                SortableObjectSet allBanks =
                    SinkerServer.getIbankDb().query(
                    new ObjectQuery(iBankBIC.class, null));
                SinkerServer.logMessage("BanksLoader: найдено банков - " + allBanks.size());

                Enumeration enumeration = allBanks.enumerate();
                while(enumeration.hasMoreElements())
                {
                    iBankBIC bank = (iBankBIC) enumeration.nextElement();
                    // Each record is keyed by the bank's branchId and holds string parameters
                    // only.
                    ParameterMap record = new ParameterMap(bank.branchId, new ObjectContent());

                    record.putParam("BIC", bank.bic, "String");
                    record.putParam("NAME", bank.name, "String");
                    inner.addRecord(record);
                    // One log line is written per bank added, so the log grows with the size of
                    // the directory.
                    SinkerServer.logMessage("BanksLoader: добавлен " + bank.bic);
                }
            }
            catch(ChainedException e)
            {
                //Обработка ошибок работы с базой данных
                SinkerServer.logError("BanksLoader: " +
                        Messages.getMessage("BanksNotFound"), e);
                throw new ServiceException(4,
                        Messages.getMessage("BanksNotFound"), e);
            }
        }
        // The response type "thesaurus" is used both for a found directory and for one built here.
        return new Response(request.queryName, inner, "thesaurus");
    }

    @Override
    public boolean usesClientDb() {
	return true;
    }

}
