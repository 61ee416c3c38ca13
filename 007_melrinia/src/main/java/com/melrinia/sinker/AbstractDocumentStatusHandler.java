/*
 * Moves a stored document back to the NEW_LOCAL state and records a reason for the change. handle
 * reads the ID and reason from the request parameters. applyStatusChange loads the document from
 * the session passed as "$client_db", checks its status and adjusts its ReplicationStatus record.
 * appendHistory then adds a history line, and the document is saved. Subclasses supply only
 * extractComment; the log prefix, the message key for a rejected state and the history action come
 * through the constructor. Load, replication and save failures are logged with that prefix and
 * rethrown as ServiceException code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Базовый класс для отзыва и блокировки документа.
 */
abstract class AbstractDocumentStatusHandler implements RequestHandler {

    /**
     * Fixed per subclass: logPrefix heads every error and history log line, invalidStateKey is the
     * message key used when the document's status is not accepted, and historyAction is the action
     * code written into the history record.
     */
    private final String logPrefix;
    private final String invalidStateKey;
    private final DocumentOperationType historyAction;

    AbstractDocumentStatusHandler(
        final String logPrefix,
        final String invalidStateKey,
        final DocumentOperationType historyAction
    ) {
        this.logPrefix = logPrefix;
        this.invalidStateKey = invalidStateKey;
        this.historyAction = historyAction;
    }

    public boolean usesClientDb() {
        return false;
    }

    /**
     * Both Content-Type and ID must be present, or code 4 is thrown before anything is loaded. The
     * reply map echoes the ID and the reason that was stored.
     */
    public Response handle( final ServiceRequest srvReq ) throws ServiceException {

        final Properties parameters = srvReq.parameters;
        final DatabaseSession iCentralDb = (DatabaseSession)parameters.get( "$client_db" );

        // Content-Type is only checked for presence; its value is not used afterwards.
        String contentType = parameters.getProperty( "Content-Type" );

        if ( contentType == null ) {
            throw new ServiceException( 4, Messages.getMessage( "ParamNotFound", "Content-Type" ) );
        }

        final String documentId = parameters.getProperty( "ID" );

        if ( documentId == null ) {
            throw new ServiceException( 4, Messages.getMessage( "ParamNotFound", "ID" ) );
        }

        final String comment = extractComment( parameters );

        // A non-numeric ID makes the Long constructor throw NumberFormatException, which escapes
        // unwrapped; the Long is unboxed to the long parameter.
        applyStatusChange( iCentralDb, new Long( documentId ), comment );

        final Map result = new HashMap();

        result.put( "docId", documentId );
        result.put("comment", comment);

        return new Response( srvReq.queryName, result, "object" );
    }

    /**
     * Возвращает причину отзыва/блокировки документа.
     */
    protected abstract String extractComment( Properties parameters ) ;

    /**
     * Изменить статус документа
     */
    private void applyStatusChange( DatabaseSession iCentralDb, long docId, String comment ) throws ServiceException {

        PersistentDocument doc;

        // A load failure is logged and rethrown as code 4 before any field of the document is
        // touched.
        try {
            doc = (PersistentDocument)iCentralDb.load( docId );
        }
        catch ( ChainedException e ) {
            SinkerServer.logError(MessageFormat.format("{0}: {1}", logPrefix, Messages.getMessage( "CanNotLoadDocument" )), e );
            throw new ServiceException( 4, Messages.getMessage( "CanNotLoadDocument" ), e );
        }

        // The reason is written into attribute CC before the state check, but it reaches the
        // database only through the final update, so a rejected state leaves the stored document
        // unchanged.
        doc.setAttribule( "CC", comment );

        final DocumentStatus docStatus = DocumentStatus.valueOf( doc.getStatus() );

        // Only NEW, NEW_LOCAL, PREPARED and ON_SIGN_LOCAL are accepted; any other status throws
        // with the subclass's message key.
        final List availableStates = Arrays.asList( DocumentStatus.NEW, DocumentStatus.NEW_LOCAL, DocumentStatus.PREPARED, DocumentStatus.ON_SIGN_LOCAL );

        if ( !availableStates.contains( docStatus ) ) {
            throw new ServiceException( 4, Messages.getMessage( invalidStateKey ) );
        }

        // A document already in NEW_LOCAL needs no replication change and keeps its status; the
        // other three accepted states are moved to NEW_LOCAL below.
        if ( DocumentStatus.NEW_LOCAL != docStatus ) {
            try {
                if ( DocumentStatus.ON_SIGN_LOCAL == docStatus ) {
                    // An ON_SIGN_LOCAL document is expected to have a replication record, as
                    // DocumentSigner writes one when signing, so the first row is taken directly.
                    final SortableObjectSet replStatuses = iCentralDb.query( new ObjectQuery( ReplicationStatus.class, "doc_id=={0}" ).setParameter( 0, new Long( docId ) ) );
                    final ReplicationStatus replStatus = (ReplicationStatus)replStatuses.getObject( 0 );

                    // Without an external ID, only an "insert.sign" record is turned back to
                    // "insert". A "sign" record, which DocumentSigner inserts for documents signed
                    // from NEW, ON_SIGN or PREPARED, is left as it is here.
                    if ( doc.getExternalID() == null ) {
                        // новый документ, в банке еще не появился.
                        if ( "insert.sign".equals( replStatus.status ) ){
                            replStatus.status = "insert";
                            iCentralDb.update( replStatuses.getKey( 0 ), replStatus );
                        }
                    }
                    else {
                        // или новый, или модифицированный документ, подписанный или нет
                        replStatus.status = "update";
                        iCentralDb.update( replStatuses.getKey( 0 ), replStatus );
                    }
                }
                else {
                    // For NEW and PREPARED an "update" record is inserted only when the document
                    // has none, so an existing record of any status is kept.
                    final SortableObjectSet replicationStatuses = iCentralDb.query( new ObjectQuery( ReplicationStatus.class, "doc_id=={0}" ).setParameter( 0, new Long( docId ) ) );

                    if ( replicationStatuses.size() == 0 ) {
                        iCentralDb.insert(
                            new ReplicationStatus( new Long( docId), "update" )
                        );
                    }
                }
                // Reached only after the replication step succeeded; a ChainedException skips this
                // and leaves the status unchanged.
                doc.setStatus( DocumentStatus.NEW_LOCAL.getCode() );
            }
            catch ( ChainedException e ) {
                SinkerServer.logError(
                    MessageFormat.format("{0}: {1}", logPrefix, Messages.getMessage( "CanNotAddReplicationStatus" )), e );
                throw new ServiceException( 4, Messages.getMessage( "CanNotAddReplicationStatus" ), e );
            }
        }

        // By this point the status is NEW_LOCAL in every path, so the history entry always records
        // NEW_LOCAL as its state.
        appendHistory( doc );

        try {
            iCentralDb.update( new Long( docId ), doc );
        }
        catch ( ChainedException e ) {
            SinkerServer.logError(MessageFormat.format("{0}: {1}",logPrefix, Messages.getMessage( "CanNotSaveDocument" )), e );
            throw new ServiceException( 4, Messages.getMessage( "CanNotSaveDocument" ), e );
        }
    }

    /**
     * The H attribute holds history records separated by newlines, in toTagString form. Only null
     * counts as no history, so an existing empty value yields a leading newline.
     */
    private void appendHistory( PersistentDocument doc ){
        final SignActionRecord history = new SignActionRecord();

        history.setActionTime( new Date() );
        history.setStateCode( DocumentStatus.valueOf( doc.getStatus() ) );
        history.setActionCode( historyAction );

        String sHistory = doc.getAttribule( "H" );

        final String recordStr = history.toTagString();

        sHistory = sHistory == null
            ? recordStr
            : sHistory + '\n' + recordStr;

        doc.setAttribule( "H", sHistory );

        SinkerServer.logMessage(MessageFormat.format("{0}: History = {1}",logPrefix, history.toString()) );

    }
}
