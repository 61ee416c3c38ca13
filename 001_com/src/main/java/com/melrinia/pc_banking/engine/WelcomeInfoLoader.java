package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.pc_banking.engine.Synchronizer;

import serial.CountersException;

import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.SmsTokenInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.client.model.LoginData;
import com.melrinia.sinker.services.impl.client.model.WelcomeInfoResponse;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WelcomeInfoLoader {
    private StateMonitor stateMonitor = new StateMonitor();
    
    public WelcomeInfoResponse getWelcomeInfo(IJeevesDao jeevesDao, ServiceLogger serviceLogger) throws SinkerException {
        try {
            List<LoginInfo> loginInfoListTemp = jeevesDao.list(LoginInfo.class);
            // The list is copied into an array so ArraySort can sort it in place before the table
            // is built.
            LoginInfo[] loginList = new LoginInfo[loginInfoListTemp.size()];
            for (int ii = 0; ii < loginList.length; ++ii) {
                loginList[ii] = loginInfoListTemp.get(ii);
            }
            ArraySort.sort(loginList);
            return toWelcomeInfoResponse(jeevesDao, loginList, serviceLogger);
        } catch (CountersException e) {
            serviceLogger.error(e);
            throw new SinkerException(4,
                    Messages.get("CanNotLoadWelcomeInfo"), e);
        }
    }
    
    private WelcomeInfoResponse toWelcomeInfoResponse(IJeevesDao jeevesDao, 
            LoginInfo[] loginList, ServiceLogger serviceLogger) {
        WelcomeInfoResponse welcomeInfo = new WelcomeInfoResponse();
        // Any failure in one section is only logged and the partly filled response is still
        // returned, so the welcome screen never fails as a whole.
        try {
            welcomeInfo.setActiveKeysCount(getActiveKeysCount(jeevesDao));
            addOTPSection(jeevesDao, welcomeInfo);
            addIncomingDocsSection(jeevesDao, welcomeInfo);
            addLoginTable(loginList, welcomeInfo);
        } catch (Exception e) {
            serviceLogger.error(e);
        }
        return welcomeInfo;
    }
    
    private int getActiveKeysCount(IJeevesDao jeevesDao) throws SinkerException {
        try {
            String activeKeysCount = jeevesDao.getClientProperty(
                    "ACTIVE_KEYS_COUNT");
            if (activeKeysCount != null) {
                // A non-numeric property value throws NumberFormatException, which is not caught
                // here.
                return Integer.valueOf(activeKeysCount);
            } else {
                return 0;
            }
        } catch (CountersException e) {
            throw new SinkerException(4, 
                    Messages.get("CanNotLoadActiveKeysCount"), e);
        }
    }
    
    private static final int AUTHENTICATION_BY_OTP_TOKEN = 1;
    private static final int AUTHENTICATION_BY_SMS_TOKEN = 2;
    private void addOTPSection(IJeevesDao jeevesDao, WelcomeInfoResponse welcomeInfo) throws SinkerException {
        try {
            String extAuthType = jeevesDao.getClientProperty("EXT_AUTH_TYPE");
            // EXT_AUTH_TYPE is a bit mask: bit 1 means OTP tokens, bit 2 means SMS. For example, 3
            // fills both counts and 0 or a missing property fills neither. A non-numeric value
            // throws and is reported as SinkerException.
            int extAuthTypeNum = (extAuthType == null) ? 0: Integer.parseInt(extAuthType);
            if (extAuthTypeNum != 0) {
                if ((extAuthTypeNum & AUTHENTICATION_BY_OTP_TOKEN) > 0) {
                    welcomeInfo.setTokensCount(getTokensCount(jeevesDao));
                }
                if ((extAuthTypeNum & AUTHENTICATION_BY_SMS_TOKEN) > 0) {
                    welcomeInfo.setMobileCount(getMobileCount(jeevesDao));
                }
            }
        } catch (Exception e) {
            throw new SinkerException(4,
                    Messages.get("CanNotLoadOTPInfo"), e);
        }
    }

    private void addIncomingDocsSection(IJeevesDao jeevesDao, WelcomeInfoResponse welcomeInfo) throws SinkerException {
        // все секции заполняются, поэтому без сокращённого вычисления
        boolean addedSection = addPaymentRequest(jeevesDao, welcomeInfo)
                | addEncashedContract(jeevesDao, welcomeInfo)
                | addUnreadUrgentLetters(jeevesDao, welcomeInfo);
        welcomeInfo.setHasIncoming(addedSection);
    }
    
    private void addLoginTable(LoginInfo[] loginList, WelcomeInfoResponse welcomeInfo) {
        SimpleDateFormat tsdf = DateUtils.getTSDF();

        welcomeInfo.setLastSynchDate(tsdf.format(Synchronizer.getLastSyncTime()));
        List<LoginData> loginDataList = new ArrayList<>();
        
        for (LoginInfo loginInfo : loginList) {
            LoginData loginData = new LoginData();
            loginData.setLoginTime(tsdf.format(loginInfo.time));
            loginData.setChannel(loginInfo.channel);
            loginData.setAddress(loginInfo.address);
            
            int credentialType = loginInfo.credentialType;
            // Only the upper bound is checked. A type outside CREDENTIAL_NAMES gets neither a
            // credential name nor status details, but the row is still added.
            boolean validCredentialType = (credentialType < LoginInfo.CREDENTIAL_NAMES.length);
            boolean allowedLogin = isAllowedLogin(loginInfo);
            boolean successfulLogin = "1".equals(loginInfo.authResult);
            if (validCredentialType) {
                // The credential name is shown only for successful logins, those whose authResult
                // is exactly "1".
                if (successfulLogin) {
                    loginData.setCredentialName(LoginInfo.CREDENTIAL_NAMES[credentialType]);
                }
                addStatusInfo(loginInfo, loginData);
            }
            loginData.setAllowedLogin(allowedLogin);
            loginData.setSuccessfulLogin(successfulLogin);
            loginData.setValidCredentialType(validCredentialType);
            loginDataList.add(loginData);
        }
        welcomeInfo.setLogins(loginDataList);
    }
    
    private boolean addPaymentRequest(IJeevesDao jeevesDao, WelcomeInfoResponse welcomeInfo) throws SinkerException {
        if (!checkPerms("doc/incoming_payment_request", jeevesDao)) {
            return false;
        }
        int paymentRequestCount = stateMonitor.getDocumentCount("doc/incoming_payment_request", jeevesDao);
        int paymentRequestCountForAccept = stateMonitor.getIncomingPaymentRequestForAcceptCount(jeevesDao);
        // The section counts as present only if at least one of the two counts is non-zero.
        if (paymentRequestCount == 0 && paymentRequestCountForAccept == 0) {
            return false;
        }
        welcomeInfo.setPaymentRequestCount(paymentRequestCount);
        welcomeInfo.setPaymentRequestCountForAccept(paymentRequestCountForAccept);
        return true;
    }

    private boolean addEncashedContract(IJeevesDao jeevesDao, WelcomeInfoResponse welcomeInfo) throws SinkerException {
        if (!checkPerms("doc/incoming_encashed_contract", jeevesDao)) {
            return false;
        }
        int encashedContractCount = stateMonitor.getDocumentCount("doc/incoming_encashed_contract", jeevesDao);
        if (encashedContractCount == 0) {
            return false;
        }
        welcomeInfo.setEncashedContractCount(encashedContractCount);
        return true;
    }
    
    private boolean addUnreadUrgentLetters(IJeevesDao jeevesDao, WelcomeInfoResponse welcomeInfo) throws SinkerException {
        if (!checkPerms("doc/letter", jeevesDao)) {
            return false;
        }
        welcomeInfo.setUrgentLettersCount(stateMonitor.getFeatureLettersDocumentCount(jeevesDao));
        return true;
    }
    
    private boolean checkPerms(String perm, IJeevesDao jeevesDao) {
        try {
            // A permission counts as granted when it has any non-null value.
            return (jeevesDao.getClientPermission(perm) != null);
        } catch (CountersException e) {
            // при ошибке права считаются отсутствующими
        }
        return false;
    }
    
    private int getTokensCount(IJeevesDao dao) throws CountersException {
        // Only tokens matching the filter value 2 are counted.
        return dao.listVascoTokenInfo(2).size();
    }
    
    private int getMobileCount(IJeevesDao dao) throws CountersException {
        List<SmsTokenInfo> list = dao.listSmsTokenInfo(2);
        return list.size();
    }

    private boolean isAllowedLogin(LoginInfo loginInfo) {
        // Only password logins (type 0) can be refused, and they are allowed only when isAllowed
        // is exactly "1"; every other type counts as allowed.
        if (loginInfo.credentialType == 0) {
            return ("1".equals(loginInfo.isAllowed));
        }
        return true;
    }

    private void addStatusInfo(LoginInfo loginInfo, LoginData loginData) {
        int credentialType = loginInfo.credentialType;
        boolean statusPassword = credentialType == 0;
        boolean statusAuthEmail = credentialType == 2;

        if (statusPassword || statusAuthEmail) {
            loginData.setOwnerFio(loginInfo.zCredentialOwnerName);
            if (statusPassword) {
                // A credentialId of 0 is shown as an empty string rather than "0".
                loginData.setCredentialId(loginInfo.credentialId == 0 ? "" : Long.toString(loginInfo.credentialId));
            }
            if (statusAuthEmail) {
                loginData.setLoginAuthEmail(loginInfo.zLogin);
            }
        }
        // An empty region is treated the same as a missing one and is not set.
        if (loginInfo.region != null && loginInfo.region.length() > 0) {
            loginData.setRegion(loginInfo.region);
        }
    }
}
