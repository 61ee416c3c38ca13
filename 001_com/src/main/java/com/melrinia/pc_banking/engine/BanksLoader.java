/*
 * Returns the bank directory as a "thesaurus" response. Each iBankBIC record from the dao under
 * "$ibank_dao" becomes a map holding BIC and NAME, keyed by the record's branchId.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Выгрузка справочника банков
 */
public class BanksLoader implements RequestHandler
{
  @Override
  public boolean isReadOnly()
  {
    return true;
  }
  
  @Override
  public Response invoke(Request request) throws SinkerException
{
    RequestParam param = request.param;
    IJeevesDao ibankDAO = (IJeevesDao)param.get("$ibank_dao");
    Map<String,Map<String,String>> banks = new HashMap<String,Map<String,String>>();
    try
    {
      // A CountersException from loading is logged and reported as a code-4 BanksNotFound error.
      List<iBankBIC> objects = ibankDAO.list(iBankBIC.class);
      Handler.writeLog("BanksLoader: найдено банков - "+objects.size()); //$NON-NLS-1$

      for(Object object : objects) {
        iBankBIC ibank = (iBankBIC)object;
        Map<String,String> bank = new HashMap<String,String>();
        
        // заполняем данные банка
        bank.put("BIC",ibank.bic); //$NON-NLS-1$
        bank.put("NAME",ibank.name); //$NON-NLS-1$
        // The key is branchId, so a later record with the same branchId replaces an earlier one.
        banks.put(ibank.branchId, bank);
        Handler.writeLog("BanksLoader: добавлен "+ibank.bic); //$NON-NLS-1$
      }
    } catch(CountersException ff) {
      Handler.writeLog("BanksLoader: "+Messages.get("BanksNotFound"), ff); //$NON-NLS-1$ //$NON-NLS-2$
      throw new SinkerException(4, Messages.get("BanksNotFound"), ff); //$NON-NLS-1$ 
    }
    return new Response(request.uid, banks, "thesaurus");
  }
}
