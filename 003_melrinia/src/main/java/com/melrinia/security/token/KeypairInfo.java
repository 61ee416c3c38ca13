/*
 * Holds the metadata of one key pair on a device: its key id, name, system id, external id and an
 * optional future key id. The params id is fixed at construction; the other values can be changed
 * later, by setters or all at once with updateKeypairInfo.
 */
package com.melrinia.security.token;

public class KeypairInfo {

	private int keyId;
	private String keyName;
	private int systemId;
	private final String paramsId;
	private long extKeypairId;
	/**
	 * Null until addFutureKeyId is called; the short constructor also leaves the name null and
	 * both ids at 0.
	 */
	private Integer futureKeyId;
	public KeypairInfo(int keyId, String paramsId) {
		this.keyId = keyId;
		this.paramsId = paramsId;
	}	
	public KeypairInfo(int keyId, String keyName, int systemId, String paramsId, long extKeypairId) {
		this.keyId = keyId;
		this.keyName = keyName;
		this.systemId = systemId;
		this.paramsId = paramsId;
		this.extKeypairId = extKeypairId;
	}
	public void setKeyId(int keyId) {
		this.keyId = keyId;
	}
	public void updateKeypairInfo(String keyName, int systemId, long extKeypairId) {
		this.keyName = keyName;
		this.systemId = systemId;
		this.extKeypairId = extKeypairId;
	}
	public void addFutureKeyId(int futureKeyId) {
		this.futureKeyId = new Integer(futureKeyId);
	}
	public int getKeyId() {
		return keyId;
	}
	public Integer getFutureKeyId() {
		return futureKeyId;
	}
	public String getName() {
		return keyName;
	}	
	public void rename(String newName) {
		keyName = newName;
	}
	public int getSystemId() {
		return systemId;
	}
	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}
	/**
	 * A system id of -1 counts as empty; the default of 0 from the short constructor does not.
	 */
	public boolean isEmptySystemId() {
		return this.systemId == -1;
	}
	
	public String getParamsId() {
		return paramsId;
	}
	public long getExtId() {
		return extKeypairId; 
	}
	public void setExtId(long extKeypairId) {
		this.extKeypairId = extKeypairId;
	}
}
