/*
 * Builds the server request for state charges and, when the reply arrives, replaces the locally
 * stored charges with the ones it carries. getRequest puts a header and a body into a "sync"
 * element; the body holds a "state_charge" element, which contains a registered "requ" only when
 * the sync parameters ask for charge updates. processServerResponse attaches a listener for
 * "state_charges/resp" nodes. The listener checks the response code and that the response id
 * resolves in reqs to the type "state_charges", then deletes the StateCharge rows through
 * clientDao and inserts one row per "state_charge" child. The shared ClientRequests ties the
 * request to its reply, and clientLog collects user-facing entries from both stages.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.pc_banking.engine.ActionInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncParams;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.sync.SyncUtils;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.Messages;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.List;

/**
 * Помощник синхронизации информации о начислениях
 */
class SyncStateChargesHelper extends AbstractSyncRequestHelper {
    SyncStateChargesHelper() {

        super("SYNCSTATECHARGES");
    }

    @Override
    protected XmlElement getRequest(SyncParams sp, IJeevesDao dao, IJeevesDao clientDao,
                                    final ClientRequests reqs, final List<ServerResponse> clientLog) throws Exception
    {
        XmlElement request = new XmlElement("sync");

        Handler.writeLog("Синхронизация: Создание запроса: Получение начислений");

        // A null dao gives a null clientInfo, which is handed to prepareHeader as is rather than
        // rejected here.
        ClientSyncInfo clientInfo = (dao == null) ? null : dao.loadClientSyncInfo();

        // Заголовок запроса
        XmlElement header = prepareHeader(clientInfo, sp);
        request.addChild(header);

        Handler.writeLog("[ClientRequ] : Заголовок запроса : "+header);

        XmlElement body = new XmlElement("body");
        request.addChild(body);

        // The body gets a "state_charge" child even when charge updates are off; in that case the
        // element is simply empty.
        body.addChild(addStateCharges(sp, reqs, clientLog));

        Handler.writeLog("Синхронизация: Запрос создан: Получение начислений");
        Handler.writeLog("[ClientRequ] : Запрос : "+request);

        return request;
    }


    @Override
    protected void processServerResponse(final ClientSyncInfo clientInfo,
                boolean headerOnly, XmlFileParser parser, final List<ServerResponse> clientLog, final ClientRequests reqs, final IJeevesDao clientDao, IJeevesDao dao) throws Exception
    {
        // The handler runs for each matching node and does all the work: it validates the
        // response, clears the table and fills it again.
        parser.addNodeListener("state_charges/resp", new AbstractNodeHandler(true) {
            @Override
            public void handle(XmlElement a_xRequ, Enumeration<XmlElement> a_enum) throws Exception {
                // A null node is skipped without any clientLog entry.
                if( a_xRequ == null ) {
                    return;
                }

                // Any code other than "0", including a missing code attribute, is logged as an
                // error with the server's message, and local charges are left untouched.
                if (!"0".equals(a_xRequ.getStringAttribute("code"))) {
                    String error = a_xRequ.getStringAttribute("message");
                    clientLog.add(ActionInfo.makeUpdate("REQUStateCharges", "ERR", Messages.get("Error"), error));
                    return;
                }

                String id = a_xRequ.getStringAttribute("id");
                String reqType = reqs.getType(id);
                // An id that doesn't map to "state_charges" aborts with SinkerException code 4
                // before any data is deleted.
                if( !"state_charges".equals(reqType) ) {
                    throw new SinkerException(4, Messages.get("ServerRespError"));
                }

                int count = 0;
                // The table is cleared only when the response has children, so an empty response
                // keeps existing charges and logs a count of 0. If the children hold 3
                // "state_charge" elements and 1 other element, all rows are deleted, 3 are
                // inserted and "3" is logged.
                if( a_enum.hasMoreElements() ) {
                    // Deleting first makes the table mirror the response instead of piling up
                    // duplicates from earlier syncs.
                    clientDao.deleteOrms(StateCharge.class);

                    count = syncStateCharges(a_enum, clientDao);

                    Handler.writeLog("Обновлено " +count+ " начислений по запросу: " +reqs.toString(id));
                }
                clientLog.add(ActionInfo.makeUpdate("REQUStateCharges", "OK", Messages.get("StateChargesCount", Integer.toString(count))));
            }
        });
    }


    /**
     * Returns the bare wrapper when isUpdateStateCharges is false, so no request is registered and
     * no response is expected.
     */
    private XmlElement addStateCharges(SyncParams sp, ClientRequests reqs, final List<ServerResponse> clientLog) throws SinkerException {
        XmlElement addStateCharges = new XmlElement("state_charge");
        if( !sp.isUpdateStateCharges() ) {
            return addStateCharges;
        }

        XmlElement requ = new XmlElement("requ");
        // The id is fixed at 0, and the response handler later resolves the reply's id attribute
        // against the registration in reqs.
        requ.setIntAttribute("id", 0);
        requ.addChild(new XmlElement("state_charges"));

        reqs.register(requ);

        addStateCharges.addChild(requ);
        clientLog.add(ActionInfo.makeInsert("REQUStateCharges", Messages.get("StateChargesRequest")));

        Handler.writeLog("Запрос начислений");

        return addStateCharges;
    }

    /**
     * Consumes the rest of the enumeration and skips elements not named "state_charge". An insert
     * that throws ends the loop, and this method does not undo the earlier inserts or the
     * deletion.
     */
    private int syncStateCharges(Enumeration<XmlElement> a_enum, IJeevesDao clientDao) throws Exception {

        int count = 0;
        while( a_enum.hasMoreElements() ) {
            XmlElement stateCharge = a_enum.nextElement();
            if( "state_charge".equals(stateCharge.getName()) ) {
                clientDao.insertOrm(processStateCharge(stateCharge));
                ++count;
            }
        }
        return count;
    }

    /**
     * Maps short child tags onto fields. DATE and VU are parsed as dates and AT and ATP as
     * BigDecimal, while PDD stays a string. RADDR and RC become lists built from the children of a
     * single node.
     */
    private StateCharge processStateCharge(XmlElement elemStateCharge) throws Exception {

        StateCharge stateCharge = new StateCharge();

        stateCharge.uin                  = SyncUtils.getNodeValue(elemStateCharge, "UIN");
        stateCharge.chargeDate           = SyncUtils.getNodeDateValue(elemStateCharge, "DATE");
        stateCharge.description          = SyncUtils.getNodeValue(elemStateCharge, "DESC");
        stateCharge.validUntil           = SyncUtils.getNodeDateValue(elemStateCharge, "VU");
        stateCharge.amountTotal          = SyncUtils.getNodeBigDecimalValue(elemStateCharge, "AT");
        stateCharge.amountToPay          = SyncUtils.getNodeBigDecimalValue(elemStateCharge, "ATP");
        stateCharge.recipientName        = SyncUtils.getNodeValue(elemStateCharge, "RN");
        stateCharge.recipientInn         = SyncUtils.getNodeValue(elemStateCharge, "RINN");
        stateCharge.recipientKpp         = SyncUtils.getNodeValue(elemStateCharge, "RKPP");
        stateCharge.recipientOgrn        = SyncUtils.getNodeValue(elemStateCharge, "ROGRN");
        stateCharge.recipientAccount     = SyncUtils.getNodeValue(elemStateCharge, "RACC");
        stateCharge.recipientSubAccount  = SyncUtils.getNodeValue(elemStateCharge, "RSUBACC");
        stateCharge.recipientBankName    = SyncUtils.getNodeValue(elemStateCharge, "RBN");
        stateCharge.recipientBankAccount = SyncUtils.getNodeValue(elemStateCharge, "RBACC");
        stateCharge.recipientBankBic     = SyncUtils.getNodeValue(elemStateCharge, "RBB");
        stateCharge.recipientAddresses   = SyncUtils.getNodeChildrenValues(elemStateCharge.getSingleNode("RADDR"));
        stateCharge.recipientContacts    = SyncUtils.getNodeChildrenValues(elemStateCharge.getSingleNode("RC"));
        stateCharge.kbk                  = SyncUtils.getNodeValue(elemStateCharge, "KBK");
        stateCharge.okato                = SyncUtils.getNodeValue(elemStateCharge, "OKATO");
        stateCharge.payerStatus          = SyncUtils.getNodeValue(elemStateCharge, "PS");
        stateCharge.payerInn             = SyncUtils.getNodeValue(elemStateCharge, "PINN");
        stateCharge.payerKpp             = SyncUtils.getNodeValue(elemStateCharge, "PKPP");
        stateCharge.paymentBasis         = SyncUtils.getNodeValue(elemStateCharge, "PB");
        stateCharge.paymentTaxPeriod     = SyncUtils.getNodeValue(elemStateCharge, "PTP");
        stateCharge.paymentDocNumber     = SyncUtils.getNodeValue(elemStateCharge, "PDN");
        stateCharge.paymentDocDate       = SyncUtils.getNodeValue(elemStateCharge, "PDD");
        stateCharge.zLinkedUins          = SyncUtils.getNodeValue(elemStateCharge, "LINKED_UINS");

        return stateCharge;
    }
}
