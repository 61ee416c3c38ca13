/*
 * Holds one SMS token record with phone, status, date and administrator fields.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class SmsTokenInfo extends JeevesOrm {
    public long id;
    public String phoneNumber;
    public int status;
    public Date dateStatus;
    public String statementNum;
    public String adminFio;

    /**
     * Prints only id and phone number, leaving out status and administrator fields.
     */
    public String toString() {
        return "id=" + id + ";phoneNumber=" + phoneNumber;
    }
}
