/*
 * Wrapper around one content string; equality, hash and text form all follow that string, and a
 * null content hashes to 0.
 */
package com.melrinia.sinker.core;

public class ClientInfo {
	public String content;
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClientInfo))
			return false;
		return ((ClientInfo)obj).content.equals(this.content);
	}
	
	@Override
	public int hashCode() {
		return this.content == null ? 0 : this.content.hashCode();
	}
	
	@Override
	public String toString() {
		return this.content;
	}
}
