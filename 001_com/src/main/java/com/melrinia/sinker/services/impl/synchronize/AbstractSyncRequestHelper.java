/*
 * Runs one synchronization exchange with a server and applies the answer to a local client
 * database. processRequest asks the subclass's getRequest for an XML request, sends it through
 * Worker and parses the returned file, and the handler for the header node calls processResponse.
 * processResponse picks or creates the client database and hands a second parser over the same
 * file to the subclass's processServerResponse. It then stores the new session id and sync time.
 * Results are reported as ServerResponse entries gathered in the list stored under the "messages"
 * key of the result map.
 */
package com.melrinia.sinker.services.impl.synchronize;

import serial.CounterStore;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.pc_banking.engine.ActionInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncParams;
import com.melrinia.pc_banking.engine.Worker;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.ClientGroupLimit;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientStatistic;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.sync.Session;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractSyncRequestHelper {

    /**
     * Name under which this helper's progress and error entries are reported through
     * ActionInfo.makeUpdate.
     */
    private final String actionName;

    /**
     * Formats shared with subclasses: day.month.year, the same with hours and minutes, and a
     * compact stamp whose fields add up to 17 digits (4+2+2+2+2+2+3).
     */
    protected final SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy" );
    protected final SimpleDateFormat sdfh = new SimpleDateFormat( "dd.MM.yyyy HH:mm" );
    protected final SimpleDateFormat timestamp = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );

    AbstractSyncRequestHelper( String actionName ) {
        this.actionName = actionName;
    }

    /**
     * Returns null and does nothing when Worker.isSynchProcess is false. Otherwise it always
     * returns a map with a messages list. An "error" key is added only by the outer catch, and it
     * holds the exception message, or the generic Error text when that message is empty. When
     * getRequest returns null, nothing is sent.
     */
    Map<String, Object> processRequest( IJeevesDao ibankDao, IJeevesDao clientDao, final SyncParams params ) {
        if ( !Worker.isSynchProcess() ) return null;

        final Map<String, Object> result = new HashMap<String, Object>();

        final List<ServerResponse> messages = new ArrayList<ServerResponse>();

        try {
            final ClientRequests requests = new ClientRequests();

            final XmlElement request;
            // The client DAO goes in the second argument and the iBank DAO in the third.
            if ( (request = getRequest( params, clientDao, ibankDao, requests, messages )) != null ) {
                try {
                    Session session = null;
                    // With a client DAO, the pending requests are saved in a session before
                    // sending, and that session is deleted once Worker.request returns.
                    if ( clientDao != null ) {
                        session = new Session( clientDao );
                        session.saveSession( requests );
                    }
                    final File dataFile = Worker.request( request, ibankDao );
                    if ( clientDao != null ) {
                        session.deleteSession();
                    }

                    final XmlFileParser parser;

                    ( parser = new XmlFileParser( dataFile, "Cp1251", true ) ).addNodeListener( "header", new AbstractNodeHandler( true ) {
                        @Override
                        public void handle( XmlElement topSubnode, Enumeration<XmlElement> orphanNodes ) throws Exception {
                            // Any orphan nodes are appended as children of the header element, so
                            // processResponse can find them through getSingleNode.
                            if ( topSubnode != null && orphanNodes != null ) {
                                while ( orphanNodes.hasMoreElements() )
                                    topSubnode.addChild( orphanNodes.nextElement() );
                            }

                            // processResponse runs inside the parse of the header node. All of its
                            // work, including the second parse of the same file, therefore
                            // finishes before parser.parse below returns.
                            AbstractSyncRequestHelper.this.processResponse( topSubnode, dataFile, requests, clientDao, ibankDao, messages );
                        }
                    } );

                    parser.parse();

                    messages.add( ActionInfo.makeUpdate( actionName, "OK", Messages.get( "Ready" ) ) );
                } catch ( Throwable e ) {
                    // A failure after the request was built adds three entries: an ERR update for
                    // this action, and an inserted plus an ERR-updated synchronize entry. Unlike
                    // the outer catch, it puts no "error" key.
                    e.printStackTrace();
                    Handler.writeLog( e );
                    messages.add( ActionInfo.makeUpdate( actionName, "ERR", Messages.get( "Error" ), e.getMessage() ) );
                    messages.add( ActionInfo.makeInsert( "synchronize", Messages.get( "SyncError" ) ) );
                    messages.add( ActionInfo.makeUpdate( "synchronize", "ERR", "", e.getMessage() ) );
                }
            }
        } catch ( Throwable e ) {
            // Reached when building ClientRequests or getRequest fails.
            e.printStackTrace();
            Handler.writeLog( e );
            messages.add( ActionInfo.makeUpdate( actionName, "ERR", Messages.get( "Error" ), e.getMessage() ) );
            result.put( "error", StringUtils.isEmpty( e.getMessage() ) ? Messages.get( "Error" ) : e.getMessage() );
        }
        result.put( "messages", messages );

        return result;
    }

    protected abstract XmlElement getRequest( SyncParams params, IJeevesDao dmodule, IJeevesDao clientDmodule, ClientRequests clientRequest, List<ServerResponse> response ) throws Exception;

    protected abstract void processServerResponse( ClientSyncInfo client_sync, boolean firstSync, XmlFileParser root,
                                                   List<ServerResponse> response,
                                                   ClientRequests clientRequest, IJeevesDao dmodule, IJeevesDao diBankDmodule ) throws Exception;

    /**
     * With no sync info the header stays empty. Otherwise the session ID falls back to the sync
     * timestamp from params while no session id is stored, and the client id is added as content.
     */
    protected XmlElement prepareHeader( ClientSyncInfo client_sync, SyncParams params ) {
        final XmlElement header = new XmlElement( "header" );

        if ( client_sync != null ) {

            XmlElement sessionID = new XmlElement( "session" );
            sessionID.setAttribute( "ID", client_sync.sessionId != null ? client_sync.sessionId : params.getSyncTimestamp() );

            header.addChild( sessionID );
            Handler.writeLog( "SESSIONID: " + ( client_sync.sessionId != null ? client_sync.sessionId : params.getSyncTimestamp() ) );

            XmlElement clientId = new XmlElement( "clientId" );
            clientId.setContent( client_sync.clientId );
            header.addChild( clientId );
            Handler.writeLog( "ClientID: " + client_sync.clientId );
        } else {
            Handler.writeLog( "Синхронизация первая" );
        }

        return header;
    }

    /**
     * Replaces a reference table as a whole. The existing rows and schema are dropped, the schema
     * is recreated, and then each "item" child is converted by node2ClientRef and inserted.
     */
    protected void refreshRef( XmlElement nodes, String table, Class<?> aClass, IJeevesDao dao ) throws Exception {
        if ( dao.existsSchema( aClass ) ) {
            dao.deleteOrms( aClass );
            dao.deleteSchema( aClass );
        }
        dao.createSchema( aClass.getName() );
        for ( final Enumeration<?> e = nodes.getNodes( "item" ); e.hasMoreElements(); ) {
            final XmlElement node = (XmlElement)e.nextElement();
            dao.insertOrm( node2ClientRef( node, table ) );
        }
    }

    /**
     * Decodes the item's text as Cp1251 bytes into a Content through RefInformator, then builds
     * the reference object for the table. Any failure in those steps becomes SinkerException code
     * 4 with ServerRespError. The number parsing below sits outside that try, so a missing or
     * non-numeric id or version escapes as NumberFormatException.
     */
    protected ContentRef node2ClientRef( final XmlElement rearAccountNode, String table ) throws IOException, SinkerException {
        final Content record;
        final ContentRef clientRef;

        try {
            InputStream in = new ByteArrayInputStream( rearAccountNode.getContent().getBytes( "Cp1251" ) );
            record = RefInformator.REF_INFORMATOR.toContent( in );
            // For card_types_currency, the id value is also copied under key "2" before createRef
            // sees the record.
            if ( "card_types_currency".equals( table ) ) {
                record.put( "2", record.get( "id" ) );
            }
            clientRef = (ContentRef)RefInformator.REF_INFORMATOR.createRef( table, false, record );
        } catch ( Exception ex ) {
            throw new SinkerException( 4, Messages.get( "ServerRespError" ), ex );
        }

        // budget_item takes its external id from key "10"; every other table uses "id".
        if ( "budget_item".equals( table ) ) {
            clientRef.setExternalId( Long.parseLong( record.get( "10" ) ) );
        } else {
            clientRef.setExternalId( Long.parseLong( record.get( "id" ) ) );
        }
        clientRef.setVersion( Integer.parseInt( record.get( "version" ) ) );

        return clientRef;

    }

    /**
     * Empty or null text gives null. Text that DateUtils cannot parse becomes SinkerException code
     * 4 carrying the InvalidDate message with the input.
     */
    private Date parseDate( String currentAcc_sInfo_openDate ) throws SinkerException {
        try {
            return StringUtils.isEmpty( currentAcc_sInfo_openDate ) ? null : DateUtils.parseDate( currentAcc_sInfo_openDate );
        } catch ( Exception e ) {
            throw new SinkerException( 4, Messages.get( "InvalidDate", currentAcc_sInfo_openDate ) );
        }
    }

    /**
     * root is the header element. The database comes from the given DAO, or else from mounting the
     * one registered for the header's clientId. If neither exists, this is the first
     * synchronization, and a fresh store is built in tmp.odb.
     */
    private void processResponse( XmlElement root, File dataFile, ClientRequests clientRequest,
                                  IJeevesDao dm, IJeevesDao diBankDatabase, List<ServerResponse> response ) throws Exception {
        CounterStore database = dm == null ? null : dm.getDatabase();

        if ( database == null )
            database = Handler.mountClientDbIfExists( root.getSingleNode( "clientId" ).getContent() );

        try {
            Handler.writeLog( "Синхронизация: разбор ответа" );
            boolean firstSync = database == null;
            if ( firstSync ) {
                response.add( ActionInfo.makeRaw( "FIRSTSYNC", "" ) );//Первая синхронизация

                final String clientId = root.getSingleNode( "clientId" ).getContent();

                // Rejects a client id that another local client database already holds, before
                // anything is written.
                checkForId( clientId );

                database = DatabaseManager.getDatabase( "tmp.odb" );
                if ( database.isReadOnly() ) {
                    database.rollback();
                }

                database.clearAll();
                // Creates the schemas and the single ClientSyncInfo row that the size check below
                // requires.
                fillClientDb( clientId, (IJeevesDao)DaoFactory.createDao( IJeevesDao.class, database ) );
            }
            dm = (IJeevesDao)DaoFactory.createDao( IJeevesDao.class, database );

            final List<ClientSyncInfo> cls = dm.list( ClientSyncInfo.class );
            // Exactly one sync info row must exist; zero or several rows stop the synchronization,
            // with the count in the message.
            if ( cls.size() != 1 )
                throw new SinkerException( 4, MessageFormat.format( "Информация для синхронизации не найдена. [{0}]", Integer.toString( cls.size() ) ) );

            final ClientSyncInfo client_sync = cls.get( 0 );

            final XmlFileParser parser = new XmlFileParser( dataFile, "Cp1251", true );

            // The subclass receives the parser before parse runs, so it must register node
            // handlers on it rather than parse the file itself. The parse that follows then drives
            // those handlers over the data file.
            processServerResponse( client_sync, firstSync, parser, response, clientRequest, dm, diBankDatabase );

            parser.parse();

            // The header's ID attribute, the current time and the cleared requests are written
            // back in a single updateOrm.
            client_sync.sessionId = root.getStringAttribute( "ID" );

            client_sync.lastSyncTime = new Date();
            client_sync.requests = null;

            dm.updateOrm( client_sync );

            Handler.writeLog( "Обновлен ClientInfo: " + client_sync );


            // On first sync only, the temporary database is committed, then renamed after the
            // client id, then mounted, in that order.
            if ( firstSync ) {
                database.commit();
                DatabaseManager.renameDatabase( "tmp.odb", client_sync.clientId + ".odb" );

                Handler.mountClientDB( client_sync.clientId, "" );

            }
            Handler.writeLog( "Синхронизация завершена" );

        } catch ( SinkerException e ) {
            // SinkerException passes through unchanged, any other exception is wrapped as code 4,
            // and the request data is disposed in every case.
            throw e;
        } catch ( Exception e ) {
            throw new SinkerException( 4, "Ошибка синхронизации", e );
        } finally {
            clientRequest.disposeRequDatas();
        }

        // The optional header nodes become raw responses only after a successful update, in the
        // order MESSAGE, ES_WARNING, then up to two WARNING entries.
        XmlElement messageNode = root.getSingleNode( "message" );
        if ( messageNode != null ) {
            response.add( ActionInfo.makeRaw( "MESSAGE", messageNode.getContent() ) );
        }
        XmlElement warningNode = root.getSingleNode( "warning" );
        if ( warningNode != null ) {
            response.add( ActionInfo.makeRaw( "ES_WARNING", warningNode.getContent() ) );
        }
        XmlElement termOfOfficeWarningNode = root.getSingleNode( "termOfOfficeWarning" );
        if ( termOfOfficeWarningNode != null ) {
            response.add( ActionInfo.makeRaw( "WARNING", termOfOfficeWarningNode.getContent() ) );
        }
        XmlElement rightsProfileWarningNode = root.getSingleNode( "rightsProfileWarning" );
        if ( rightsProfileWarningNode != null )
            response.add( ActionInfo.makeRaw( "WARNING", rightsProfileWarningNode.getContent() ) );
    }

    /**
     * Opens each registered client's database by its ID and compares the client id stored in its
     * sync info with the incoming one; a match throws ClientDataAlreadyExists. The commit in
     * finally closes each transaction whether or not the check throws. A non-numeric clientId
     * makes Long.parseLong throw NumberFormatException.
     */
    private void checkForId( String clientId ) throws Exception {
        for ( final Content record : Handler.getClients() ) {
            final CounterStore database = DatabaseManager.getDatabase( record.get( "ID" ) + ".odb" );
            try {
                database.beginTransaction();

                IJeevesDao dm;

                long oldId;
                if ( ( oldId = ( dm = (IJeevesDao)DaoFactory.createDao( IJeevesDao.class, database ) ).getClientIdFromSyncInfo() ) == Long.parseLong( clientId ) )
                    throw new SinkerException( 4, Messages.get( "ClientDataAlreadyExists" ) );

            } finally {
                database.commit();
            }
        }
    }

    /**
     * Creates the schemas of a new client database, including each reference class of the
     * TUS_CLIENT scheme. It then inserts one ClientSyncInfo holding the client id and an empty
     * password.
     */
    private void fillClientDb( String clientId, IJeevesDao dm ) throws Exception {

        dm.createSchema( ClientInfo.class );
        dm.createSchema( ReplicationStatus.class );
        dm.createSchema( IdMapClass.class );
        dm.createSchema( StateCharge.class );
        dm.createSchema( InvestmentInfo.class );
        dm.createSchema( AccountInfo.class );
        dm.createSchema( AccountOperation.class );
        dm.createSchema( ExtAccountOperation.class );
        dm.createSchema( AccountSaldo.class );
        dm.createSchema( ExtAccountSaldo.class );
        dm.createSchema( PersistentDocument.class );

        for ( final Class<?> aClass : RefInformator.REF_INFORMATOR.getRefClasses( RefUpdateScheme.TUS_CLIENT ) )
            dm.createSchema( aClass );
        dm.createSchema( Contract.class );
        dm.createSchema( Attachment.class );
        dm.createSchema( DocumentSign.class );
        dm.createSchema( CertificateInfo.class );
        dm.createSchema( DocSignNum.class );
        dm.createSchema( DocLinks.class );
        dm.createSchema( Profile.class );
        dm.createSchema( ClientSyncInfo.class );
        dm.createSchema( Rate.class );
        dm.createSchema( SentMessageInfo.class );

        dm.createSchema( BankCrossRateInfo.class );
        dm.createSchema( ClientGroupLimit.class );

        dm.createSchema( ClientStatistic.class );
        dm.createSchema( CurmContractInfo.class );
        dm.createSchema( WebTexts.class );
        dm.createSchema( ClientEmployee.class );
        dm.createSchema( CurmGtd.class );

        final ClientSyncInfo client_sync = new ClientSyncInfo();
        client_sync.clientId = clientId;
        client_sync.password = ""; // пустой пароль
        dm.insertOrm( client_sync );
    }
}
