/*
 * A string map preset with LOGIN and with PASS, the password turned into bytes and then hex. It
 * also keeps the owner, the login and the given password array.
 */
package com.melrinia.ui;

import java.util.HashMap;

class LoginParams extends HashMap<String, String> {
    final String login;
    final char[] password;
    final TickerApplication owner;

    LoginParams(TickerApplication owner, String login, char[] password) {
     	super();
       	this.owner=owner;
       	this.login=login;
       	this.password=password;
       
        put("LOGIN", login);
        put("PASS", TextUtils.toHex(TextUtils.toBytes(password)));
    }
}
