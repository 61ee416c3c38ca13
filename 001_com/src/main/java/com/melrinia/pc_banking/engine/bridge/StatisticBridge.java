/*
 * Forwards two statistics events to StatisticUtils: the end of the app launch timer, and print
 * statistics given as JSON text.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.sinker.util.StatisticUtils;

@Bridge
public class StatisticBridge {
    @BridgeMethod(platformThread = true)
    public void endTimerLaunchingApp() {
        StatisticUtils.endTimerLaunchingApp();
    }

    @BridgeMethod(platformThread = true)
    public void addPrintStatisticInfo(String jsonData) {
        StatisticUtils.addPrintStatisticInfo(jsonData);
    }
}
