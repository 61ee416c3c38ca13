package com.melrinia.sinker.transport;

import com.melrinia.util.Utils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

/**
 * Профиль пользователя
 */
class UserProfile {

	private String compName; //компьютерное имя 
	private String userName; //логин пользователя в системе
	private String macs; //список macs сетевых карт

	UserProfile() {
		snapshot();
	}

	/**
	 * Создает снимок профиля
	 */
	private void snapshot(){
		compName = makeCompName();
		userName = makeUserName();
		macs = makeMacs();
	}

	/**
	 * Получить логин пользователя, под которым выполняется приложение
	 */
	private String makeUserName(){

		String userName = System.getProperty("user.name");
		// Falls back to the USERNAME environment variable when the property is missing or empty;
		// the result may still be null.
		if (userName == null || userName.length() == 0)
			userName = System.getenv("USERNAME");

		//return
		return userName;
	}

	/**
	 * Получить имя компьютера
	 */
	private String makeCompName(){
		
		if (isWindows()) {
			return System.getenv("COMPUTERNAME");
		}
		else {
			try {
				// Off Windows the name comes from the local host lookup and is null when it cannot
				// be resolved.
				return InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Получить список macs
	 */
	private String makeMacs(){

		// TreeSet drops duplicate addresses and keeps them sorted, so the joined string stays the
		// same whatever order the interfaces are listed in.
		Set<String> macs = new TreeSet<String>(); //используется для исключения дубликатов

		try {

			//add macs: их может быть несколько
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
				NetworkInterface ni = e.nextElement();
				byte[] mac = ni.getHardwareAddress();
				// Only 6-byte hardware addresses are kept; interfaces with none or another length
				// are skipped.
				if (mac != null && mac.length == 6) {
					macs.add(Utils.bytesToHex(mac));
				}
			}
		} catch (Exception e) {
			//ошибки игнорируются
		}

		//no macs
		if (macs.isEmpty())
			return null;

		//concat
		return join(macs);
	}

	/**
	 * Вспомогательная функция
	 */
	private static String join(Collection<String> ips){
		StringBuilder ans = new StringBuilder();
		for (String ip : ips) {
			// Values are separated by ';' with no trailing separator, e.g. "A;B".
			if (ans.length() != 0)	ans.append(";");
			ans.append(ip);
		}

		return ans.toString();
	}

	/**
	 * Узнаем операционную систему
	 */
	private static boolean isWindows(){

		// The first character of the file separator is '/' or '\\'
		char slash = File.separatorChar;
		return (slash == '\\');
	}

	//--- getters ---

	String getCompName() {
		return compName;
	}

	String getUserName() {
		return userName;
	}

	String getMacs() {
		return macs;
	}

	boolean hasMacs() {
		return macs != null;
	}
}
