/*
 * Applies a client-information sync exchange to local storage. getRequest builds a "sync" request
 * whose header carries the last sync timestamp and a logon-message flag. processServerResponse
 * registers a handler that runs once the "sync" reply is parsed. That handler runs a fixed
 * sequence of section processors over the reply body, each writing into either the client store or
 * the bank store. Most sections replace their whole table: delete every row, then insert from the
 * reply. Accounts and employees are instead merged by natural key, and stored rows the reply no
 * longer lists are removed.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.pc_banking.engine.ActionInfo;
import com.melrinia.pc_banking.engine.ClientInfoTransformer;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncParams;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.KeyId2EmployeeId;
import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.core.sign.SignCombination;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.sync.SyncUtils;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class SyncClientInfoHelper extends AbstractSyncRequestHelper {

    SyncClientInfoHelper() {
        super("SYNCCLIENTINFO");
    }

    @Override
    protected XmlElement getRequest(SyncParams params, IJeevesDao clientDao, IJeevesDao ibankDao, ClientRequests clientRequests, List<ServerResponse> result) throws Exception {
        XmlElement request = new XmlElement("sync");

        Handler.writeLog("Синхронизация: Создание запроса: Получение информации о клиенте " + params.getSyncTimestamp());

        // A null client DAO gives a null sync info, so no login_info element is sent.
        ClientSyncInfo syncInfo = clientDao == null ? null : clientDao.loadClientSyncInfo();
        Handler.writeLog("ClientSyncInfo " + syncInfo);
        XmlElement header = prepareHeader(syncInfo, params);

        // login_info is added only when both a stored sync record and a timestamp exist; otherwise
        // the server receives no lower bound for session history.
        if (syncInfo != null && params.getSyncTimestamp() != null) {
            XmlElement loginInfo = new XmlElement("login_info");
            loginInfo.setAttribute("timestamp", params.getSyncTimestamp());
            header.addChild(loginInfo);
        }

        header.addChild(new XmlElement("sendLogonMessage"));

        request.addChild(header);
        Handler.writeLog("[ClientRequ] : Заголовок запроса : " + header);
        request.addChild(new XmlElement("body"));
        Handler.writeLog("Синхронизация: Запрос создан: Получение информации о клиенте");
        Handler.writeLog("[ClientRequ] : ЗАПРОС : " + request);
        return request;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void processServerResponse(final ClientSyncInfo syncInfo, boolean allSyncResultsOk, XmlFileParser response, final List<ServerResponse> resultInfo, final ClientRequests clientRequests, final IJeevesDao clientDao, final IJeevesDao ibankDao) throws Exception {
        // The handler receives the "sync" root and the rest of its nodes, which it reattaches as
        // children so that the "body/..." and "header/..." paths resolve from one element.
        response.addNodeListener("sync", new AbstractNodeHandler(true) {
            @Override
            @SuppressWarnings("unchecked")
            public void handle(XmlElement node, Enumeration<XmlElement> nodes) throws Exception {
                if (node == null || nodes == null) {
                    return;
                }

                while (nodes.hasMoreElements()) {
                    node.addChild(nodes.nextElement());
                }

                // The order matters: accounts are merged inside processClient, which re-reads the
                // same root element through getNewAccountId. An exception from any step except
                // processLoginInfo ends the remaining steps.
                processPublicKey(node.getNodes("body/publicgsl"), ibankDao);
                processBanks(node.getSingleNode("body/banks"), ibankDao);
                processClient(node.getSingleNode("body/client"), node, clientDao, ibankDao);
                processLoginInfo(node.getSingleNode("body/login_info"), clientDao, resultInfo);
                processCertificate(node.getSingleNode("body/certificates"), clientDao);
                processDocSignNum(node.getSingleNode("body/sign_num_info"), clientDao);
                processSignCombinations(node.getSingleNode("body/sign_combinations"), clientDao);
                processKey2EmployeeMap(node.getSingleNode("body/key_2_employee"), clientDao);

                // Обновление системных параметров
                Enumeration<XmlElement> props = node.getNodes("header/property");
                // Stored system properties are cleared only when the reply carries at least one
                // property, so a reply without properties keeps the old set.
                if (props != null && props.hasMoreElements()) {
                    SystemProperties.delete();
                    while (props.hasMoreElements()) {
                        XmlElement p = props.nextElement();
                        updateSystemProperties(
                                p.getStringAttribute("name"),
                                p.getStringAttribute("value"),
                                ibankDao);
                    }
                }

                // The header timestamp is written into the caller's sync info object; the next
                // request then sends this value as login_info/timestamp.
                XmlElement timestamp = node.getSingleNode("header/timestamp");
                if (timestamp != null) {
                    syncInfo.syncTimestamp = timestamp.getContent();
                }

            }

        });
    }

    /**
     * Only a reply with exactly one publicgsl node is used; two or more nodes leave the profile
     * untouched, as does an empty exponent or modulus.
     */
    private void processPublicKey(Enumeration publicKeyNodes, IJeevesDao ibankDao) throws Exception {
        if (publicKeyNodes == null || !publicKeyNodes.hasMoreElements()) {
            return;
        }

        XmlElement publicKeyNode = (XmlElement) publicKeyNodes.nextElement();
        if (publicKeyNodes.hasMoreElements()) {
            return;
        }

        String publicExponent = publicKeyNode.getStringAttribute("RSAPublicExponent");
        String modulus = publicKeyNode.getStringAttribute("RSAModulus");

        if (publicExponent == null || publicExponent.length() == 0) {
            return;
        }

        if (modulus == null || modulus.length() == 0) {
            return;
        }

        Profile profile = ibankDao.load(Profile.class);
        if (profile == null) {
            return;
        }

        String content = profile.getContent();
        // The profile content is JSON; the key pair is written into common_profile.transport and
        // the whole document is re-serialized into the same profile row.
        Map p = OfflineUtils.parseObject(content, Map.class);
        Map common_profile = (Map) p.get("common_profile");
        Map transport = (Map) common_profile.get("transport");

        transport.put("RSAPUBLICEXPONENT", publicExponent);
        transport.put("RSAMODULUS", modulus);
        profile.setContent(OfflineUtils.formatToJson(p));
        ibankDao.updateOrm(profile);
    }

    /**
     * The bank directory is rebuilt: all iBankBIC rows are deleted, then one row is inserted per
     * content entry, taking BIC, NAME and ID.
     */
    private void processBanks(XmlElement bankRoot, IJeevesDao ibankDao) throws Exception {
        if (bankRoot == null) {
            return;
        }

        ibankDao.deleteOrms(iBankBIC.class);
        int cnt = 0;
        List<Content> cts = ContentConverter.toContentList(bankRoot.getContent());
        iBankBIC instance = new iBankBIC();

        for (Content c : cts) {
            instance.bic = c.get("BIC");
            instance.name = c.get("NAME");
            instance.branchId = c.get("ID");
            ibankDao.insertOrm(instance);
            ++cnt;
        }

        Handler.writeLog("Банков получено - " + cnt);
    }

    /**
     * Only the first child of body/client is treated as the client. Each Bank element contributes
     * account keys, and any stored AccountInfo whose key was not reported is deleted.
     */
    private void processClient(XmlElement node, XmlElement body, IJeevesDao clientDao, IJeevesDao ibankDao) throws Exception {
        if (node == null || node.countChildren() == 0) {
            return;
        }
        XmlElement client = node.getChildren().elementAt(0);
        Enumeration banks = client.getNodes("Bank");
        Set<String> requestedAccounts = new HashSet<String>();
        while (banks.hasMoreElements()) {
            XmlElement bankElement = (XmlElement) banks.nextElement();
            requestedAccounts.addAll(processClientAccounts(bankElement, body, clientDao));
        }
        List<AccountInfo> foundAccounts = clientDao.list(AccountInfo.class);

        for (AccountInfo fa : foundAccounts) {
            // The key is a plain concatenation with no separator, matching processClientAccounts;
            // for example, BIC "111", account "222" and currency "810" give "111222810".
            String faId = fa.bic + fa.account + fa.currency;
            if (!requestedAccounts.contains(faId)) {
                clientDao.deleteOrm(fa.oid);
                Handler.writeLog("Удален AccountInfo : " + fa);
            }
        }

        // An absent ClientEmployees node passes null, which leaves stored employees untouched; an
        // empty node removes them all.
        XmlElement clientEmplyeers = client.getSingleNode("ClientEmployees");
        processClientEmployees(clientEmplyeers == null ? null : clientEmplyeers.getNodes("employeeInfo"), clientDao);

        // ClientInfo is kept as a single row: it is inserted on first load, and afterwards only
        // its content is overwritten.
        ClientInfo clientInfo = clientDao.loadClientInfo();

        ClientInfo ci = new ClientInfo();
        ci.content = ClientInfoTransformer.clientXmlToJson(client.toString());

        if (clientInfo == null) {
            clientDao.insertOrm(ci);
            // Первоначальная загрузка справочника
        } else {
            clientInfo.content = ci.content;
            clientDao.updateOrm(clientInfo);
        }
        // The client id is read from the attr element named ID and is used below to name this
        // client's ext_accounts entry in the bank store's reference metadata.
        XmlElement idNode = client.getSingleNode("attr[@NAME=ID]");
        String clientId = idNode.getAttribute("VAL").toString();
        XmlElement extAccounts = client.getSingleNode("ext_accounts");
        if (extAccounts != null) {
            refreshRef(extAccounts, "ext_accounts", ExtAccountsInfo.class, clientDao);
            // Reference metadata must already exist when ext_accounts arrive; without it the whole
            // response handling fails with an exception.
            RefsMetaInfo refsMetaInfo = ibankDao.load(RefsMetaInfo.class);
            if (refsMetaInfo == null) {
                throw new RuntimeException(Messages.get("RefMetaNotFound", Integer.valueOf(0)));
            }
            refsMetaInfo.refs.set("ext_accounts." + clientId, "");
            ibankDao.updateOrm(refsMetaInfo);
        }

        Handler.writeLog("Сохранен ClientInfo: " + ci);
    }

    @SuppressWarnings("unchecked")
    private void processClientEmployees(Enumeration nodes, IJeevesDao clientDao) throws Exception {
        if (nodes == null) {
            return;
        }
        List<Long> proccessedEmplyeers = new ArrayList<Long>();

        int countNew = 0;
        int countUpd = 0;

        while (nodes.hasMoreElements()) {
            XmlElement node = (XmlElement) nodes.nextElement();
            // A missing or non-numeric ID throws NumberFormatException and stops the loop.
            // Employees already written in this call stay, and no deletions happen.
            Long externalId = Long.parseLong(node.getStringAttribute("ID"));
            ClientEmployee ce = new ClientEmployee();
            ce.externalId = externalId;
            ce.name = node.getStringAttribute("NAME");
            ce.firstName = node.getStringAttribute("FIRST_NAME");
            ce.lastName = node.getStringAttribute("LAST_NAME");
            ce.patronymic = node.getStringAttribute("PATRONYMIC");
            ce.position = node.getStringAttribute("POSITION");
            ce.status = node.getStringAttribute("STATUS");
            ce.departmentCode = node.getIntAttribute("DEPARTMENT_CODE");
            ce.role = node.getStringAttribute("ROLE");
            ce.snils = node.getStringAttribute("SNILS");

            ClientEmployee sce = clientDao.loadClientEmployee(externalId);
            if (sce != null) {
                ce.oid = sce.oid;
                clientDao.updateOrm(ce);
                countUpd++;
            } else {
                clientDao.insertOrm(ce);
                countNew++;
            }

            proccessedEmplyeers.add(externalId);
        }
        List<ClientEmployee> emp;

        // Every stored employee whose externalId did not appear in this reply is selected for
        // deletion.
        emp = clientDao.listClientEmployees().stream().
                filter(e -> (!proccessedEmplyeers.contains(e.externalId))).
                collect(Collectors.toList());

        int countDel = 0;
        for (ClientEmployee ce : emp) {
            clientDao.deleteClientEmployee(ce.externalId);
            countDel++;
        }

        Handler.writeLog(MessageFormat.format("Сотрудников добавлено - {0}; обновлено - {1}; удалено - {2}", countNew, countUpd, countDel));

    }

    /**
     * Rebuilds the login-session table from the first child of body/login_info. Progress and
     * errors go into resultInfo under the "REQULoginInfo" key rather than out as exceptions.
     */
    private void processLoginInfo(XmlElement node, IJeevesDao clientDao, List<ServerResponse> resultInfo) {
        if (node == null || node.countChildren() == 0) {
            return;
        }
        XmlElement diff = node.getChildren().elementAt(0);

        Handler.writeLog("Обновление справочника сеансов работы");

        // The insert entry is added first; the update entries that follow, OK or ERR, refer to it
        // by the same key.
        resultInfo.add(ActionInfo.makeInsert("REQULoginInfo", Messages.get("RefreshLoginInfo")));

        int inserted = 0;

        try {
            // The schema check comes before the "diff" check, so a malformed reply can still
            // create an empty table; old rows are kept, because deletion happens only after the
            // check passes.
            if (!clientDao.existsSchema(LoginInfo.class)) {
                clientDao.createSchema(LoginInfo.class);
            }

            if (!"diff".equals(diff.getName())) {
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }

            clientDao.deleteOrms(LoginInfo.class);

            // The loop reuses the diff variable for each child. Both "update" and "insert"
            // children are inserted as new rows, because the table was just cleared.
            for (Enumeration<XmlElement> children = diff.getNodes(); children.hasMoreElements();) {
                diff = children.nextElement();

                if (!("update".equals(diff.getName()) || "insert".equals(diff.getName()))) {
                    throw new SinkerException(4, Messages.get("ServerRespError"));
                }

                LoginInfo li = parseLoginInfo(diff.getContent());
                if ("insert".equals(diff.getName())) {
                    ++inserted;

                    // A password-type session (type 0) whose allowed flag is anything but "1" adds
                    // an ERR entry naming the region. Processing continues, and the final OK entry
                    // is still added afterwards.
                    if (li.credentialType == 0 && !"1".equals(li.isAllowed)) {
                        resultInfo.add(ActionInfo.makeUpdate("REQULoginInfo", "ERR",
                                Messages.get("Error"), Messages.get("NotAllowedLogin", li.region)));
                    }
                }

                clientDao.insertOrm(li);
                Handler.writeLog("Вставлен сеанс работы от " + li.time);
            }

            resultInfo.add(ActionInfo.makeUpdate("REQULoginInfo", "OK",
                    Messages.get("LoginsCount", Integer.toString(inserted))));
        } catch (Exception e) {
            Handler.writeLog(e);
            resultInfo.add(ActionInfo.makeUpdate("REQULoginInfo", "ERR",
                    Messages.get("Error"), e.getMessage()));
        }
    }

    /**
     * Certificates are fully replaced. Each cert's signGroup must be an integer string, and the
     * CERTIFICATE child is stored as its serialized XML text.
     */
    private void processCertificate(XmlElement node, IJeevesDao clientDao) throws Exception {
        if (node == null) {
            return;
        }

        clientDao.deleteOrms(CertificateInfo.class);
        Enumeration certs = node.getNodes("cert");
        while (certs.hasMoreElements()) {
            XmlElement signNode = (XmlElement) certs.nextElement();
            CertificateInfo ci = new CertificateInfo();
            ci.keyId = signNode.getStringAttribute("id");
            ci.signGroup = Integer.parseInt(signNode.getStringAttribute("signGroup"));
            ci.cert = signNode.getSingleNode("CERTIFICATE").toString();
            clientDao.insertOrm(ci);
        }
    }

    /**
     * Signature-count rules are fully replaced after creating the table if needed; each info
     * element supplies account, branch, document type, count and by_account.
     */
    private void processDocSignNum(XmlElement node, IJeevesDao clientDao) throws Exception {
        if (node == null) {
            return;
        }

        if (!clientDao.existsSchema(DocSignNum.class)) {
            clientDao.createSchema(DocSignNum.class);
        }

        clientDao.deleteOrms(DocSignNum.class);
        Enumeration nums = node.getNodes("info");
        while (nums.hasMoreElements()) {
            XmlElement signNode = (XmlElement) nums.nextElement();
            DocSignNum dsn = new DocSignNum();
            dsn.account = signNode.getStringAttribute("account");
            dsn.branchId = signNode.getStringAttribute("branch_id");
            dsn.docType = signNode.getStringAttribute("type");
            dsn.signNum = signNode.getIntAttribute("sign_num");
            dsn.z0ByAccount = signNode.getStringAttribute("by_account");
            clientDao.insertOrm(dsn);
        }
    }

    /**
     * A combination is bound either to an account with branch or, when no account attribute is
     * present, to a document type.
     */
    private void processSignCombinations(XmlElement node, IJeevesDao clientDao) throws Exception {
        if (node == null) {
            return;
        }

        if (!clientDao.existsSchema(SignCombination.class)) {
            clientDao.createSchema(SignCombination.class);
        }

        clientDao.deleteOrms(SignCombination.class);
        Enumeration combs = node.getNodes("combination");
        while (combs.hasMoreElements()) {
            XmlElement cNode = (XmlElement) combs.nextElement();
            SignCombination sc = new SignCombination();
            String account = cNode.getStringAttribute("account");
            if (account != null) {
                sc.account = account;
                sc.branchId = cNode.getStringAttribute("branch_id");
            } else {
                sc.docType = cNode.getStringAttribute("doc_type");
            }

            // employee_ids is a semicolon list: "12;34" gives [12, 34]. An empty value splits to
            // one empty string, and parseLong then throws.
            String[] ids = cNode.getStringAttribute("employee_ids").split(";");
            sc.employeeIds = new Long[ids.length];

            int j = 0;
            for (String id : ids) {
                sc.employeeIds[j++] = Long.parseLong(id);
            }

            clientDao.insertOrm(sc);
        }
    }

    /**
     * The key-to-employee map is fully replaced; employee_id must parse as a long or the call
     * fails.
     */
    private void processKey2EmployeeMap(XmlElement node, IJeevesDao clientDao) throws Exception {
        if (node == null) {
            return;
        }

        if (!clientDao.existsSchema(KeyId2EmployeeId.class)) {
            clientDao.createSchema(KeyId2EmployeeId.class);
        }

        clientDao.deleteOrms(KeyId2EmployeeId.class);
        Enumeration keyNodes = node.getNodes("key");
        while (keyNodes.hasMoreElements()) {
            XmlElement keyNode = (XmlElement) keyNodes.nextElement();
            KeyId2EmployeeId keyToEmployee = new KeyId2EmployeeId();
            keyToEmployee.keyId = keyNode.getStringAttribute("id");
            keyToEmployee.employeeId = Long.valueOf(keyNode.getStringAttribute("employee_id"));
            clientDao.insertOrm(keyToEmployee);
        }
    }

    /**
     * Inserts without checking for an existing name; duplicates are avoided only because the
     * caller deletes all properties before the first insert.
     */
    private void updateSystemProperties(String n, String v, IJeevesDao ibankDao) throws Exception {
        SystemProperty p = new SystemProperty();
        p.name = n;
        p.value = v;
        ibankDao.insertOrm(p);
        Handler.writeLog("Загружено новое системное свойство " + n + " со значением  " + v);
    }

    /**
     * Merges one bank's accounts and returns their concatenated keys for the deletion pass in
     * processClient. A bank without a ClientAccounts node returns an empty set, so its stored
     * accounts are later deleted.
     */
    private Set<String> processClientAccounts(XmlElement bankInfo, XmlElement body, IJeevesDao clientDAO) throws Exception {
        String bic = bankInfo.getSingleNode("BIC[@TYPE=BIC]").getStringAttribute("CODE");
        XmlElement clientAccounts = bankInfo.getSingleNode("ClientAccounts");
        if (clientAccounts == null) {
            Handler.writeLog("Не найдено счетов для банка с БИКом " + bic);
            return new HashSet<String>();
        }

        Enumeration accounts = bankInfo.getNodes("ClientAccounts/*");
        Set<String> requestedAccounts = new HashSet<String>();

        while (accounts.hasMoreElements()) {
            XmlElement acc = (XmlElement) accounts.nextElement();
            String accountNumber = acc.getStringAttribute("NUMBER");
            String currency = acc.getStringAttribute("CURRENCY");
            AccountInfo ai = clientDAO.findAccount(bic, accountNumber, currency);

            // A new account takes its id from IBANK_CODE and its open date from CREATE_DATE, using
            // the inherited date format. It is then stored through processAccountId.
            if (ai == null) {
                ai = new AccountInfo();
                ai.id = acc.getIntAttribute("IBANK_CODE");
                ai.account = accountNumber;
                ai.currency = currency;
                ai.bic = bic;
                ai.openDate = sdf.parse(acc.getStringAttribute("CREATE_DATE"));
                processAccountId(ai, body, clientDAO);
            } else {
                // For a known account, the ids are touched only when IBANK_CODE differs; an
                // unchanged account is not rewritten.
                int ibankCode = acc.getIntAttribute("IBANK_CODE");
                if (ibankCode != ai.id) {
                    ai.id = ibankCode;
                    processAccountId(ai, body, clientDAO);
                }
            }

            requestedAccounts.add(bic + accountNumber + currency);
        }
        return requestedAccounts;
    }

    /**
     * Reads one login record line by line, in a fixed field order that must match the server's
     * layout. Optional fields follow only for credential types 0 and 2, and only when an address
     * is present.
     */
    private LoginInfo parseLoginInfo(String content) throws IOException, ParseException {
        BufferedReader br = new BufferedReader(new StringReader(content));

        LoginInfo li = new LoginInfo();

        li.credentialId = Long.parseLong(br.readLine());
        li.credentialType = SyncUtils.readInt(br);
        li.channel = SyncUtils.readString(br);
        // The time line is parsed with the inherited timestamp format; a malformed line throws
        // ParseException to processLoginInfo.
        li.time = timestamp.parse(br.readLine());
        li.address = SyncUtils.readString(br);
        li.authResult = SyncUtils.readString(br);

        if (li.credentialType == 0) {
            li.zCredentialOwnerName = SyncUtils.readString(br);
            li.signGroup = SyncUtils.readInt(br);
        }

        if (li.credentialType == 2) {
            li.zCredentialOwnerName = SyncUtils.readString(br);
            li.zLogin = SyncUtils.readString(br);
        }

        if (li.address != null && li.address.length() > 0) {
            li.region = SyncUtils.readString(br);
            li.isAllowed = SyncUtils.readString(br);
        }

        return li;
    }

    /**
     * Before an account takes a new id, any stored account already holding that id is moved to its
     * own id from the reply, first, recursively. Example: stored A=5 and B=6, reply A=6 and B=7. B
     * moves 6→7 with its balances and operations, and then A moves 5→6.
     */
    private void processAccountId(AccountInfo accountInfo, XmlElement body, IJeevesDao clientDao) throws Exception {
        AccountInfo checkAi = clientDao.findAccount(accountInfo.id);
        if (checkAi != null) {
            String newAccountId = getNewAccountId(checkAi, body);
            if (newAccountId != null) {
                checkAi.id = Integer.parseInt(newAccountId);
                processAccountId(checkAi, body, clientDao);
            }
        }

        updateAccountId(accountInfo, clientDao);
    }

    /**
     * Scans the first client in the reply for the account with the same BIC, number and currency
     * and returns its IBANK_CODE as text, or null if none matches.
     */
    private String getNewAccountId(AccountInfo accountInfo, XmlElement body) throws Exception {
        String newId = null;
        XmlElement client = body.getSingleNode("body/client/*");
        Enumeration banks = client.getNodes("Bank");
        while (banks.hasMoreElements()) {
            XmlElement bank = (XmlElement) banks.nextElement();
            String bic = bank.getSingleNode("BIC[@TYPE=BIC]").getStringAttribute("CODE");
            if (bic.equals(accountInfo.bic)) {
                for (Enumeration<XmlElement> accounts = bank.getNodes("ClientAccounts/*"); accounts.hasMoreElements();) {
                    XmlElement account = accounts.nextElement();
                    String ibankCode = account.getStringAttribute("IBANK_CODE");
                    String number = account.getStringAttribute("NUMBER");
                    String currency = account.getStringAttribute("CURRENCY");
                    if (number.equals(accountInfo.account) && currency.equals(accountInfo.currency)) {
                        newId = ibankCode;
                        break;
                    }
                }
            }
        }

        return newId;
    }

    /**
     * Looks the account up by BIC, number and currency. If found, its id changes and all balances
     * and operations filed under the old id are moved to the new id; otherwise the account is
     * inserted as given.
     */
    private void updateAccountId(AccountInfo accountInfo, IJeevesDao clientDao) throws Exception {
        clientDao.resetCounter(AccountInfo.class);
        AccountInfo ai = clientDao.findAccount(accountInfo.bic, accountInfo.account, accountInfo.currency);
        if (ai != null) {
            Integer oldAccountId = ai.id;
            ai.id = accountInfo.id;
            clientDao.updateOrm(ai);
            Handler.writeLog("Изменение AccountInfo: oldAccountId=" + oldAccountId + " newData: " + ai);
            List<AccountSaldo> accountSaldos = clientDao.listAccountSaldo(oldAccountId);
            for (AccountSaldo accountSaldo : accountSaldos) {
                accountSaldo.accountId = accountInfo.id;
                clientDao.updateOrm(accountSaldo);
            }

            List<AccountOperation> accountOperations = clientDao.listAccountOperation(oldAccountId);
            for (AccountOperation op : accountOperations) {
                op.accountId = accountInfo.id;
                clientDao.updateOrm(op);
            }
        } else {
            clientDao.insertOrm(accountInfo);
            Handler.writeLog("Добавлен AccountInfo: " + accountInfo);
        }
    }
}
