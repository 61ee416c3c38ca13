/*
 * Answers a request for one reference-book entry named by the TID parameter. handle picks the
 * database from the part of TID before the first dot: "2" uses the client session passed in the
 * request parameters, and anything else uses the server's ibank session. resolveReference then
 * matches the full prefix and dispatches to one loader per book. Each loader queries one record
 * type, takes the first match and copies its fields into a DefaultContent under numeric string
 * keys. An empty result, or a ChainedException (which is logged first), becomes a ServiceException
 * with code 4; the currency-rate book reads its code and date from the request context instead of
 * the TID.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.document.DefaultContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.BudgetLookup;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Resolves one reference-book entry by its "TID", shaped "<kind>.<book>.<key>", and returns it as
 * a DefaultContent whose fields are keyed "0", "1", ... in a fixed order per book.
 */
public class ReferenceItemLoader implements RequestHandler
{

    @Override
    public boolean usesClientDb()
    {
        return true;
    }

    @Override
    public Response handle(ServiceRequest req) throws ServiceException
    {
        Properties p = req.parameters;
        String ref = p.getProperty("TID");

        // A missing TID stops the request with code 4 before any database is chosen.
        if (ref == null)
        {
            throw new ServiceException(4,  Messages.getMessage("ParamNotFound", "TID"));
        }
        //
        // если контекст задан, то он обязательно DefaultContent
        //

        if (req.context != null && !(req.context instanceof DefaultContent))
            throw new ServiceException(4, Messages.getMessage("DataNotFound"));

        //
        // для справочников типа "2" используем клиентскую базу,
        // для остальных - внешнюю
        //

        DatabaseSession ds;

        // The book kind is the text before the first dot, e.g. "2.budget.17" gives "2" and the
        // client session, while "1.swift.XY" gives "1" and the server session.
        if ("2".equals(ref.substring(0, ref.indexOf("."))))
        {
            ds = (DatabaseSession) p.get("$client_db");
        }
        else
        {
            ds = SinkerServer.getIbankDb();
        }

        //
        // выполняем поиск
        //
        
        DefaultContent result  = resolveReference(ds, ref, (DefaultContent) req.context);

        // The loaded content is returned under the request's query name with the type "object".
        return new Response(req.queryName, result, "object");
    }


    private DefaultContent resolveReference(DatabaseSession ds, String ref, DefaultContent context)
            throws ServiceException
    {
        // The key passed to each loader is whatever follows the matched prefix, unchanged, e.g.
        // "1.country.AB" calls loadCountry with "AB".
        if (ref.startsWith("1.russian_swift."))
            return loadRussianSwift(ds, ref.substring("1.russian_swift.".length()));
        else if (ref.startsWith("1.swift."))
            return loadSwift(ds, ref.substring("1.swift.".length()));
        else if (ref.startsWith("1.currency."))
            return loadCurrency(ds, ref.substring("1.currency.".length()));
        else if (ref.startsWith("1.country."))
            return loadCountry(ds, ref.substring("1.country.".length()));
        else if (ref.startsWith("1.currency_rates."))
        {
            // The rate book ignores the rest of the TID and takes the currency code from context
            // key "0" and the date from key "1", the same keys loadRate writes into its result.
            String code = context.getValue("0");
            String date = context.getValue("1");

            // A null or empty value in either key ends with DataNotFound and no query.
            if (code == null || date == null || code.length() == 0 || date.length() == 0)
                throw new ServiceException(4, Messages.getMessage("DataNotFound"));

            return loadRate(ds, code, date);
        }
        else if (ref.startsWith("2.budget."))
            return loadBudget(ds, ref.substring("2.budget.".length()));
        else throw new ServiceException(4, Messages.getMessage("UnknownRefernceType", ref));
    }

    
    private DefaultContent loadCurrency(DatabaseSession ds, String code) throws ServiceException
    {
        try
        {
            // Matches on num_code; if several records match, only the first in the returned set is
            // used.
            SortableObjectSet oset = ds.query(new ObjectQuery(CurrencyInfo.class, "num_code=={0}").setParameter(0, code));

            if (oset.size()==0)
                throw new ServiceException(4, Messages.getMessage("CurCodeNotFound", code));

            CurrencyInfo ci = (CurrencyInfo)oset.getObject(0);
            // Keys "0" to "2" hold the numeric code, ISO code and name, in that order.
            DefaultContent kvc = new DefaultContent("content-type");

            kvc.add("0", ci.num_code, "String");
            kvc.add("1", ci.iso_code, "String");
            kvc.add("2", ci.name, "String");

            //добавляем падежные формы

            kvc.add("3", ci.nameV, "String");
            kvc.add("4", ci.nameR, "String");
            kvc.add("5", ci.nameP, "String");

            //добавляем запс "decimals"

            kvc.add("6", ""+ci.decimals, "String");
            // Decimals are stored as text, e.g. 2 becomes "2".
            return kvc;

        }
        catch (ChainedException ce)
        {
            // The logged text omits the code, while the thrown message includes it.
            SinkerServer.logError("ReferenceItemLoader: " + Messages.getMessage("CurCodeNotFound") , ce);
            throw new ServiceException(
                    4, Messages.getMessage("CurCodeNotFound", code), ce
            );
        }
    }

    private DefaultContent loadRate(DatabaseSession ds, String code, String date) throws ServiceException
    {
        // One formatter both parses the requested date and formats the stored one, so key "1" is
        // always in dd.MM.yyyy; being lenient by default, it rolls an out-of-range day such as
        // "32.01.2020" into the next month instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date d;

        try
        {
            d = sdf.parse(date);
            // The rate must match both the ISO code and the exact parsed date.
            ObjectQuery oq = new ObjectQuery(Rate.class, "isoCode=={0} && date=={1}");
            oq.setParameter(0, code);
            oq.setParameter(1, d);

            SortableObjectSet rs = ds.query(oq);

            if (rs.size() == 0)
                throw new ServiceException(4, Messages.getMessage("CurRateNotFound", code, date));

            Rate r = (Rate) rs.getObject(0);
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();

            // The default symbols follow the platform locale, so the separator is forced to '.' to
            // give the same text everywhere.
            dfs.setDecimalSeparator('.');

            DecimalFormat df = new DecimalFormat();

            df.setDecimalFormatSymbols(dfs);
            // With 2 to 10 fraction digits and no grouping, 75.5 becomes "75.50", 1 becomes "1.00"
            // and 12345.6 becomes "12345.60".
            df.setMinimumFractionDigits(2);
            df.setMaximumFractionDigits(10);
            df.setMinimumIntegerDigits(1);
            df.setGroupingUsed(false);


            // Unlike the other loaders, this content is created with an empty type string.
            DefaultContent result = new DefaultContent("");

            result.add("0", r.isoCode, "String");
            result.add("1", sdf.format(r.date), "String");
            result.add("2", df.format(r.cbr.doubleValue()), "String");
            // The nominal goes under key "4"; no key "3" is added here.
            result.add("4", Integer.toString(r.nominal), "String");

            return result;
        }
        catch (ChainedException ce)
        {
            SinkerServer.logError( "ReferenceItemLoader: " + Messages.getMessage("CurRateNotFound") , ce);
            throw new ServiceException(4,
                    Messages.getMessage("CurRateNotFound", code, date), ce
            );
        }
        catch (ParseException pe)
        {
            // An unparsable date is reported with the text exactly as received.
            throw new ServiceException(4, Messages.getMessage("query.date.wrongformat", date), pe);
        }

    }

    private DefaultContent loadCountry(DatabaseSession ds, String code) throws ServiceException
    {
        try
        {
            SortableObjectSet os = ds.query(new ObjectQuery(CountryInfo.class, "code=={0}").setParameter(0, code));
            if (os.size()==0)
                throw new ServiceException(4, Messages.getMessage("CountryCodeNotFound", code));
            CountryInfo ci = (CountryInfo)os.getObject(0);
            DefaultContent kvc = new DefaultContent("content-type");
            kvc.add("0", ci.code, "String");
            kvc.add("1", ci.name, "String");
            kvc.add("2", ci.ziso_code, "String");
            kvc.add("3", ci.name_latin, "String");
            kvc.add("4", ci.ibanISOCode, "String");
            // ibanLength is added with the two-argument add, without the "String" type the other
            // fields carry.
            kvc.add("5", ci.ibanLength);
            return kvc;
        }
        catch (ChainedException ce)
        {
            SinkerServer.logError("ReferenceItemLoader: " + Messages.getMessage("CountryCodeNotFound", code) , ce);
            throw new ServiceException(4, Messages.getMessage("CountryCodeNotFound", code), ce);
        }
    }

    private DefaultContent loadRussianSwift(DatabaseSession ds, String bic) throws ServiceException
    {
        try
        {
            SortableObjectSet os = ds.query(new ObjectQuery(RussianSWIFTInfo.class, "bic=={0}").setParameter(0, bic));
            if (os.size() == 0)
                throw new ServiceException(4, Messages.getMessage("BICNotFound", bic));

            RussianSWIFTInfo r_swift = (RussianSWIFTInfo) os.getObject(0);
            DefaultContent result = new DefaultContent("content-type");

			// "ID" carries the storage key of the matched record, alongside the numbered fields.
			result.add("ID", os.getKey(0).toString(), "String");
            result.add("0", r_swift.bic, "String");
            result.add("1", r_swift.name, "String");
            result.add("2", r_swift.account, "String");
            result.add("3", r_swift.city, "String");
            result.add("4", r_swift.delivery, "String");
            return result;
        }
        catch (ChainedException ce)
        {
            SinkerServer.logError("ReferenceItemLoader: " + Messages.getMessage("BICNotFound", bic) , ce);
            throw new ServiceException( 4, Messages.getMessage("BICNotFound", bic), ce);
        }
    }

    private DefaultContent loadSwift(DatabaseSession ds, String bic) throws ServiceException
    {
        try
        {
            // The BIC is upper-cased before querying, so "abcd" looks up "ABCD"; the logged and
            // thrown messages show the upper-cased form.
            bic = bic.toUpperCase();
            // Fails with SwiftRefNotFound before any query when the session's schema list does not
            // contain SWIFTInfo.
            if (!ds.listSchemas().contains(SWIFTInfo.class.getName()))
                throw new ServiceException(4, Messages.getMessage("SwiftRefNotFound"));

            SortableObjectSet os = ds.query(new ObjectQuery(SWIFTInfo.class, "bic=={0}").setParameter(0, bic));
            if (os.size() == 0)
                throw new ServiceException(4, Messages.getMessage("SwiftCodeNotFound", bic));

            SWIFTInfo r_swift = (SWIFTInfo) os.getObject(0);
            DefaultContent result = new DefaultContent("content-type");

            result.add("ID", os.getKey(0).toString());
            result.add("0", r_swift.bic);
            result.add("1", r_swift.name);
            result.add("2", r_swift.city);
            // Address and country code become "" when null; the other fields are added as they
            // are.
            result.add("3", orEmpty(r_swift.address));
            result.add("4", orEmpty(r_swift.country_code));
            return result;
        }
        catch (ChainedException ce)
        {
            SinkerServer.logError("ReferenceItemLoader: " + Messages.getMessage("SwiftCodeNotFound", bic) , ce);
            throw new ServiceException(4, Messages.getMessage("SwiftCodeNotFound", bic), ce);
        }
    }

    private DefaultContent loadBudget(DatabaseSession ds, String externalId) throws ServiceException
    {
        try
        {
            // The key is parsed as a Long, so a non-numeric key throws NumberFormatException,
            // which this catch does not cover.
            return BudgetLookup.findByExternalId(ds, new Long(externalId)).toDefaultContent();
        }
        catch (ChainedException ce)
        {
            SinkerServer.logError("ReferenceItemLoader: " + Messages.getMessage("CanNotLoadBudgetRef") , ce);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadBudgetRef"), ce);
        }
    }

    private String orEmpty(String s)
    {
        return s == null ? "" : s;
    }
}
