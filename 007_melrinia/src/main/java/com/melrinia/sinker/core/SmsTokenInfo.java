/*
 * A plain data holder for an SMS token: phone number, status and status date, statement number and
 * adminFio; toString shows only id and phoneNumber.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class SmsTokenInfo
{
    public long   id;
    public String phoneNumber;
    public int    status;
    public Date   dateStatus;
    public String statementNum;
    public String adminFio;

    public SmsTokenInfo()
    {}

    @Override
        public String toString()
    {
        return "id=" + id + ";" + "phoneNumber=" + phoneNumber;
    }
}
