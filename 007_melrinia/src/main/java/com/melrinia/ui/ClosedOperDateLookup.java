package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.SystemProperty;

import java.text.ParseException;
import java.util.Date;

public class ClosedOperDateLookup
{
  private ClosedOperDateLookup()
  {
  }
  
  /**
   * Возвращает последнию дату закрытого дня для заданного счета.
   * @param account счет
   * @param bic БИК банка владельца счета
   * @throws ServiceException если произошла ошибка при чтении параметров с сервера
   */
  public static Date getLastClosedOperDate(String account,String bic) throws ServiceException
  {
    try
    {
      // ищем дату закрытого операционного дня клиента
      ObjectQuery clientQuery = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}");
      clientQuery.bindParameter(0, account);
      clientQuery.bindParameter(1, bic);
      SortableObjectSet clientSet = SinkerServer.getClientDb().query(clientQuery);
      Date clientDate = null;
      if(clientSet.size() != 0)
      {
        clientDate = ( (AccountInfo)clientSet.getObject(0)).zzzlastClosedOperDate;
      }

      // ищем дату закрытого операционного дня банка
      DatabaseSession ibankSession = SinkerServer.getIbankDb();
      // A BIC-specific property takes precedence; the generic "abs.lod" property is used only when
      // none exists for this BIC.
      ObjectQuery bankQuery = new ObjectQuery(SystemProperty.class,
          "name=={0}",
          bic + ".abs.lod");
      SortableObjectSet bankSet = ibankSession.query(bankQuery);
      if(bankSet.size() == 0)
      {
        bankQuery = new ObjectQuery(SystemProperty.class, "name=={0}", "abs.lod");
        bankSet = ibankSession.query(bankQuery);
      }
      Date bankDate = null;
      if(bankSet.size() != 0)
      {
        String s = ( (SystemProperty)bankSet.getObject(0)).value;
        // A blank value counts as no bank date rather than a parse error.
        if(StringUtils.isNotBlank(s))
        {
          bankDate = DateUtils.getDateFormat().parse(s);
        }
      }

      if(bankDate == null)
      {
        return clientDate; // дата есть только у клиента - вернем ее
      } else if(clientDate == null)
      {
        return bankDate; // дата есть только у банка - вернем ее
      } else
      {
        // даты есть и у банка и у клиента - вернем самую позднюю
        return bankDate.after(clientDate) ? bankDate : clientDate;
      }
    } catch(ParseException | ChainedException e)
    {
      // системная ошибка - операция не может быть завершена
      throw new RuntimeException(Messages.getMessage("GetLastClosedOperDateError"), e);
    }
  }
  
}
