/*
 * Builds a card account statement. load reads the account id and date range from the request
 * parameters. extractCard looks up the card account reference, queries its operations in that
 * range, totals credits, debits and fees, and pairs the sorted operation rows with a header of
 * balances. The opening balance comes from findSaldoDate and findLastSaldo; when no balance date
 * is found, emptyExtract builds a header of blank fields around the same rows. Dates are parsed
 * and formatted in the dd.MM.yyyy pattern through a per-thread SimpleDateFormat, because that
 * class keeps mutable parsing state.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.CardOperation;
import com.melrinia.sinker.core.CardSaldo;
import com.melrinia.sinker.core.Reference;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class CardExtractLoader implements DataLoader {
   static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
   /**
    * Gives each thread its own dd.MM.yyyy formatter, which each method below fetches before
    * parsing or formatting.
    */
   private static final ThreadLocal<SimpleDateFormat> localDateFormat = new ThreadLocal<SimpleDateFormat>() {
      @Override
      protected SimpleDateFormat initialValue() {
         return new SimpleDateFormat("dd.MM.yyyy");
      }
   };

   @Override
   public boolean isReusable() {
      return true;
   }

   @Override
   public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
      SimpleDateFormat dateFormat = localDateFormat.get();
      Properties param = request.params;
      String accId = param.getProperty("ACC_ID");

      // ACC_ID is the only required parameter; a missing one fails with code 4 before any database
      // work.
      if(accId == null)
         throw new SinkerException(4, Messages.getMessage("ParamNotFound", "card"));

      String dateBegin = param.getProperty("Bdate");
      // An empty Bdate is treated like an absent one, so the extract gets no lower date bound.
      if(dateBegin != null && dateBegin.length() == 0)
         dateBegin = null;

      String dateEnd = param.getProperty("Edate");
      // A missing or empty Edate defaults to today, formatted in the same pattern so
      // buildOperFilter can parse it again.
      if(dateEnd == null || dateEnd.length() == 0)
         dateEnd = dateFormat.format(new Date());

      String cardType = param.getProperty("TYPE");
      ContentResult res = extractCard(accId, dateBegin, dateEnd, cardType);
      return new ServiceResponse(request.uid, res, "list");
   }

   /**
    * Produces query text whose {0} takes the match predicate and whose {1} takes the account id.
    * The begin bound is inclusive, and the end bound is the start of the following day, so
    * operations on the end day itself are included. Parsing and reformatting the begin date
    * normalises it, and a malformed date throws ParseException.
    */
   protected String buildOperFilter(String begin, String end, String accId) throws ParseException {
      SimpleDateFormat dateFormat = localDateFormat.get();
      String filter = "operDate match{0} && xAccId=={1}";
      if(begin != null)
         filter += " && operDate>='" + dateFormat.format(dateFormat.parse(begin)) + "'";

      Date endDate = dateFormat.parse(end);
      // Date.setDate normalises overflow, so the last day of a month rolls over to the first of
      // the next month.
      endDate.setDate(endDate.getDate() + 1);
      filter += " && operDate<'" + dateFormat.format(endDate) + "'";
      return filter;
   }

   private ContentResult extractCard(String accId, String dateBegin, String dateEnd, String cardType)
      throws SinkerException {
      SimpleDateFormat dateFormat = localDateFormat.get();
      ContentResult res = new ContentResult();
      try {
         DatabaseConnection database = Handler.getClientDatabase();
         Reference accRef = findCardReference(database, accId);
         // This exception is caught below and rethrown under the CanNotGetCardOpers message.
         if(accRef == null)
            throw new Exception(Messages.getMessage("CardNotFound"));

         Long accNumber = (Long)accRef.getFieldByName("ACC_NUMBER");
         // Amounts are printed with exactly two decimals, no grouping and a dot separator, so
         // 1234.5 becomes "1234.50".
         DecimalFormat df = new DecimalFormat();
         df.setMinimumFractionDigits(2);
         df.setMaximumFractionDigits(2);
         df.setGroupingUsed(false);

         DecimalFormatSymbols syms = new DecimalFormatSymbols();
         syms.setDecimalSeparator('.');
         df.setDecimalFormatSymbols(syms);

         String operFilter = buildOperFilter(dateBegin, dateEnd, accId);

         // последняя дата операции до начала выписки
         MaxDateAfterFilter dateAfter = new MaxDateAfterFilter(this, dateBegin == null
            ? null : dateFormat.parse(dateBegin));

         // The dateAfter predicate fills {0} of the filter and the account id fills {1}; its
         // maxDate is read after the query for the LOD header field.
         ObjectQuery query = new ObjectQuery(CardOperation.class, operFilter, new Object[] { dateAfter, accId });
         SortableObjectSet operations = database.query(query);

         Vector vres = new Vector(operations.size());
         BigDecimal fee = BigDecimal.valueOf(0L, 2);
         BigDecimal credit = BigDecimal.valueOf(0L, 2);
         BigDecimal debit = BigDecimal.valueOf(0L, 2);

         int n = operations.size();
         CardOperation[] sorted = new CardOperation[n];
         for(int i = 0; i < n; i++) {
            CardOperation oper = (CardOperation)operations.getObject(i);
            // The sign of operAmount picks the side, but cardAmount is what is summed. operAmount
            // 10.00 with cardAmount 9.50 adds 9.50 to credit, while operAmount -5.00 with
            // cardAmount -4.80 adds 4.80 to debit; a zero operAmount counts as debit.
            if(oper.operAmount.signum() == 1)
               credit = credit.add(oper.cardAmount);
            else
               debit = debit.add(oper.cardAmount.negate());

            fee = fee.add(oper.operFee);
            sorted[i] = oper;
         }

         // Row IDs are assigned after sorting, so "ID" is the position in sorted order, starting
         // at 0.
         ArraySort.sort(sorted);
         for(int i = 0; i < sorted.length; i++) {
            DefaultContent content = sorted[i].toDefaultContent(df);
            content.add("ID", Integer.toString(i));
            vres.addElement(content);
         }

         Date endOperDate = dateAfter.maxDate;
         BigDecimal freezeAmount = (BigDecimal)accRef.getFieldByName("FREEZE_AMOUNT");
         Date saldoDate = findSaldoDate(database, accNumber, dateBegin);
         // Without a balance date the header comes from emptyExtract; only the operation rows are
         // kept, and the totals computed above are dropped.
         if(saldoDate != null) {
            CardSaldo saldo = findLastSaldo(database, accNumber, saldoDate);
            // When no balance precedes saldoDate, the opening balance is zero.
            BigDecimal amount = saldo == null ? BigDecimal.ZERO : saldo.amount;

            // Closing balance is opening plus credits minus debits minus the frozen amount: 100.00
            // + 50.00 - 30.00 - 20.00 gives 100.00.
            BigDecimal obp = amount.add(credit).subtract(debit).subtract(freezeAmount);

            res.header = new DefaultContent(cardType);
            res.header.add("CT", cardType);
            res.header.add("C", (String)accRef.getFieldByName("CURRENCY"));
            res.header.add("L", df.format(accRef.getFieldByName("CARD_LIMIT")));
            // date_begin shows the balance date that was found, which can differ from the
            // requested Bdate when no balance exists on that day.
            res.header.add("date_begin", dateFormat.format(saldoDate));
            res.header.add("date_end", dateEnd);
            res.header.add("saldo_begin", df.format(amount));

            res.header.add("OB", df.format(obp));
            res.header.add("CV", df.format(credit));
            res.header.add("DV", df.format(debit));
            res.header.add("FA", df.format(freezeAmount));
            res.header.add("FEE", df.format(fee));
            res.header.add("LOD", endOperDate == null ? "" : dateFormat.format(endOperDate));

            res.rows = vres;
         } else
            res = emptyExtract(cardType, dateBegin, dateEnd, vres);
      } catch(Exception e) {
         // Any failure, including a malformed date or a missing account, is logged and rethrown as
         // code 4 with the CanNotGetCardOpers message.
         Handler.writeLog("CardExtractLoader: " +
            Messages.getMessage("CanNotGetCardOpers"), e);
         throw new SinkerException(4, Messages.getMessage("CanNotGetCardOpers"), e);
      }
      return res;
   }

   /**
    * Fills each header key with an empty string, except saldo_begin, which is "0", and the two
    * dates, which echo the request; date_begin is null when no Bdate was given.
    */
   private ContentResult emptyExtract(String cardType, String dateBegin, String dateEnd, Vector vres) {
      ContentResult res = new ContentResult();
      res.header = new DefaultContent(cardType);
      res.header.add("CT", cardType);
      res.header.add("C", "");
      res.header.add("L", "");
      res.header.add("AA", "");
      res.header.add("BD", "");
      res.header.add("ED", "");
      res.header.add("IB", "");
      res.header.add("OB", "");
      res.header.add("CV", "");
      res.header.add("DV", "");
      res.header.add("FA", "");
      res.header.add("FEE", "");
      res.header.add("LOD", "");

      res.header.add("saldo_begin", "0");
      res.header.add("date_begin", dateBegin);
      res.header.add("date_end", dateEnd);
      res.rows = vres;
      return res;
   }

   /**
    * Prefers a balance recorded exactly on dateBegin. Otherwise it runs a match query with an
    * OriginatorIdentifier and ignores the result set, reading back only that object's before date,
    * or its after date when the before date is null.
    */
   private Date findSaldoDate(DatabaseConnection ds, Long accNumber, String dateBegin)
      throws DocSyncException, ParseException {
      SimpleDateFormat dateFormat = localDateFormat.get();

      if(dateBegin != null && dateBegin.length() != 0) {
         String filter = "number=={0} && date=={1}";
         SortableObjectSet res = ds.query(new ObjectQuery(CardSaldo.class, filter,
            new Object[] { accNumber.toString(), dateFormat.parse(dateBegin) }));
         if(res.size() > 0)
            return ((CardSaldo)res.getObject(0)).date;
      }

      OriginatorIdentifier bounds = new OriginatorIdentifier(dateBegin == null ? null : dateFormat.parse(dateBegin));
      ObjectQuery query = new ObjectQuery(CardSaldo.class, "number=={0} && date match {1}");
      query.setParameter(0, accNumber.toString());
      query.setParameter(1, bounds);
      ds.query(query);
      return bounds.getBeforeDate() != null ? bounds.getBeforeDate(): bounds.getAfterDate();
   }

   /**
    * Scans every balance strictly before date and keeps the one with the latest date, or returns
    * null when there is none. On a tie the first one found stays, since only a strictly later date
    * replaces it.
    */
   private CardSaldo findLastSaldo(DatabaseConnection ds, Long accNumber, Date date) throws DocSyncException {
      ObjectQuery query = new ObjectQuery(CardSaldo.class, "number=={0} && date<{1}");
      query.setParameter(0, accNumber.toString()).setParameter(1, date);
      Enumeration en = ds.query(query).enumerate();
      if(en.hasMoreElements()) {
         CardSaldo res = (CardSaldo)en.nextElement();
         while(en.hasMoreElements()) {
            CardSaldo next = (CardSaldo)en.nextElement();
            if(next.date.after(res.date))
               res = next;
         }
         return res;
      }
      return null;
   }

   /**
    * Card accounts are rows of the "card_accounts" reference whose content.1 equals the account
    * id, and the first match is used. A query error is logged and reported as null, which
    * extractCard turns into CardNotFound.
    */
   private Reference findCardReference(DatabaseConnection ds, String accId) {
      try {
         ObjectQuery q = new ObjectQuery(Reference.class, "name==\"card_accounts\" && content.1=={0}",
            new Object[] { accId });
         SortableObjectSet set = ds.query(q);
         if(set.size() > 0)
            return (Reference)set.getObject(0);
         return null;
      } catch(DocSyncException e) {
         Handler.writeLog(e);
         return null;
      }
   }
}
