/*
 * Stores client signatures for one or more documents in a single request. handle unpacks each
 * KeyValueContent and calls signDocument, which loads the document and checks its status and
 * replication record. It then finds the signing key's certificate, runs checkSignable for the
 * signing rules and the key match, and updates the replication record. Finally it stores the
 * signature, sets ON_SIGN_LOCAL, appends history and signature payload, and saves. Each document
 * gets its own result record, so a failure on one does not stop the others.
 */
package com.melrinia.ui;

import com.melrinia.util.Codec;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;
import com.melrinia.security.SecurityGuard;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.sign.SignCountHelper;
import com.melrinia.sinker.core.sign.SignPolicy;
import com.melrinia.sinker.core.sign.SignRightsChecker;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SignActionRecord;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.WaitCommitException;

import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Подписание клиентом переданных документов
 *
 */
public class DocumentSigner implements RequestHandler {

    public boolean usesClientDb() {
        return false;
    }

    /**
     * The reply is a Vector holding, for each document, a status record with code "0" or "4",
     * followed on success by a record with the document's new type, version, status and
     * signatures.
     */
    public Response handle( final ServiceRequest srvReq ) throws ServiceException {

        final DatabaseSession iCentralDb = (DatabaseSession)srvReq.parameters.get("$client_db");

        Vector resultV = new Vector();

        // The context is either a Vector of documents or a single KeyValueContent, which is
        // wrapped so both cases go through the same loop.
        Vector<KeyValueContent> v;
        if ( srvReq.context instanceof Vector ) {
            v = (Vector)srvReq.context;
        }
        else {
            v = new Vector<KeyValueContent>();
            v.addElement( (KeyValueContent)srvReq.context );
        }

        for ( Enumeration e = v.elements(); e.hasMoreElements(); ) {
            KeyValueContent dt = (KeyValueContent)e.nextElement();

            String contentType = (String)dt.getFieldValue( "CT" );
            String documentID  = (String)dt.getFieldValue( "ID" );
            String timestamp   = (String)dt.getFieldValue( "TS" );
            String signedData  = (String)dt.getFieldValue( "SIGD" );
            String keyID       = (String)dt.getFieldValue( "KEY_ID" );

            // The missing-field checks throw outside the per-document try, so one document lacking
            // CT, ID, TS, KEY_ID or SIGD aborts the whole request, including documents already
            // processed.
            if ( contentType == null ) {
                throw new ServiceException( 4, Messages.getMessage("ParamNotFound","CT") );
            }

            if ( documentID == null ) {
                throw new ServiceException( 4, Messages.getMessage("ParamNotFound","ID") );
            }

            if ( timestamp == null ) {
                throw new ServiceException( 4, Messages.getMessage("ParamNotFound","TS") );
            }

            if ( keyID == null ) {
                throw new ServiceException( 4, Messages.getMessage("ParamNotFound","KEY_ID") );
            }

            if ( signedData == null ) {
                throw new ServiceException( 4, Messages.getMessage("ParamNotFound","SIGD") );
            }

            byte[] signedDataB = Codec.decode( signedData );
            KeyValueContent result = new KeyValueContent( "" );

            // статус
            // 0 - подписан
            result.putField( "code", "0" );

            KeyValueContent ctx = new KeyValueContent( "content-docType");

            // Any Throwable, including unchecked ones such as NumberFormatException from the ID,
            // is turned into code "4" with its message. The details record is dropped so that
            // half-filled fields are not returned.
            try {
                signDocument( iCentralDb, documentID, contentType, ctx, timestamp, signedDataB, keyID );
            }
            catch ( Throwable t ) {
                SinkerServer.logError("DocumentSigner: " + Messages.getMessage("CanNotSignDocument"), t );
                result.setField( "code", "4" );
                result.putField( "msg", t.getMessage() );

                ctx = null;
            }

            resultV.addElement( result );

            if ( ctx != null ) {
                resultV.addElement( ctx );
            }
        }

        return new Response( srvReq.queryName, resultV, "object" );
    }

    /**
     * The checks run in order: wait-commit flag, allowed status, blocked replication record,
     * record uniqueness, known key, signing rules. The first to fail stops the operation before
     * anything is written.
     */
    private void signDocument(
        DatabaseSession iCentralDb,
        String documentID,
        String contentType,
        KeyValueContent result,
        String timestamp,
        byte[] signedData,
        String keyID
    ) throws ServiceException {

        try {
            PersistentDocument document;

            Long id = new Long( documentID );

            document = (PersistentDocument)iCentralDb.load( id );

            // если документ в процессе обработки, то завершить подписание нельзя
            if ( document.isWaitCommit() ) {
                // The WaitCommitException is caught below and turned into a code 4 with an extra
                // explanatory message.
                throw new WaitCommitException();
            }

            final DocumentStatus docStatus = DocumentStatus.valueOf( document.getStatus() );
            // Five statuses accept a signature. ON_SIGN is accepted here, although
            // AbstractDocumentStatusHandler does not accept it.
            final boolean canBeSigned = docStatus == DocumentStatus.NEW
                || docStatus == DocumentStatus.ON_SIGN
                || docStatus == DocumentStatus.PREPARED
                || docStatus == DocumentStatus.NEW_LOCAL
                || docStatus == DocumentStatus.ON_SIGN_LOCAL
            ;

            if ( !canBeSigned ) {
                // не подходящий статус
                throw new ServiceException( 4, Messages.getMessage("CanNotSignDocumentWithCurrentState") );
            }

            // The replication rows are fetched once and reused. rejectChangeStatus reads them, and
            // for NEW_LOCAL the first key is overwritten below.
            SortableObjectSet replicationStatuses = iCentralDb.query( new ObjectQuery( ReplicationStatus.class, "doc_id=={0}" ).setParameter( 0, id ) );

            // запрещаем добавлять документы на подпись, если для документа клиент указал блокировку
            rejectChangeStatus( replicationStatuses );

            if ( replicationStatuses.size() > 1 ) {
                // по идее это условие никогда не должно происходить
                throw new ServiceException( 4, Messages.getMessage("DocIdUniqueConstrainViolated",id.toString()));
            }

            // получаем список групп подписи
            // может быть несколько в таблице CertificateInfo для одного сертификата

            SortableObjectSet certInfoList = iCentralDb.query( new ObjectQuery( CertificateInfo.class, "keyId=={0}" ).setParameter( 0, keyID ) );

            // сертификат(ключ) не найден
            if ( certInfoList.size() == 0 ) {
                throw new ServiceException( 4,
                    Messages.getMessage("KeyDoesNotBelongToTheClient"));
            }

            // Only the first CertificateInfo row for the key is used, both for the checks and for
            // the sign group written into history.
            CertificateInfo ci = (CertificateInfo)certInfoList.getObject( 0 );

            // проверяет правило и уровневое право подписи документа
            checkSignable( iCentralDb, document, ci );

            // A NEW_LOCAL document already has a replication row, which is replaced: "insert.sign"
            // while it has no external ID, otherwise "update.sign".
            if ( docStatus == DocumentStatus.NEW_LOCAL ) {
                if ( document.getExternalID() == null ) {
                    // новый документ, в банке еще не появился.
                    // прописываем статус на ReplicationStatus, уже есть записи в ReplicationStatus
                    iCentralDb.update( replicationStatuses.getKey( 0 ), new ReplicationStatus( id, "insert.sign" ) );
                }
                else {
                    // или новый, или модифицированный документ, подписанный или нет
                    iCentralDb.update( replicationStatuses.getKey( 0 ), new ReplicationStatus( id, "update.sign" ) );
                }
            }
            else {
                // если еще не подписывался
                if ( DocumentStatus.ON_SIGN_LOCAL != docStatus ) {
                    // NEW, ON_SIGN and PREPARED get a fresh "sign" row. For ON_SIGN_LOCAL the row
                    // written at the first signature is kept, so later signatures add no rows.
                    iCentralDb.insert( new ReplicationStatus( id, "sign" ) );
                }
            }

            saveSign( iCentralDb, id, keyID, signedData, timestamp );

            // The status is set before appendSignHistory, so the history record carries
            // ON_SIGN_LOCAL rather than the status the document had on arrival.
            document.setStatus( DocumentStatus.ON_SIGN_LOCAL.getCode() );

            appendSignHistory( document, ci );

            iCentralDb.update( id, document );

            // CT and ID are echoed from the request; V, ST and SGS come from the updated document.
            result.putField( "CT", contentType );
            result.putField( "ID", documentID );
            result.putField( "V", Integer.toString( document.getVersion() ) );

            result.setField( "ST", Integer.toString( DocumentStatus.ON_SIGN_LOCAL.getCode() ) );
            result.setField( "SGS", document.getAttribule( "SGS" ) );
        }
        catch (ChainedException e) {

            // Storage errors from load, query, insert or update are logged and rethrown as code 4,
            // carrying the cause.
            SinkerServer.logError("DocumentSigner: " + Messages.getMessage("CanNotSignDocument"), e );

            throw new ServiceException( 4, Messages.getMessage("CanNotSignDocument"), e );
        }
        catch (WaitCommitException e) {

            SinkerServer.logError("DocumentSigner:" + Messages.getMessage("CanNotSignDocument"), e );

            throw new ServiceException( 4,
                                        Messages.getMessage("CanNotSignDocument")+" "+Messages.getMessage("CanNotWorkReplDocument"));
        }
    }

    // проверяет право подписи документа в группичке.
    private void checkSignable( DatabaseSession iCentralDb, final PersistentDocument doc, CertificateInfo ci ) throws ServiceException {

        // Settings documents skip the rule checks and sign-group update, but every document still
        // goes through the key match at the end.
        try {
            final String docType = doc.getType();

            // не проверяем этим тогом прав для настроечных документов данных кодов
            boolean infoDocument = "doc/channels_settings".equals(docType)
                || docType.startsWith( "doc/delivery_" );

            // если не настроечный документ,
            if ( !infoDocument ) {

                if ( ("doc/preacceptance".equals( docType ) ||
                      "doc/preacceptance_refuse".equals( docType ))  ){
                    // ACCS is read from the parsed document content; a missing or non-numeric
                    // value throws an unchecked exception that handle reports as code 4.
                    int ACCS = Integer.parseInt(RecordConverter.buildRecord( docType, doc.getContent() ).getValueByName("ACCS"));

                    // если преакцепт уже принят банком, то он договорился с клиентом по сумме.
                    if ( ACCS > 0 ){
                        SinkerServer.logMessage( "DocumentSigner:"+Messages.getMessage("CanNotSignDocument") );
                        throw new ServiceException(4, Messages.getMessage("CanNotSignMustBeEdited"));
                    }

                }

                // возвращает кол-во групп, может подписать документ данной подписью
                int nSigns = SignCountHelper.getSignCount( iCentralDb, doc );

                // если подписей нет, значит клиент не имеет правов на подпись
                if ( nSigns == 0 ){
                    SignPolicy.throwSignDenied( doc, "NoRightsToSignDocOnAccount", "NoRightsToSignDocType" );
                }

                // After the count check, the rights checker is run against the key ID of the
                // chosen certificate.
                final SignRightsChecker checker = new SignRightsChecker( iCentralDb );
                checker.checkCanSign( doc, ci.keyId );

                // устанавливаем младший нулевой бит в маске
                updateSignGroups( doc );
            }

            // The certificate's key must equal the public key of the server's key store, compared
            // as numbers by verifyCertificate.
            byte[] publickKey = SecurityGuard.getKeyStore().getPublicKey().getEncoded();

            // последнюю проверку, что сертификат и ключ принадлежат системе
            this.verifyCertificate( ci.cert, Codec.encode( publickKey ) );
        }
        catch (ChainedException e) {

            SinkerServer.logError( "DocumentSigner: " + Messages.getMessage( "CanNotSignDocument" ), e );

            throw new ServiceException( 4, Messages.getMessage( "CanNotSignDocument" ), e );
        }
        catch (SinkerException e) {
            // the sign policy's refusal keeps its own code and reason
            throw new ServiceException( e.getCode(), e.getMessage() );
        }
    }

    // устанавливаем младший нулевой бит в маске
    private void updateSignGroups( final PersistentDocument doc ){
        // Sets the lowest clear bit of the sign-group mask. For 7 (binary 0111), bits 0 to 2 are
        // already set and leave the value unchanged, so the loop ends at bit 3 with 15.
        int signGroup = doc.getSignGroups();
        int nSignGroup = signGroup;

        int bit = 0;
        while( nSignGroup == signGroup ){
            // ищем нулевой бит
            int newMask = 1 << bit;

            nSignGroup |= newMask;
            bit ++;
        }

        doc.setSignGroups( nSignGroup );
    }

    /**
     * проверка на то, что связанные с подписываемым документы-нотификаторы уже подписаны
     *
     * @param iCentralDb хранилище
     * @param documentID подписываемый документ
     */
    private void checkLinkedDocumentsSigned( DatabaseSession iCentralDb, String documentID ) throws ChainedException, ServiceException {

        // Each link whose linkedId is this document must point to a target that is either in
        // status 2 or 2002, or in status 9001 with exactly as many sign-group bits set as
        // DocSignNum requires for its type. Otherwise code 4 names the target type.
        for ( final Enumeration e = findLinks( iCentralDb, documentID ).elements(); e.hasMoreElements();  ){

            final DocLinks link = (DocLinks)e.nextElement();
            final long linkedDocId = link.targetId;

            final PersistentDocument linkedDoc = (PersistentDocument)iCentralDb.load(new Long(linkedDocId));
            final int linkedStatus = linkedDoc.getStatus();

            if ( linkedStatus == 9001 ){
                // требуемое число подписей для типа связанного документа
                final SortableObjectSet docSignNumList = iCentralDb.query( new ObjectQuery(DocSignNum.class, "docType=={0}", linkedDoc.getType()) );
                // The first DocSignNum row for the linked document's type gives the required
                // signature count.
                final DocSignNum docSignNum = (DocSignNum)docSignNumList.getObject( 0 );
                final int nsign = docSignNum.getSignNum();
                final int signGroups = linkedDoc.getSignGroups();
                // число единичных разрядов в signGroups
                final int signCount = bitCount( signGroups );
                if ( signCount != nsign ){
                    throw new ServiceException( 4, Messages.getMessage( "FirstSignTheNotifierDocument", link.targetType ) );
                }
            }
            else if (!(linkedStatus == 2 || linkedStatus == 2002)){
                throw new ServiceException( 4,Messages.getMessage("FirstSignTheNotifierDocument", link.targetType) );
            }
        }
    }

    // подсчет единичных битов
    private static int bitCount(int i) {
        // Counts set bits by summing neighbouring bit pairs, then nibbles, then bytes; the final
        // mask keeps the total 0 to 32. For binary 1011 the result is 3.
        i = i - ((i >> 1) & 0x55555555);
        i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
        i = (i + (i >> 4)) & 0x0F0F0F0F;
        i = i + (i >> 8);
        i = i + (i >> 16);
        return i & 0x0000003F;
    }

    private void verifyCertificate( String certificate, String keyText ) throws ServiceException {
        // A certificate without a KEY element under the SUBJECT public-key path is rejected with
        // MissingCertificateKey.
        XmlElement el3 = new XmlElement().parse( certificate );
        el3 = el3.selectFirst( "BIFITCERT/SUBJECT/PUBLIC_KEY_INFO/KEY" );

        if ( el3 == null ) {
            throw new ServiceException( 4, Messages.getMessage("MissingCertificateKey") );
        }

        String key = el3.getText();
        // Both keys are parsed as base-16 numbers, so letter case and leading zeros do not affect
        // the comparison. Text that is not hexadecimal throws NumberFormatException.
        BigInteger biKey2 = new BigInteger( key, 16 );
        BigInteger biKey1 = new BigInteger( keyText,16 );

        int f = biKey2.compareTo( biKey1 );

        if ( f != 0 ) {
            throw new ServiceException( 4, Messages.getMessage( "WrongPassword" ) );
        }
    }

    /**
     * Returns the subject CN text, or an empty string when the element is absent, so history
     * always gets a non-null owner.
     */
    private String getCertificateName( String certData ){
        final XmlElement element = new XmlElement().parse(certData).selectFirst("BIFITCERT/SUBJECT/CN");
        if ( element == null) {
            return "";
        }
        else {
            return element.getText();
        }
    }

    /**
     * One DocumentSign row is inserted per signature, holding the raw decoded bytes and the
     * client's timestamp text.
     */
    private void saveSign( DatabaseSession iCentralDb, Long id, String keyID, byte[] sign, String timestamp ) throws ChainedException {
        DocumentSign ds = new DocumentSign();

        ds.docId     = id;
        ds.keyId     = keyID;
        ds.sign      = sign;
        ds.timestamp = timestamp;

        iCentralDb.insert( ds );
    }

    /**
     * Writes the same signature event twice: a newline-separated record in H and a '#'-separated
     * payload in SGS. For both, null or empty means the attribute starts fresh.
     */
    private void appendSignHistory( PersistentDocument document, CertificateInfo certInfo ){
        final SignActionRecord history = new SignActionRecord();

        history.setKeyId( certInfo.keyId );

        history.setActionTime( new Date() );
        history.setSignGroup( certInfo.signGroup );
        history.setStateCode( DocumentStatus.valueOf(document.getStatus()) );
        history.setKeyOwner( getCertificateName(certInfo.cert) );
        history.setActionCode( DocumentOperationType.SIGN );

        // The subject type is always 0.
        final String docTypeKey = "0";
        history.setSubjectType( Integer.parseInt(docTypeKey) );

        SinkerServer.logMessage( "[DocumentSigner] : History : " + history.toString() );

        String sHistory = document.getAttribule( "H" );

        sHistory = sHistory == null || sHistory.length() == 0
            ? history.toRecordString()
            : sHistory + '\n' + history.toRecordString();

        document.setAttribule( "H", sHistory );

        String sgs = document.getAttribule( "SGS" );

        SinkerServer.logMessage( "[DocumentSigner] : SGS:" + sgs );

        sgs = sgs == null || sgs.length() == 0
            ? history.toPayloadString()
            : sgs + '#' + history.toPayloadString();

        SinkerServer.logMessage( "[DocumentSigner] : SGS += :" + sgs );

        document.setAttribule( "SGS", sgs );
    }

    /**
    * нельзя выполнить операцию с документом, если он заблокирован
    */
    private void rejectChangeStatus( SortableObjectSet replicationStatuses )throws ServiceException{

        // Only a single row is inspected; when none exists nothing is blocked, and more than one
        // row is rejected by the caller afterwards.
        if ( replicationStatuses.size() == 1 ) {
            final ReplicationStatus status = (ReplicationStatus)replicationStatuses.getObject( 0 );

            if ("change_status".equals(status.status)){
                SinkerServer.logMessage( "DocumentSigner: " + Messages.getMessage( "CanNotSignDocument" ) );
                throw new ServiceException( 4, Messages.getMessage( "CanNotSignDocument" ) );
            }
        }
    }

    // @return Vector of DocLinks
    private Vector findLinks( DatabaseSession iCentralDb, String id )throws ChainedException {
        // All DocLinks rows are loaded and filtered in memory by linkedId; the ID is parsed on
        // each pass, so a non-numeric ID throws NumberFormatException.
        ObjectQuery queryDpl = new ObjectQuery( DocLinks.class,null );
        SortableObjectSet setDL = iCentralDb.query( queryDpl );

        final int setCount = setDL.size();

        final Vector result = new Vector();

        for( int i=0; i<setCount; i++ ){
            final DocLinks dpl = (DocLinks)setDL.getObject( i );

            if ( dpl.linkedId == Long.parseLong( id ) ) {
                result.addElement( dpl );
            }
        }

        return result;
    }
}
