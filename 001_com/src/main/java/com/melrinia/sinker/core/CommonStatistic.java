/*
 * Accumulates application-wide statistics: launch and database-mount timer strings, update result
 * tables and a client count. toString serializes them into semicolon-separated key=value pairs
 * named by StatisticKeyFields. Each array starts empty, and each add call replaces it with a copy
 * one element longer.
 */
package com.melrinia.sinker.core;

import java.util.Arrays;

public class CommonStatistic extends JeevesOrm {

    public String[] launchingTimer;
    public String[] mountDbTimer;
    public Table[] updateInfo;
    public int clientsCount;

    public CommonStatistic() {
        launchingTimer = new String[0];
        mountDbTimer = new String[0];
        updateInfo = new Table[0];
    }

    public void addLaunchingTimer(String launchingTimerEntry) {
        launchingTimer = addValueToArray(launchingTimer, launchingTimerEntry);
    }

    public void addMountDbTimer(String mountDbTimerEntry) {
        mountDbTimer = addValueToArray(mountDbTimer, mountDbTimerEntry);
    }

    public void addUpdateInfo(Table updateInfoEntry) {
        updateInfo = addValueToArray(updateInfo, updateInfoEntry);
    }

    public void setClientsCount(int clientsCount) {
        this.clientsCount = clientsCount;
    }

    public String[] getLaunchingTimer() {
        return launchingTimer;
    }

    /**
     * Requires at least one earlier addUpdateInfo call; with none, index -1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Table getLastUpdateInfo() {
        return updateInfo[updateInfo.length - 1];
    }

    /**
     * Copies oldArr into an array one slot longer and puts newValue in the last slot, so every add
     * costs a full copy; the original array is left unchanged.
     */
    private <ArrayType> ArrayType[] addValueToArray(ArrayType[] oldArr, ArrayType newValue) {
        int N = oldArr.length;
        ArrayType[] newArr = Arrays.copyOf(oldArr, N + 1);
        newArr[N] = newValue;
        return newArr;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(StatisticKeyFields.CLS).append("=").append(clientsCount);
        sb.append(";").append(StatisticKeyFields.LNC).append("=").append(String.join(",", launchingTimer));
        sb.append(";").append(StatisticKeyFields.MDB).append("=").append(String.join(",", mountDbTimer));
        sb.append(";").append(StatisticKeyFields.UPD).append("=");

        // Each update is written as RESULT|DISCONNECTS|SIZE|TIME plus a comma. The last comma is
        // removed only when at least one update exists, so the value after UPD= stays empty
        // otherwise.
        for (Table update : updateInfo) {
            sb.append(update.get("RESULT")).append("|");
            sb.append(update.get("DISCONNECTS")).append("|");
            sb.append(update.get("SIZE")).append("|");
            sb.append(update.get("TIME")).append(",");
        }
        if (updateInfo.length > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }
}
