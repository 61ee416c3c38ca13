package com.melrinia.sinker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SignHistoryEntry
{
	/**
	 * Each instance has its own formatter, so entries never share one.
	 */
	private SimpleDateFormat dateFormat=new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private String keyId;  //точное значение, в установленном в истории формате		
	private Date actionTime;     //время действия , в установленном в истории формате		
	private int signGroup; 
	private String keyOwner; //владелец ключа
	private int stateCode; //статус документа
	private String extraInfo; //доп информация
	private int actionCode; //код действия
	
	public void setExtraInfo(String extraInfo)
	{
		this.extraInfo=extraInfo;
	}
	public void setKeyId(String keyId)
	{
		this.keyId=keyId;
	}
	public void setActionTime(Date date)
	{
		this.actionTime=date;
	}
	public void setSignGroup(int signGroup)
	{
		this.signGroup=signGroup;
	}
	public void setKeyOwner(String keyOwner)
	{
		this.keyOwner=keyOwner;
	}
	public void setStateCode(int stateCode)
	{
		this.stateCode=stateCode;
	}	
	public void setActionCode(int actionCode)
	{
		this.actionCode=actionCode;
	}
	
	/**Информация о подписи, записыаемая в историю подписей
	 * */
	public String  toHistoryLine()
	{
		// Only fields 1, 4, 5 and 6 get values here, and the line ends with a trailing tab.
		StringBuffer sb=new StringBuffer();
		sb.append("0=");
		sb.append('\t');
		sb.append("1=");
		if(this.actionTime!=null)
		{
			sb.append("@").append(dateFormat.format(actionTime));
		}
		sb.append('\t');
		sb.append("2=");
		sb.append('\t');
		sb.append("3=");
		sb.append('\t');
		sb.append("4=");
		sb.append(this.stateCode).append('\t');
		sb.append("5=");
		if(this.extraInfo!=null)
		{
			sb.append(this.extraInfo);			
		}
		sb.append('\t');
		sb.append("6=");
		sb.append(this.actionCode).append('\t');
		
		return sb.toString();
	}
	
	
	/**информация, записываемая в поле истории документа ("H")
	 * */
	public String  toDocFieldString()
	{
		// With keyId "K1", no time, group 2, no owner, state 9001 and action 7 this gives
		// "0=K1\t1=\t2=2\t3=\t4=9001\t5=\t6=7"; field 5 is always empty, and there is no trailing
		// tab.
		StringBuffer sb=new StringBuffer();
		sb.append("0=");
		if(this.keyId!=null)
		{
			sb.append(this.keyId.toString());
		}
		sb.append('\t');
		sb.append("1=");
		if(this.actionTime!=null)
		{
			sb.append("@").append(dateFormat.format(actionTime));
		}
		sb.append('\t');
		sb.append("2=").append(this.signGroup).append('\t');
		sb.append("3=");
		if(this.keyOwner!=null)
		{
			sb.append(this.keyOwner);
		}	
		sb.append('\t');
		sb.append("4=").append(this.stateCode).append('\t');
		
		sb.append("5=");	
		sb.append('\t');
		sb.append("6=").append(this.actionCode);
		
		return sb.toString();
	}
	public String toSignatureString() {
		// A null owner or key id is written as the text "null". When a time is set it is followed
		// by a tab before the newline, for example "g=1\no=A\nt=\ni=K" with no time.
		StringBuffer sb=new StringBuffer();
		sb.append("g=");
		sb.append(this.signGroup).append("\n");
		sb.append("o=");
		sb.append(this.keyOwner).append("\n");
		sb.append("t=");
		if(this.actionTime!=null)
		{
			sb.append("@").append(dateFormat.format(actionTime)).append('\t');
		}
		sb.append("\n");
		sb.append("i=");
		sb.append(this.keyId);
		return sb.toString();
	}
	
	@Override
	public String toString()
	{
		// Used in log lines; actionTime appears through Date.toString, not the dd.MM.yyyy
		// formatter.
		StringBuffer sb=new StringBuffer();
		sb.append("[");
		sb.append("keyId=").append(keyId).append(";");
		sb.append("actionTime=").append(actionTime).append(";");
		sb.append("signGroup=").append(signGroup).append(";");
		sb.append("keyOwner=").append(keyOwner).append(";");
		sb.append("stateCode=").append(stateCode).append(";");
		sb.append("actionCode=").append(actionCode);
		sb.append("]");
		return sb.toString();
	}
	public int getSignGroup()
	{
		return this.signGroup;
	}
}
