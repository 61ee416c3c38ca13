/*
 * Holds a named profile whose content field keeps the form encoded by ProfileEncodingHelper.
 * setContent encodes and getContent decodes, so callers see plain text and the field does not.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.util.ProfileEncodingHelper;

public class Profile extends JeevesOrm {
    public String name;
    public String content;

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

    /**
     * Prints the decoded content after hideProxyPassword has processed it.
     */
    public String toString() {
        return "Profile{" +
                "name=" + name +
                ", content=" + ProfileEncodingHelper.hideProxyPassword(getContent()) +
                '}';
    }
}
