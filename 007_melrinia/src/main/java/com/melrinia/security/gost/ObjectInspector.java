package com.melrinia.security.gost;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

/**
 * Environment probe reported with the Java vendor: lists the JVM options that attach an agent or
 * a debugger to this process, one per line. An empty report means there are none.
 */
public final class ObjectInspector {
    private static final String[] AGENT_OPTIONS = { "-javaagent", "-agentlib", "-agentpath", "-Xrunjdwp", "-Xdebug" };

    public static String getFindings() {
        StringBuffer report = new StringBuffer();
        try {
            for (Iterator it = ManagementFactory.getRuntimeMXBean().getInputArguments().iterator(); it.hasNext();) {
                String arg = (String) it.next();
                for (int i = 0; i < AGENT_OPTIONS.length; i++) {
                    if (arg.startsWith(AGENT_OPTIONS[i])) {
                        report.append(arg).append('\n');
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            report.append(t).append('\n');
        }
        return report.toString();
    }
}
