/*
 * Read-only snapshot of operating-system details: type, version and service pack strings plus
 * admin and server flags; nothing in this class assigns the fields.
 */
package com.melrinia.signer.entities;

public class OsInfo {

    private String type;
    private String version;
    private boolean isAdmin;
    private boolean isServer;
    private String servicePack;

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isServer() {
        return isServer;
    }

    public String getServicePack() {
        return servicePack;
    }

    @Override
    public String toString() {
        // Only type is quoted; version and servicePack print bare, and null fields print as
        // "null".
        return "OsInfo {" +
                "type='" + type + '\'' +
                ", version=" + version +
                ", isAdmin=" + isAdmin +
                ", isServer=" + isServer +
                ", servicePack=" + servicePack +
                '}';
    }
}
