/*
 * NameKey built from a password, either as given or after passing it through TextUtil.unpack.
 */
package com.melrinia.support;

class SecureString extends NameKey {

    SecureString(String password) {
        super(password);
    }

    static SecureString fromEncoded(String encodedPassword) {
        return new SecureString(TextUtil.unpack(encodedPassword));
    }
}
