/*
 * Bundles the collaborators an action run shares (application store, update store and trace log)
 * behind setters that return this, so they can be chained.
 */
package com.melrinia.sinker.update.action;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.update.UpdateStore;
import com.melrinia.util.log.TraceLog;

public class ActionFlow {
	/**
	 * Each field stays null until its setter is called, and the actions dereference them without a
	 * check.
	 */
	private AppStore appStore;
	private UpdateStore updateStore;
	private TraceLog log;

	public AppStore getAppStore() {
		return appStore;
	}

	public ActionFlow setAppStore(AppStore appStore) {
		this.appStore = appStore;
		return this;
	}

	public UpdateStore getUpdateStore() {
		return updateStore;
	}

	public ActionFlow setUpdateStore(UpdateStore updateStore) {
		this.updateStore = updateStore;
		return this;
	}

	public TraceLog getLog() {
		return log;
	}

	public ActionFlow setLog(TraceLog log) {
		this.log = log;
		return this;
	}
}
