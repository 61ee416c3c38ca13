package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.SmsTokenInfo;
import com.melrinia.sinker.core.VascoTokenInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Data of the welcome window: active keys, OTP tokens and SMS phones, incoming documents waiting
 * for the client, the last synchronisation and the table of logins.
 */
public class WelcomeInfoLoader extends DocumentCountsLoader {
    private static final int AUTHENTICATION_BY_OTP_TOKEN = 1;
    private static final int AUTHENTICATION_BY_SMS_TOKEN = 2;

    public Response handle(ServiceRequest request) throws ServiceException {
        DatabaseSession session = (DatabaseSession) request.parameters.get("$client_db");
        if (session == null) {
            throw new ServiceException(4, Messages.getMessage("SyncPlease"));
        }
        try {
            SortableObjectSet logins = session.query(new ObjectQuery(LoginInfo.class, null));
            LoginInfo[] loginList = new LoginInfo[logins.size()];
            for (int i = 0; i < loginList.length; i++) {
                loginList[i] = (LoginInfo) logins.getObject(i);
            }
            Arrays.sort(loginList);

            BudgetOperationBundle response = new BudgetOperationBundle();
            response.parameters = new KeyValueContent("Cp1251");
            response.parameters.putField("CT", "WelcomeInfo");
            // a failing section is only logged: the window shows what was read
            try {
                String keys = SinkerServer.readClientAttribute(session, "ACTIVE_KEYS_COUNT");
                response.parameters.putField("ACTIVE_KEYS_COUNT", keys == null ? "0" : Integer.valueOf(keys).toString());
                addOtpSection(session, response.parameters);
                addIncomingSection(session, response.parameters);
            } catch (Exception e) {
                SinkerServer.logError("WelcomeInfoLoader", e);
            }
            Date lastSync = Synchronizer.getLastSyncTime();
            SimpleDateFormat tsdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            response.parameters.putField("LAST_SYNCH_DATE", lastSync == null ? "" : tsdf.format(lastSync));
            response.operations = buildLoginTable(loginList, tsdf);
            return new Response(request.queryName, response, "list");
        } catch (ChainedException e) {
            SinkerServer.logError("WelcomeInfoLoader: " + Messages.getMessage("CanNotLoadWelcomeInfo"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadWelcomeInfo"), e);
        }
    }

    private void addOtpSection(DatabaseSession session, KeyValueContent info) throws ChainedException {
        String extAuthType = SinkerServer.readClientAttribute(session, "EXT_AUTH_TYPE");
        // EXT_AUTH_TYPE is a bit mask: 1 OTP tokens, 2 SMS phones
        int extAuthTypeNum = (extAuthType == null) ? 0 : Integer.parseInt(extAuthType);
        if ((extAuthTypeNum & AUTHENTICATION_BY_OTP_TOKEN) > 0) {
            info.putField("TOKENS_COUNT", Integer.toString(session.query(
                    new ObjectQuery(VascoTokenInfo.class, "status=={0}").setParameter(0, Integer.valueOf(2))).size()));
        }
        if ((extAuthTypeNum & AUTHENTICATION_BY_SMS_TOKEN) > 0) {
            info.putField("MOBILE_COUNT", Integer.toString(session.query(
                    new ObjectQuery(SmsTokenInfo.class, "status=={0}").setParameter(0, Integer.valueOf(2))).size()));
        }
    }

    private void addIncomingSection(DatabaseSession session, KeyValueContent info) throws ServiceException {
        boolean hasIncoming = false;
        if (hasClientRight("doc/incoming_payment_request", session)) {
            int count = countDocuments("doc/incoming_payment_request", session);
            int forAccept = countForAcceptance(session);
            if (count != 0 || forAccept != 0) {
                info.putField("PAYMENT_REQUEST_COUNT", Integer.toString(count));
                info.putField("PAYMENT_REQUEST_COUNT_FOR_ACCEPT", Integer.toString(forAccept));
                hasIncoming = true;
            }
        }
        if (hasClientRight("doc/incoming_encashed_contract", session)) {
            int count = countDocuments("doc/incoming_encashed_contract", session);
            if (count != 0) {
                info.putField("ENCASHED_CONTRACT_COUNT", Integer.toString(count));
                hasIncoming = true;
            }
        }
        if (hasClientRight("doc/letter", session)) {
            info.putField("URGENT_LETTERS_COUNT", Integer.toString(countIncomingLetters(session)));
            hasIncoming = true;
        }
        info.putField("HAS_INCOMING", hasIncoming ? "1" : "0");
    }

    private Vector buildLoginTable(LoginInfo[] loginList, SimpleDateFormat tsdf) {
        Vector rows = new Vector();
        for (int i = 0; i < loginList.length; i++) {
            LoginInfo login = loginList[i];
            KeyValueContent row = new KeyValueContent("");
            row.putField("TIME", tsdf.format(login.time));
            row.putField("CHANNEL", login.channel);
            row.putField("ADDRESS", login.address);
            int type = login.credentialType;
            boolean validType = type < LoginInfo.CREDENTIAL_NAMES.length;
            boolean successful = "1".equals(login.authResult);
            if (validType) {
                if (successful) {
                    row.putField("CREDENTIAL_NAME", LoginInfo.CREDENTIAL_NAMES[type]);
                }
                if (type == LoginInfo.KEY || type == LoginInfo.PASS) {
                    row.putField("OWNER_FIO", login.zCredentialOwnerName);
                }
                if (type == LoginInfo.KEY) {
                    row.putField("CREDENTIAL_ID", login.credentialId == 0 ? "" : Long.toString(login.credentialId));
                }
                if (type == LoginInfo.PASS) {
                    row.putField("LOGIN", login.zLogin);
                }
                if (login.region != null && login.region.length() > 0) {
                    row.putField("REGION", login.region);
                }
            }
            // only password logins (type 0) can be refused
            row.putField("ALLOWED", (type != 0 || "1".equals(login.isAllowed)) ? "1" : "0");
            row.putField("SUCCESSFUL", successful ? "1" : "0");
            row.putField("VALID_TYPE", validType ? "1" : "0");
            rows.addElement(row);
        }
        return rows;
    }
}
