/*
 * Deletes client documents on request, one per item in the request data, and reports a result code
 * for each item. For each item, removeDocument loads the stored document and refuses it in any of
 * these cases: it awaits commit, its status is outside allowedStatuses, it carries a signature of
 * a lower group than the caller's key, it has a pending change_status replication row, it fails
 * the account-rights check, or it breaks a linked-document rule. It then removes the document's
 * link rows. A document without an external ID is deleted with its attachments and replication
 * rows; one with an external ID is kept with status 9002, an appended history line and a delete
 * replication marker.
 */
package com.melrinia.sinker;

import com.melrinia.util.XmlElement;
import com.melrinia.util.AttachmentStore;
import com.melrinia.util.AttachmentUtil;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.DocOperation;
import com.melrinia.util.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SessionFactory;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

class DocumentRemover implements DataLoader {
    /**
     * Statuses from which deletion is allowed; removeDocument boxes the stored status and rejects
     * the document when it is not in this list.
     */
    private static final List allowedStatuses = Arrays.asList(new Integer[]{
        0,
        1,
        6,
        9000,
        9001,
        9002,
        9003,
        9004,
        3004,
        21,
        22,
        2002
   });

	@Override
	public boolean isReusable() {
		return false;
	}


	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		final Properties params = request.params;
		final DatabaseConnection conn = (DatabaseConnection)params.get("$client_db");

        // CLIENTID takes precedence, and SUBCLIENTID is read only when it is absent; the value
        // must be a decimal integer string because it becomes the BigInteger used to open the
        // attachment store.
        Object aux = params.get("CLIENTID");
        if(aux == null) {
            aux = params.get("SUBCLIENTID"); // for sub-account deletion
        }
        final BigInteger clientId = new BigInteger(aux.toString());

		// The LOGIN value serves as a key id: it is the keyId in the CertificateInfo lookup and
		// goes to the account-rights check, and when it is null the sign-group check is skipped.
		String browserType = (String)params.get("LOGIN");
		String id;
		String ct;
		
		Vector result = new Vector();
		DefaultContent res = null;		
		Vector vc = null;
		// A single object is wrapped in a one-element Vector so both shapes go through the same
		// loop; every element must be a DefaultContent or the cast throws.
		if(request.data instanceof Vector)
			vc = (Vector)request.data;
		else {
			vc = new Vector();
			vc.addElement(request.data);
		}

		for(Enumeration e=vc.elements();e.hasMoreElements();) {
			DefaultContent cont = (DefaultContent)e.nextElement();

			// Get Parameters
			ct = (String)cont.getFieldValue("CT");
			id = (String)cont.getFieldValue("ID");

			// Missing ID or CT, or an unknown document type, throws out of load and abandons the
			// remaining items, whereas failures inside removeDocument are reported per item.
			if(id == null) {
				throw new SinkerException(4, Messages.getMessage("ParamNotFound","ID"));
			}
			if(ct == null) {
				throw new SinkerException(4, Messages.getMessage("ParamNotFound","CT"));
			}

			XmlElement dd = Handler.getDocDefenition(ct);

			if(dd == null) {
				throw new SinkerException(4,Messages.getMessage("UnknownDocumentType",ct));
			}

			try {
				removeDocument(conn,clientId,id,browserType);
				
				res = new DefaultContent("");
				res.add("code","0");
				cont = new DefaultContent("");
				cont.add("ID",id);
				result.addElement(res);			
				result.addElement(cont);
			} catch(Throwable t) {
				res = new DefaultContent("");
				res.set("code", "4");
				res.add("msg",t.getMessage());
				result.addElement(res);			
			}
		}
		
		return new ServiceResponse(request.uid,result,"object");
	}

    /**
     * Appends one DELETE line to the H attribute, separated from earlier lines by a newline; an
     * absent or empty history becomes just the new line. It is called after the status is set to
     * 9002, so the line records that status, and only the in-memory document changes here.
     */
    private void appendRemovalHistory(final PersistentDocument doc) {
        final SignHistoryEntry entry = new SignHistoryEntry();

        entry.setActionTime(new Date());
        entry.setStateCode(doc.getStatus());
        entry.setActionCode(StatusMapper.getActionByType("DELETE"));

		String history = doc.getAttribule("H");
		String newHistory;
		if((history == null) || (history.length()==0)) {
			newHistory = entry.toHistoryLine();
		}
		else {
			newHistory = history + "\n" + entry.toHistoryLine();
		}

		doc.setAttribule("H",newHistory);

        Handler.writeLog("[DocumentRemover] : History = " + entry.toString());
    }
    
    /**
     * Loads every DocLinks object and keeps those whose linkedId or targetId equals the document
     * id, so a document on either side of a link is found.
     */
    private Vector findLinks(DatabaseConnection conn, String docId) throws DocSyncException {
    	Vector result = new Vector();
        ObjectQuery query = new ObjectQuery(DocLinks.class,null);
		SortableObjectSet qr = conn.query(query);
		
		for(int i=0;i<qr.size();i++) { 	
			DocLinks link = (DocLinks)qr.getObject(i);	
			if((link.linkedId == Long.parseLong(docId)) || (link.targetId == Long.parseLong(docId)))
				result.addElement(link);
		}

		return result;
    }

	/**
	 * Checks run in order and stop at the first failure. DocSyncException and WaitCommitException
	 * are wrapped in a code 4 SinkerException, while SinkerExceptions from the checks pass through
	 * unchanged.
	 */
	private void removeDocument(DatabaseConnection conn, BigInteger clientId, String idS, String browserType) throws SinkerException, IOException {
        try {
			long id = Long.parseLong(idS);
            final PersistentDocument doc = (PersistentDocument)conn.load(id);

            if(doc.isWaitCommit()) {
            	throw new WaitCommitException();
            }

            int status = doc.getStatus();

            if(!allowedStatuses.contains(Integer.valueOf(status))) {
				throw new SinkerException(
                    4,
                    Messages.getMessage("CanNotDeleteDocumentWithCurrentState")
                );
            }

            //-- Refuse when a signature of a lower group than the current key's is present
            if(
                ((status == 9001)||(status == 1)||
                 (status == 9003)) && (browserType!=null)
            ) {
                int signs = doc.getSignGroups();

                //-- determine current key group
                final ObjectQuery query = new ObjectQuery(CertificateInfo.class,"keyId=={0}");
                query.setParameter(0, browserType);

                SortableObjectSet res = conn.query(query);
                if(res.size() == 0) {
                    throw new SinkerException(
                        4,
                        Messages.getMessage("KeyDoesNotBelongToTheClient")
                    );
                }

                final CertificateInfo keyInfo = (CertificateInfo)res.getObject(0);
                
                // Masks the bits below the key's group and refuses when any is set. Example:
                // signGroup 3 shifts by 2, giving mask 0x3, so signs with bit 0 or bit 1 set
                // throws; signGroup 1 gives mask 0 and always passes.
                final int bits = signs & ~((0xFFFFFFFF)<<(keyInfo.signGroup-1));
                if(bits > 0) {
                    throw new SinkerException(
                        4,
                        Messages.getMessage("ExistingElderSignatureGroup")
                    );
                }
            }

            // This query and its result are reused later: results feeds rejectPendingChange and
            // the external-ID replication update, and qr deletes the replication rows on physical
            // deletion.
            final ObjectQuery qr = new ObjectQuery(
                ReplicationStatus.class, "doc_id=={0}"
            );
            qr.setParameter(0, Long.valueOf(id));

            SortableObjectSet results = conn.query(qr);

            rejectPendingChange(results);

            final String[] accountNumberIgnored = {
                "-1", "0"
            };

            Handler.checkAccountRights(doc.getDocumentContent(), conn, browserType, accountNumberIgnored);
            
            //------------------------------------------------------------------
            // Специализация для дочерних в ус
            Vector result = findLinks(conn, idS);
            // Only the first found link is inspected: a doc/ua_payment whose first link targets
            // doc/instant_transfer_corp, or a doc/pay_sheet with status 2002 and any link, cannot
            // be deleted.
            if((result.size() > 0) && ((doc.getType().equals("doc/ua_payment")) || (doc.getType().equals("doc/pay_sheet")))) {
            	DocLinks link = (DocLinks)result.get(0);
            	if(doc.getType().equals("doc/ua_payment") && link.targetType.equals("doc/instant_transfer_corp")) {
            	throw new SinkerException(
            			4,Messages.getMessage("CanNotDeleteUaPaymentLinkedWithInstantTransfer"));
            	}
            	if(doc.getType().equals("doc/pay_sheet") && doc.getStatus()==2002) {
            		throw new SinkerException(
	        				4,Messages.getMessage("CanNotDeletePaySheetLinkedWithUaPayment"));
	        	}
            }
                
            for(int i=0; i<result.size(); i++) {
            	DocLinks link = (DocLinks)result.elementAt(i);
            	ObjectQuery q;
            	// Удаляем репликационные статусы для дочерних документов
            	if(link.linkedId == id) {
            		q = new ObjectQuery(DocLinks.class,"linkedId=={0}");
            		q.setParameter(0, new Long(link.linkedId));       		
            	} else {
            		q =new ObjectQuery(DocLinks.class,"targetId=={0}");
            		q.setParameter(0, new Long(link.targetId));        		
            	}
            	
            	SortableObjectSet rs = conn.query(q);
            	for(int j=0;j<rs.size();j++){ 
            		// Each selected link's key is used as the doc_id for the ReplicationStatus
            		// lookup, and only the first matching row is deleted.
            		Long key = rs.getKey(j);

            		 ObjectQuery chq = new ObjectQuery(ReplicationStatus.class,"doc_id=={0}");
            		 chq.setParameter(0, key);
            		 SortableObjectSet cqr = conn.query(chq);
            		 //remove child replication status
            		 if(cqr.size()!=0)
            			  conn.delete(cqr.getKey(0));
            	}
            	// удаляем связи
            	conn.deleteByQuery(q);
            }
            
            if(doc.getExternalID() == null) {
                // Получаем список атачей
                AttachmentStore store = null;
            	
                try {
                	// Attachment ids and the document id are written to the store before anything
                	// is deleted, and the finally block stops the store even when a delete fails.
                	store = SessionFactory.getInstance().openAttachmentStore(clientId,conn);
                	store.beginOperation(DocOperation.REMOVE_DOC_BY_USER);

                	List attaches = AttachmentUtil.collectAttachments(doc);

                	store.writeIds(attaches);
                	store.writeId(id);

                	conn.delete(Long.valueOf(id));
                    store.deleteAttachments(attaches);

                    conn.deleteByQuery(qr);
                } finally {
                	if(store != null)
                		store.stop();
                }
            }
            else {
                doc.setStatus(9002);
                appendRemovalHistory(doc);

                conn.update(Long.valueOf(id), doc);
                //replication state
                int cnt = results.size();
                if(cnt == 1) {
                    if(doc.getType().equals("doc/channels_settings") || doc.getType().startsWith("doc/delivery_"))
					{
						conn.update(results.getKey(0), new ReplicationStatus(Long.valueOf(id),"update.sign.delete"));
					}
					else
					{
						conn.update(results.getKey(0), new ReplicationStatus(Long.valueOf(id),"delete"));
					}
                }
                else {
                	conn.insert(new ReplicationStatus(Long.valueOf(id),"delete"));
                }
            }
		} catch(DocSyncException e) {
			Handler.writeLog("DocumentRemover: " + Messages.getMessage("CanNotDeleteDocument"),e);
			throw new SinkerException(4, Messages.getMessage("CanNotDeleteDocument"),e);
        }
		catch(WaitCommitException e){
			Handler.writeLog("DocumentRemover:" + Messages.getMessage("CanNotDeleteDocument"),e);			
			throw new SinkerException(4, Messages.getMessage("CanNotDeleteDocument") + " " +
								Messages.getMessage("CanNotWorkReplDocument"));
		}

	}

	/**
	 * Refuses only when exactly one replication row exists and its status equals change_status
	 * exactly; no rows, several rows or any other value let deletion proceed.
	 */
	private void rejectPendingChange(final SortableObjectSet results) throws SinkerException {
		//
		// Документ с состоянием изменение статуса не может быть удален!
		//
		final int count = results.size();
		if(count == 1) {
			final ReplicationStatus replStatus = (ReplicationStatus)results.getObject(0);
			if("change_status".equals(replStatus.status)) {
				final String msg = Messages.getMessage("CanNotDeleteDocument");
				Handler.writeLog("DocumentRemover: " + msg);
				throw new SinkerException(4, msg);
			}
		}
	}

}
