package com.melrinia.sinker.core;

/**
 * Client information held as a single content string.
 */
public class ClientInfo extends JeevesOrm{
	public String content;

	/**
	 * Throws if the other object's content is null; hashCode follows content to match.
	 */
	public boolean equals(Object obj){
		if(!(obj instanceof ClientInfo)) return false;
		ClientInfo info = (ClientInfo)obj;
		if(!info.content.equals(this.content)) return false;
		return true;
	}

	public int hashCode(){
		return content == null ? 0 : content.hashCode();
	}

	public String toString(){
		return content;
	}
}
