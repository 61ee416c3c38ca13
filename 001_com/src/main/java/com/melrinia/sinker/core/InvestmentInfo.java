/*
 * ORM record holding a single XML string.
 */
package com.melrinia.sinker.core;

public class InvestmentInfo extends JeevesOrm {
    public String xml;

    public InvestmentInfo() {
    }
}
