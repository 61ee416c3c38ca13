/*
 * Static factories build each ActionInfo and wrap it in a ServerResponse, so callers get the
 * response rather than the ActionInfo itself. Each factory fixes the action letter: "I" for an
 * insert, whose code is always "OK"; "U" for an update, whose code the caller supplies; or, in
 * makeRaw, whatever letter the caller passes. Fields a factory does not set stay null.
 * DocumentInfo is an optional nested record that can be attached later through its setter.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.transport.ServerResponse;

/**
 * Describes the result of a server action on one record, sent inside a ServerResponse.
 */
public class ActionInfo {

    /**
     * Holds a document's type, id and client id, which are fixed at construction because there are
     * no setters.
     */
    public static class DocumentInfo {

        private String cid;
        private String type;
        private String id;

        /**
         * The arguments are not in field order: the first one (dclsId) becomes the type, and the
         * last one becomes the client id.
         */
        public DocumentInfo(String dclsId, String id, String cid) {
            this.cid = cid;
            this.type = dclsId;
            this.id = id;
        }

        public String getDocumentClientId() {
            return this.cid;
        }

        public String getDocumentType() {
            return this.type;
        }

        public String getDocumentId() {
            return this.id;
        }

    }

    private String action;
    private String id;
    private String name;
    private String code;
    private String shortDesc;
    private String longDesc;
    private DocumentInfo documentInfo;

    /**
     * Instances come only from the static factories, which fix the action letter.
     */
    private ActionInfo() { }

    public String getAction() {
        return action;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    /**
     * The shorter insert overloads chain to the three-argument form, passing null for the name and
     * short description they omit.
     */
    public static ServerResponse makeInsert(String id) {
        return makeInsert(id, null);
    }

    public static ServerResponse makeInsert(String id, String name) {
        return makeInsert(id, name, null);
    }

    public static ServerResponse makeInsert(String id, String name, String shortDesc) {
        ActionInfo action = new ActionInfo();
        action.action = "I";
        action.id = id;
        action.code = "OK";
        action.name = name;
        action.shortDesc = shortDesc;
        // The ActionInfo is the middle argument of ServerResponse, with an empty string on each
        // side, as in every factory here.
        return new ServerResponse("", action, "");
    }

    public static ServerResponse makeUpdate(String id, String code, String shortDesc) {
        ActionInfo action = new ActionInfo();
        // Update is marked U, and the caller gives the result code.
        action.action = "U";
        action.id = id;
        action.code = code;
        action.shortDesc = shortDesc;
        return new ServerResponse("", action, "");
    }

    /**
     * Works like the three-argument update and also fills the long description, while the name
     * stays null.
     */
    public static ServerResponse makeUpdate(String id, String code, String shortDesc, String longDesc) {
        ActionInfo action = new ActionInfo();
        action.action = "U";
        action.id = id;
        action.code = code;
        action.shortDesc = shortDesc;
        action.longDesc = longDesc;
        return new ServerResponse("", action, "");
    }

    /**
     * Sets only the action and long description; the id, name and code stay null.
     */
    public static ServerResponse makeRaw(String action, String longDesc) {
        ActionInfo info = new ActionInfo();
        info.action = action;
        info.longDesc = longDesc;
        return new ServerResponse("", info, "");
    }

    /**
     * No factory sets this field, so it stays null until this setter is called.
     */
    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
    }

    public DocumentInfo getDocumentInfo() {
        return this.documentInfo;
    }

}
