/*
 * Holds one signing or confirmation event on a document and renders it in three text layouts.
 * toTagString and toRecordString write tab-separated numbered pairs 0 to 6; the tag form leaves
 * key id, sign group and key owner empty. toPayloadString writes newline-separated short keys for
 * the action, group, owner, time, key id and subject type. Times are printed with the "dd.MM.yyyy
 * HH:mm" pattern behind an "@" sign, and an unset time leaves the value empty.
 */
package com.melrinia.sinker;

import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SignActionRecord
{

	//дата/время события
	private Date actionTime;
	private int signGroup;
	private String keyOwner;
	private DocumentStatus stateCode;
	private DocumentOperationType actionCode;
	private String motive;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private int subjectType;

	private String keyId;

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public void setActionTime(Date actionTime)
	{
		this.actionTime = actionTime;
	}

	public void setSignGroup(int signGroup)
	{
		this.signGroup = signGroup;
	}

	public void setKeyOwner(String keyOwner)
	{
		this.keyOwner = keyOwner;
	}

	public void setStateCode(DocumentStatus state)
	{
		this.stateCode = state;
	}

	public void setActionCode(DocumentOperationType actionCode)
	{
		this.actionCode = actionCode;
	}

	public void setMotive(String motive)
	{
		this.motive = motive;
	}

	public int getSubjectType() {
		return subjectType;
	}

	public void setSubjectType(int subjectType) {
		this.subjectType = subjectType;
	}

	/**
	 * Ends every pair with a tab, including the last. An unset motive or action leaves an empty
	 * value, while an unset stateCode prints as "null".
	 */
	public String toTagString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("0=").append('\t');
		sb.append("1=");
		if (actionTime != null)
		{
			sb.append("@").append(dateFormat.format(actionTime));
		}
		sb.append('\t');
		sb.append("2=").append('\t');
		sb.append("3=").append('\t');
		sb.append("4=").append(stateCode).append('\t');
		sb.append("5=");
		if (motive != null)
		{
			sb.append(motive);
		}
		sb.append('\t');
		sb.append("6=");
		if(actionCode != null){
			sb.append(actionCode);
		}
		sb.append('\t');
		return sb.toString();
	}

	/**
	 * Unlike toTagString, there is no trailing tab. An unset key id, owner or motive yields an
	 * empty value, while an unset state or action code prints "null".
	 */
	public String toRecordString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("0=");
		if(keyId != null){
			sb.append(keyId);
		}
		sb.append('\t');
		sb.append("1=");
		if (actionTime != null)
		{
			sb.append("@").append(dateFormat.format(actionTime));
		}
		sb.append('\t');
		sb.append("2=").append(signGroup).append('\t');
		sb.append("3=");
		if(keyOwner != null){
			sb.append(keyOwner);
		}
		sb.append('\t');
		sb.append("4=").append(stateCode).append('\t');
		sb.append("5=");
		if (motive != null)
		{
			sb.append(motive);
		}
		sb.append('\t');
		sb.append("6=").append(actionCode);
		return sb.toString();
	}

	/**
	 * Maps the action code to a lowercase token, and any other code gives "none";
	 * EXECUTE_AND_SIGN, for example, gives "tp=execute_and_sign". Owner and key id print "null"
	 * when unset, and a present time is followed by a tab before its newline.
	 */
	public String toPayloadString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("tp=");
		switch (actionCode)
		{
		case SIGN:
			sb.append("sign");
			break;
		case EXECUTE_AND_SIGN:
			sb.append("execute_and_sign");
			break;
		case EXPORT_AND_SIGN:
			sb.append("export_and_sign");
			break;
		case OTP_CONFIRM:
			sb.append("otp");
			break;
		case MTP_CONFIRM:
			sb.append("mtp");
			break;
			
		case TAN_CONFIRM:
			sb.append("tan");
			break;
		case MAC_CONFIRM:
			sb.append("mac");
			break;
		default:
			sb.append("none");
		}
		sb.append('\n');
		sb.append("g=").append(signGroup).append("\n");
		sb.append("o=").append(keyOwner).append("\n");
		sb.append("t=");
		if (actionTime != null)
		{
			sb.append("@").append(dateFormat.format(actionTime)).append('\t');
		}
		sb.append("\n");
		sb.append("i=").append(keyId).append("\n").append("pr=").append(subjectType);
		return sb.toString();
	}

	/**
	 * Pairs are separated by ";", but motive and subjectType are written back to back without one.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("keyId=").append(keyId).append(";");
		sb.append("actionTime=").append(actionTime).append(";");
		sb.append("signGroup=").append(signGroup).append(";");
		sb.append("keyOwner=").append(keyOwner).append(";");
		sb.append("stateCode=").append(stateCode).append(";");
		sb.append("actionCode=").append(actionCode).append(";");
		sb.append("motive=").append(motive);
		sb.append("subjectType=").append(subjectType);
		sb.append("]");
		return sb.toString();
	}

}
