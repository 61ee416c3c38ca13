/*
 * Assembles the XML sync request: a root "sync" element holding a header and then a body, both
 * built inside the constructor and logged once complete. The header comes from the single stored
 * RefsMetaInfo plus the client sync info when a client database exists. Without one, reference
 * maps that references.xml lists for this sync type are appended instead. The body always starts
 * with a rates request driven by config flags and dates, and adds reference-change elements only
 * when a client database is present. The fields it fills are declared in the superclass chain.
 */
package com.melrinia.sinker.sync;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SyncConfig;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.Reference;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class SyncRequestBuilder extends SyncRequestBuilder2
{
    public SyncRequestBuilder(SyncConfig requestParams,
            ResultHandler requestSender, ClientRequestCache requests)
            throws DocSyncException, SinkerException, IOException, ParseException
    {
        Handler.writeLog(
                "Синхронизация: создание запроса");

        // These fields must be set before buildRequest and buildBody run, because both read
        // database, syncParams and syncType.
        elementFactory = new RequestFactory();
        this.syncParams = requestParams;
        this.requestSender = requestSender;
        database = Handler.getClientDatabase();
        // This sync type code is compared with the comma-separated OWNER tokens of references.xml
        // entries.
        syncType = "5";
        this.elementSink = requests;
        rootElement = new XmlElement("sync");
        rootElement.addChild(buildRequest());
        rootElement.addChild(buildBody());

        Handler.writeLog("Синхронизация: запрос создан");
        Handler.writeLog("[ClientRequ] : "
                + "ЗАПРОС : " + rootElement);
    }

    /**
     * Builds header section
     *
     * @throws DocSyncException
     * @throws SinkerException
     * @throws IOException
     * @throws ParseException
     */
    private XmlElement buildRequest() throws DocSyncException, SinkerException, IOException, ParseException
    {
        SortableObjectSet refsMeta = Handler.getMainDatabase().query(
                new ObjectQuery(RefsMetaInfo.class, null));
        // Exactly one RefsMetaInfo object must exist in the main database. Zero or several raise
        // SinkerException code 4 with the count found.
        if (refsMeta.size() != 1)
        {
            throw new SinkerException(
                    4,
                    Messages.getMessage("RefMetaNotFound", Integer.toString(refsMeta.size())));
        }

        // syncInfo stays null without a client database, so buildHeader then gets only the
        // reference metadata.
        ClientSyncInfo syncInfo = null;
        if (database != null)
        {
            syncInfo = loadClientSyncInfo();
        }
        XmlElement header = buildHeader((RefsMetaInfo) refsMeta.getObject(0),
                syncInfo);

        if (database == null)
        {
            // Добавление в заголовок справочников из references.xml, владельцем которых указан тип синхронизации
            XmlElement refs = new XmlElement();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    Reference.class.getResourceAsStream("references.xml")));
            refs.parse(br);

            Enumeration<?> enum_refs = refs.children();
            while (enum_refs.hasMoreElements())
            {
                XmlElement curRef = (XmlElement) enum_refs.nextElement();
                String owner = curRef.getAttribute("OWNER", null);
                if (owner == null)
                    continue;
                // References whose TYPE starts with cc_ are skipped unless the updateCCOpers flag
                // is set.
                String type = curRef.getAttribute("TYPE");
                if (type.startsWith("cc_")
                        && !syncParams.getBoolean("updateCCOpers"))
                    continue;

                // For an OWNER of "3,5", the tokens are "3" and "5". The "5" matches syncType, so
                // one reference map is added, and break stops any further match adding it again.
                StringTokenizer tokens = new StringTokenizer(owner, ",");
                while (tokens.hasMoreTokens())
                {
                    if (syncType.equals(tokens.nextToken()))
                    {
                        header.addChild(buildRefMap(database, type));
                        break;
                    }
                }
            }
        }

        Handler.writeLog("[ClientRequ] : "
                + "XmlElement makeHeader="+header);
        return header;
    }

    /**
     * Builds body section
     *
     * @throws DocSyncException
     * @throws SinkerException
     * @throws IOException
     * @throws ParseException
     */
    private XmlElement buildBody() throws DocSyncException, SinkerException, IOException, ParseException
    {
        XmlElement body = new XmlElement("body");

        // The rates request is always the first body child, with its period taken from the
        // beginDate and endDate settings.
        body
                .addChild(buildOperRequest("rate", "rates", syncParams.getBoolean("updateRates"),
                        "REQURates", "RatesRequest",
                        "UndefinedRatesPeriod", syncParams.getDate("beginDate"),
                        syncParams.getDate("endDate")));

        if (database == null) // Без клиентской базы только запрос курсов
            return body;

        // Изменения содержимого справочников
        Enumeration<?> enum_refCahnges = buildRefChanges();
        while (enum_refCahnges.hasMoreElements())
            body.addChild((XmlElement) enum_refCahnges.nextElement());

        return body;
    }

    @Override
    protected boolean isWithoutClientId()
    {
        return false;
    }
}
