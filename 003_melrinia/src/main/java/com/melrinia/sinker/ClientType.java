package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;

class ClientType {
	/**
	 * возможные значения: 0,1 или 5
	 */
	private String type ;
	/**
	 * Ключ времени синхронизации для данного типа клиента
	 */
	private String timeKey;
	/**
	 * Имя синхронайзера для данного типа клиента
	 */
	private String synchronizerName;
	/**
	 * Имя Harver'а для данного типа клиента
	 */
	private String harverName;

	private DatabaseConnection database;
	
	private boolean running = false;

	public ClientType(String type) {
		this.type = type;
		// Each type fixes its own time key, synchronizer name and harver name; any value other
		// than "0", "1" or "5" is rejected.
		if ("0".equals(type)) {
			timeKey = "UGET_TIME";
			synchronizerName = "SYNCHRONIZER";
			harverName = "Harver";
		} else if ("1".equals(type)) {
			timeKey = "PGET_TIME";
			synchronizerName = "PSYNCHRONIZER";
			harverName = "pHarver";
		} else if ("5".equals(type)) {
			timeKey = "MGET_TIME";
			synchronizerName = "MSYNCHRONIZER";
			harverName = "figaro";
		}
		else{
			// There is no space before the type, so an input of "7" gives "unknown client type7".
			throw new IllegalArgumentException("unknown client type" + type);
		}
	}

	public String getType() {
		return type;
	}
	/**
	 * @return Returns the synchronizerName.
	 */
	public String getSynchronizerName() {
		return synchronizerName;
	}

	/**
	 * @return Returns the timeKey.
	 */
	public String getTimeKey() {
		return timeKey;
	}

	/**
	 * @return Returns the database.
	 */
	public DatabaseConnection getDatabase() {
		return database;
	}
	/**
	 * @param database The database to set.
	 */
	public void setDatabase(DatabaseConnection database) {
		this.database = database;
	}

	/**
	 * @return Returns the harverName.
	 */
	public String getHarverName() {
		return harverName;
	}
	
	/**
	 * Проверка на отсутствие БД
	 * @return
	 */
	public boolean isDatabaseMissing(){
		return database==null;
	}
	
	/**
	 * Синхронизатор, соотв. данному типу клиента, запущен
	 * @param running
	 */
	public void setRunning(boolean running){
		this.running=running;
	}
	/**
	 * Синхронизатор, соотв. данному типу клиента, запущен
	 */
	public boolean isRunning(){
		return this.running;
	}

}
