/*
 * Mutable holder for one login record in the welcome info: time, source, channel, key owner and
 * credential, plus flags for whether the login was allowed and whether it succeeded. It does no
 * checks or conversion: each setter stores its value as given, and each getter returns it.
 */
package com.melrinia.sinker.services.impl.client.model;

/**
 * Instances are carried in the logins list of WelcomeInfoResponse.
 */
public class LoginData {

    // Дата и время входа в систему
    private String loginTime;

    // Адрес с которого входили
    private String address;

    // Канал доступа
    private String channel;

    // Владелец ключа
    private String ownerFio;

    // Идентификатор ключа ЭП
    private String credentialId;

    // Наименование параметров входа
    private String credentialName;

    // Корректность типа параметров входа
    private boolean validCredentialType;

    // Признак разрешения входа
    private boolean allowedLogin;

    // Регион входа
    private String region;

    // Признак успешного входа
    private boolean successfulLogin;

    // Email пользователя, вошедшего по паролю
    private String loginAuthEmail;

    /**
     * The time is kept as ready-made text, so its format is whatever the filling code chose;
     * nothing here parses it.
     */
    public String getLoginTime() {
        return loginTime;
    }

    public String getAddress() {
        return address;
    }

    public String getChannel() {
        return channel;
    }

    public String getOwnerFio() {
        return ownerFio;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public String getCredentialName() {
        return credentialName;
    }

    /**
     * All three flags are primitives, so a record that is never filled in reads as an invalid
     * credential type, not allowed and not successful.
     */
    public boolean isValidCredentialType() {
        return validCredentialType;
    }

    public boolean isAllowedLogin() {
        return allowedLogin;
    }

    public String getRegion() {
        return region;
    }

    public boolean isSuccessfulLogin() {
        return successfulLogin;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setOwnerFio(String ownerFio) {
        this.ownerFio = ownerFio;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public void setCredentialName(String credentialName) {
        this.credentialName = credentialName;
    }

    public void setValidCredentialType(boolean validCredentialType) {
        this.validCredentialType = validCredentialType;
    }

    public void setAllowedLogin(boolean allowedLogin) {
        this.allowedLogin = allowedLogin;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSuccessfulLogin(boolean successfulLogin) {
        this.successfulLogin = successfulLogin;
    }

    /**
     * The email pair sits after the other accessors but follows the same plain get and set
     * pattern; it stays null unless set.
     */
    public String getLoginAuthEmail() {
        return loginAuthEmail;
    }

    public void setLoginAuthEmail(String loginAuthEmail) {
        this.loginAuthEmail = loginAuthEmail;
    }


}
