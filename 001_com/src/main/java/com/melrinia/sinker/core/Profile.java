/*
 * ORM record for a named profile whose content field holds an encoded form: setContent encodes
 * through ProfileEncodingHelper and getContent decodes, so reading the public field directly gives
 * the encoded text.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.util.ProfileEncodingHelper;

public class Profile extends JeevesOrm {

    public String name;

    public String content; // хранится в закодированном виде

    public Profile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContent(String content) {
        this.content = ProfileEncodingHelper.encode(content);
    }

    public String getContent() {
        return ProfileEncodingHelper.decode(this.content);
    }

    public String toString() {
        // Decodes the content and passes it through hideProxyPassword before printing.
        return "Profile{" +
                "name=" + name +
                ", content=" + ProfileEncodingHelper.hideProxyPassword(getContent()) +
                '}';
    }
}
