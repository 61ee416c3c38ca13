/*
 * Fills userData for a statement that connects or disconnects a service. It builds TITLE from
 * STATEMENT_TYPE ("1" means connection, any other value disconnection) and SERVICE_TYPE. It adds
 * the department name read from a client attribute and a joined list of phone numbers. accepts
 * returns true for every document.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.ChainedException;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceStatementContentPreparer implements IBankDataContentPreparer
{
   public boolean accepts(PersistentDocument doc)
   {
      return true;
   }

   public void fillContent(PersistentDocument doc, History history, Map userData)
   {
      DocumentContent docContent = RecordConverter.buildRecord(doc.getType(), doc.getContent());

      String statementType = "1".equals(docContent.getValueByName("STATEMENT_TYPE")) ? "подключение" : "отключение";
      userData.put("TITLE", "на " + statementType + " услуги «" + docContent.getValueByName("SERVICE_TYPE") + "»");

      // Заполнение поля "ПОДРАЗДЕЛЕНИЕ" экспортируемой анкеты
      try {
         String departmentName =  SinkerServer.readClientAttribute(SinkerServer.getClientDb(), "DEPARTMENT_NAME");
         // DEPARTMENT_NAME is set only when the attribute is non-empty. A ChainedException from
         // the read is rethrown as an unchecked exception.
         if(StringUtils.isNotEmpty(departmentName))
            userData.put("DEPARTMENT_NAME", departmentName);
      }
      catch (ChainedException e)
      {
         throw new RuntimeException("Ошибка при получении назначенного предприятию отделения Банка", e);
      }

      // PHONE_NUMBER_1 to PHONE_NUMBER_3 are read in order, empty ones are skipped, and each kept
      // number gets a "+7" prefix. For example, if only numbers 1 and 3 are set, the result is
      // "+7<n1>, +7<n3>".
      List phones = new ArrayList();
      for (int i = 1; i <= 3; i++)
      {
         String phone = docContent.getValueByName("PHONE_NUMBER_" + i);
         if (StringUtils.isNotEmpty(phone))
            phones.add("+7" + phone);
      }

      userData.put("PHONE_NUMBERS", StringUtils.join(phones, ", "));
   }
}
