/*
 * Holds one sent message: its address, type, subject, body, parts and status times.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class SentMessageInfo extends JeevesOrm
{
    public long messageId;
    public String addressType;
    public String address;
    public String messageType;
    public String subject;
    public String body;
    public String status;
    public Date statusTime;
    public String parts;
    public Date externalStatusTime;
}
