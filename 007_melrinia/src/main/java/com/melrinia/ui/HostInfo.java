/*
 * Captures the host name, user name and network hardware addresses once, in the constructor. The
 * getters then return those stored values without reading the system again, and each value may be
 * null when its source is unavailable.
 */
package com.melrinia.ui;

import com.melrinia.util.CodecUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class HostInfo {

    private String hostName;
    private String userName;
    private String macAddress;

    public HostInfo() {
        init();
    }

    private void init() {
        this.hostName = readHostName();
        this.userName = readUserName();
        this.macAddress = readMacAddress();
    }

    private String readUserName() {
        String result;
        result = System.getProperty("user.name");
        // Falls back to the USERNAME environment variable when the user.name property is null or
        // empty, and the result can still be null.
        if (result == null || result.length() == 0) {
            result = System.getenv("USERNAME");
        }
        return result;
    }

    private String readHostName() {
        String result;
        // A backslash file separator is taken to mean Windows, where the COMPUTERNAME variable is
        // used and may be null. Elsewhere, a lookup failure prints its stack trace and yields
        // null.
        if (isWindows()) {
            result = System.getenv("COMPUTERNAME");
        } else {
            try {
                result = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    private String readMacAddress() {
        // The TreeSet sorts the converted addresses and drops duplicates, and only 6-byte hardware
        // addresses are kept. Any exception stops the scan silently and keeps what was already
        // collected.
        Set addresses = new TreeSet();
        try {
            for (Enumeration nifc = NetworkInterface.getNetworkInterfaces(); nifc.hasMoreElements();) {
                NetworkInterface nif = (NetworkInterface) nifc.nextElement();
                byte[] nifMac = nif.getHardwareAddress();
                if (nifMac != null && nifMac.length == 6) {
                    addresses.add(CodecUtils.bytesToHex(nifMac));
                }
            }
        } catch (Exception e) {
            //nop
        }
        return addresses.isEmpty()? null: joinValues(addresses);
    }

    private static String joinValues(Collection values) {
        StringBuilder buff = new StringBuilder();
        for (Iterator valueIterator = values.iterator(); valueIterator.hasNext();) {
            String value = (String) valueIterator.next();
            // Separates values with semicolons, so two addresses A and B give "A;B".
            if (buff.length() != 0) {
                buff.append(";");
            }
            buff.append(value);
        }
        return buff.toString();
    }

    private static boolean isWindows() {
        return File.separatorChar == '\\';
    }


    public String getHostName2() {
        return hostName;
    }

    public String getUserName() {
        return userName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean hasMacAddress() {
        return macAddress != null;
    }
}
