package com.melrinia.sinker.transport;

/**
 * Stand-in for the client's statistics to the bank's anti-fraud service (a server service that is
 * not rebuilt here): sendStatistic sends nothing.
 */
public final class AntiFraudStat {
	private static final AntiFraudStat instance = new AntiFraudStat();

	private AntiFraudStat() {
	}

	public static AntiFraudStat getInstance() {
		return instance;
	}

	public void sendStatistic() {
	}
}
