package com.melrinia.sinker.export.content;

import java.util.Date;

/**
 * Сущность записи в "Истории"
 */
public class HistoryRecord {
	/*
	 * Хранит код операции
	 */
	private int actionCode;

	/*
	 * Хранит время осуществления операции
	 */
	private Date actionTime;

	/*
	 * ID ключа
	 */
	private String keyId;

	/*
	 * Номер владельца ключа
	 */
	private String keyOwner;

	/*
	 * Причина осуществления операции
	 */
	private String motive;

	/*
	 * Номер группы подписи
	 */
	private int signGroup;

	/*
	 * Код статуса
	 */
	private int stateCode;

	/*
	 * Тип субъекта осуществления операции
	 */
	private int subjectType;

	/*
	 * Коментарий к положению субъекта, осуществившего операцию
	 */
	private String subjectPosition;

	/*
	 * Субъект, осуществивший операцию, вместе со временем операции
	 */
	private String actor;

	/**
	 * @return код действия(операции)
	 */
	public int getActionCode() {
		return actionCode;
	}

	/**
	 * Установить код действия операции
	 * 
	 * @param actionCode
	 *            - код действия операции
	 */
	public void setActionCode(int actionCode) {
		this.actionCode = actionCode;
	}

	/**
	 * @return время совершения операции
	 */
	public Date getActionTime() {
		// Null when field 1 was absent or did not match "dd.MM.yyyy HH:mm".
		return actionTime;
	}

	/**
	 * Установить время совершения операции
	 * 
	 * @param actionTime
	 *            - время совершения операции
	 */
	public void setActionTime(Date actionTime) {
		this.actionTime = actionTime;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyOwner() {
		return keyOwner;
	}


	public void setKeyOwner(String keyRC) {
		this.keyOwner = keyRC;
	}

	public String getMotive() {
		return motive;
	}

	public void setMotive(String motive) {
		this.motive = motive;
	}

	public int getSignGroup() {
		return signGroup;
	}

	public void setSignGroup(int signGroup) {
		this.signGroup = signGroup;
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int status) {
		this.stateCode = status;
	}

	public int getSubjectType() {
		return subjectType;
	}

	public void setSubjectType(int clientType) {
		this.subjectType = clientType;
	}

	public String getSubjectPosition() {
		return subjectPosition;
	}

	public void setSubjectPosition(String clientPosition) {
		this.subjectPosition = clientPosition;
	}

	/**
	 * Actor has no getter. It is written back only by appendTo as field 1, the field from which
	 * actionTime is parsed again.
	 */
	public void setActor(String actor) {
		this.actor = actor;
	}

	@Override
	public String toString() {
		// Only for display. The stored form is written by appendTo.
		final StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("keyId=").append(keyId).append(";");
		sb.append("actionTime=").append(actionTime).append(";");
		sb.append("signGroup=").append(signGroup).append(";");
		sb.append("keyOwner=").append(keyOwner).append(";");
		sb.append("stateCode=").append(stateCode).append(";");
		sb.append("motive=").append(motive);
		sb.append("actionCode=").append(actionCode).append(";");
		sb.append("subjectType=").append(subjectType).append(";");
		sb.append("subjectPosition=").append(subjectPosition);
        sb.append("]");
		return sb.toString();
	}

	/*
	 * Добавляет себя в StringBuilder в строковой форме
	 */
	void appendTo(StringBuilder result) {
		// Writes fields 0..8 as tab-separated "num=value", the form History's constructor parses.
		// A null string is written empty, which the parser skips, so it reads back as null.
		result.append("0=");
		if (keyId != null) {
			result.append(keyId);
		}
		result.append('\t');
		result.append("1=");
		if (actor != null) {
			result.append(actor);
		}
		result.append('\t');
		// Numeric fields are always written, so 0 round-trips as "2=0".
		result.append("2=")
				.append(signGroup).append('\t');
		result.append("3=");
		if (keyOwner != null) {
			result.append(keyOwner);
		}
		result.append('\t');
		result.append("4=")
				.append(stateCode).append('\t');
		result.append("5=");
		if (motive != null) {
			result.append(motive);
		}
		result.append('\t');
		result.append("6=").append(actionCode);
		result.append('\t');
		result.append("7=").append(subjectType);
		result.append('\t');
		result.append("8=");
		if (subjectPosition != null) {
			result.append(subjectPosition);
		}
	}
}
