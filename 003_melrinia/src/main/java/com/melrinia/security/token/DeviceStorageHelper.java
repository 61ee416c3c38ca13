/*
 * Finds the DeviceHelper implementations available to the program and keeps one shared, static
 * view of the smart-card terminals that hold a card. One of the initDeviceHelpers overloads must
 * run first. It loads helpers from a given list, from a semicolon-separated class name string or
 * by scanning the class path, skips classes already loaded and sorts them by getOrder.
 * listConnectedDevices then calls actualizeCardMap, which rebuilds cardMap whenever the set of
 * card-holding terminals changes, and asks each helper with an installed driver for its devices.
 */
package com.melrinia.security.token;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class DeviceStorageHelper {
	public static final boolean DEBUG = false;
	/**
	 * Helpers in ascending getOrder once sorted; listConnectedDevices queries them in this order.
	 */
	protected static ArrayList deviceHelpers = new ArrayList();
	/**
	 * Canonical names of helper classes already instantiated by parseClass, so a class found twice
	 * yields one helper.
	 */
	protected static ArrayList deviceHelperNames = new ArrayList();
	/**
	 * Accumulates every file found by fileList and is never cleared, so each later directory scan
	 * walks the files of earlier ones as well.
	 */
	private static final List allFiles = new ArrayList();
	/**
	 * Terminal name to CardEntry; actualizeCardMap replaces the whole map rather than editing it.
	 */
	private static HashMap cardMap = new HashMap();
	/**
	 * Number of card-holding terminals seen by the last actualizeCardMap; a different count on the
	 * next call marks the map stale.
	 */
	private static int terminalCount = 0;
	private static boolean isTerminalCountChanged = true;
	/**
	 * True from the moment cardMap is rebuilt with fresh connections until listConnectedDevices
	 * has run once.
	 */
	private static boolean isDevicesConnected = false;
	private static boolean isJSCIOSupport = true;
	private static boolean isInited = false;
	static {
		// Probes the default PC/SC terminal factory once at class load; smartcardio is switched
		// off only when the failure message says no PC/SC library exists.
		try {
			debugPrint("check isJSCIOSupport");
			TerminalFactory factory = TerminalFactory.getDefault();
			CardTerminals ts = factory.terminals();
			List terminals = ts.list();
			debugPrint("isJSCIOSupport = true");
		} catch(Throwable e) {
			if (e.getMessage().equalsIgnoreCase("No PC/SC library found on this system")) {
				isJSCIOSupport = false;
				debugPrint("isJSCIOSupport = false");
			}
			debugPrint("isJSCIOSupport = true, exception message");
			debugPrint(e.getMessage());
		}		
	}

	/**
	 * card is null when connect failed during the rebuild; usingCount starts at 0 and rises only
	 * through increaseCardUsing.
	 */
	static class CardEntry {
		final Card card;
		int usingCount = 0;
		CardEntry(Card card) {
			this.card = card;
		}
	}

	/**
	 * terminalName must be a key of cardMap, otherwise the cast value is null and a
	 * NullPointerException follows; containsTerminal checks this.
	 */
	public static Card getCard(String terminalName) {
		return ((CardEntry)cardMap.get(terminalName)).card;
	}
	public static int increaseCardUsing(String terminalName) {
		return ++((CardEntry)cardMap.get(terminalName)).usingCount;
	}
	/**
	 * Count 0 means terminals whose card no caller has yet claimed with increaseCardUsing.
	 */
	public static Set getTerminalNames() {
		return getTerminalNames(0);
	}
	/**
	 * A negative limit returns the live key set of the current map; otherwise a new set of names
	 * whose use count is at most the limit, e.g. limit 1 keeps counts 0 and 1.
	 */
	public static Set getTerminalNames(int maxUsingCount) {
		if (maxUsingCount < 0) {
			return cardMap.keySet();
		} else {
			Set res = new LinkedHashSet();
			for (Iterator it = cardMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry me = (Map.Entry)it.next();
				if (((CardEntry)me.getValue()).usingCount <= maxUsingCount) {
					res.add(me.getKey());
				}
			}
			return res;
		}
	}
	public static boolean containsTerminal(String terminalName) {
		return cardMap.containsKey(terminalName);
	}
	/**
	 * Without smartcardio there is no way to detect changes, so a refresh is always reported as
	 * needed.
	 */
	public static boolean isNeedRefresh() {
		if (!isJSCIOSupport) {
			return true;
		} else {
		return isTerminalCountChanged;
		}
	}
	public static void needRefresh() {
		// Zeroing the count makes the next actualizeCardMap see a change whenever at least one
		// terminal holds a card.
		isTerminalCountChanged = true;
		terminalCount = 0;
	}
	public static boolean isTerminalFactoryAvaliable() {
		return isJSCIOSupport;
	}

	public static void initDeviceHelpers(ArrayList helpersArray) {
		isInited = true;
		//Загрузка классов DeviceHelper из массива
		// Устройства используем в порядке, заданном атрибутом order
		if (helpersArray == null) {
			initDeviceHelpers();
		} else {
			// The given list replaces any earlier helpers; null or an empty list falls back to the
			// class-path scan.
			deviceHelpers = new ArrayList(helpersArray);
			if (helpersArray.size() == 0) {
				initDeviceHelpers();
			} else {
				sortDeviceHelpers();
			}
		}
	}
	public static void initDeviceHelpers(String classNames) {
		isInited = true;
		//Загрузка классов DeviceHelper из массива
		// Устройства используем в порядке, заданном атрибутом order
		debugPrint("initDeviceHelpers() using DeviceHelpers array");
		if (classNames == null) {
			initDeviceHelpers();
		} else {
			// E.g. "a.BDeviceHelper; c.DDeviceHelper" gives two names, each trimmed and appended
			// to the helpers already loaded; if none loads, the class path is scanned instead.
			String[] helperClassNames = classNames.split(";");
			for (int i = 0; i < helperClassNames.length; i++) {
				parseClass(helperClassNames[i].trim(), "(A)");
			}
			if (deviceHelpers.size() == 0) {
				initDeviceHelpers();
			} else {
				sortDeviceHelpers();
			}
		}
	}
	public static void initDeviceHelpers() {
		isInited = true;
		//Загрузка классов DeviceHelper по всем доступным ресурсам
		// Устройства используем в порядке, заданном атрибутом order
		debugPrint("initDeviceHelpers() using java.class.path");
		// Each class-path entry ending in .jar or naming a plain file is read as a jar; a
		// directory is walked recursively and every file whose path ends in letters followed by
		// DeviceHelper.class is loaded.
		String prop = System.getProperty("java.class.path");
		String[] classPaths = prop.split(System.getProperty("path.separator"));
		for (int i = 0; i < classPaths.length; i++) {
			boolean isJar = false;
			if (classPaths[i].endsWith(".jar")) {
				isJar = true; // .jar
			} else {
				try {
					File f = new File(classPaths[i]);
					if (f.isFile()) {
						isJar = true; //"file"
					} else if (f.isDirectory()) {
					  //"dir"
					  fileList(f);
					  for (int j = 0; j < allFiles.size(); j++) {
							f = (File)allFiles.get(j);
							if (f.getAbsolutePath().matches(".*[a-zA-Z]+DeviceHelper.class")) {
								String name = f.getAbsolutePath();

								// Turns a path into a class name by swapping separators for dots,
								// e.g. "/x/com/melrinia/security/a/BDeviceHelper.class" gives
								// "com.melrinia.security.a.BDeviceHelper".
								name = name.replace('\\', '.');
								name = name.substring(0,name.length()-".class".length()).replace('/','.');
								int pos = name.indexOf("com.melrinia.security");

								// If the path holds no "com.melrinia.security" the index is -1 and
								// substring throws; the catch below just prints it.
								name = name.substring(pos);

								parseClass(name, "(C)");
							  }
                        }
					}
				} catch (Throwable e) {
					// A failure in one directory is printed and the scan goes on with the next
					// entry.
					e.printStackTrace();
				}
			}
			if (isJar) {
				parseJar(new File(classPaths[i]));
			}
		}
		// Sorting runs once after all entries, so helpers from jars and directories are merged
		// into one order.
		sortDeviceHelpers();
	}
	public static ArrayList getDeviceHelpers() {
		// A new list over the same helper objects, so callers can't reorder or grow the internal
		// one.
		return new ArrayList(deviceHelpers);
	}

	public static boolean isDriverInstalled() {
		boolean res = false;
		if (!isInited) {
			throw new IllegalStateException("deviceHelpers must be init before using isDriverInstalled");
		}
		if (deviceHelpers == null) {
			return false;
		} else {
			for (Iterator it = deviceHelpers.iterator(); it.hasNext();) {
				DeviceHelper dh = (DeviceHelper)it.next();
				// The || stops calling isDriverInstalled once one helper has reported true.
				res = res || dh.isDriverInstalled();
			}
			return res;
		}
	}

	public synchronized static Device[] listConnectedDevices() {
		debugPrint("listConnectedDevices()");
		if (!isInited) {
			throw new IllegalStateException("deviceHelpers must be init before using listConnectedDevices");
		}
//		 Сначала определяем, не изменился ли список подключенных устройств
		actualizeCardMap();
		ArrayList al = new ArrayList();
		for (Iterator it = deviceHelpers.iterator(); it.hasNext();) {
			DeviceHelper dh = (DeviceHelper)it.next();
			if (dh.isDriverInstalled()) {
				// Helpers with order 30 or more run only after unclaimed cards from a fresh map
				// rebuild are disconnected with reset; the flag is cleared so this happens at most
				// once per call.
				if (isJSCIOSupport && isDevicesConnected && (dh.getOrder() >= 30)) {
//устройство с order >= 30: перед опросом отключаем карты в свободных терминалах
					Set names = getTerminalNames(0);
					for (Iterator dit = names.iterator(); dit.hasNext();) {
						String termName = (String)dit.next();
 						Card card = ((CardEntry)cardMap.get(termName)).card;
						try {
							if (card != null)
								card.disconnect(true);
						} catch (CardException ce) {
						}
					}
					isDevicesConnected = false;
				}
				try {
					Device[] devices = dh.listConnectedDevices();
					// A helper that throws is skipped and the devices of the others are still
					// returned.
					al.addAll(Arrays.asList(devices));
				} catch (Exception e) {
					debugPrint(e); 
				}
			}
		}
		Device[] ret = (Device[])al.toArray(new Device[]{});
		isDevicesConnected = false;
		return ret;
	}
	public synchronized static Vector getConnectedDeviceVector() {
		debugPrint("getConnectedDeviceVector()");
		Device[] devArray = listConnectedDevices();
		Vector res = new Vector();
		for (int i = 0; i < devArray.length; i++) res.add(devArray[i]);
		return res;
	}

	public static void reset() {
		debugPrint("reset()");
		for (Iterator it = deviceHelpers.iterator(); it.hasNext();) {
			DeviceHelper dh = (DeviceHelper)it.next();
			if (dh.isDriverInstalled()) {
				dh.reset();
			}
		}
	}
	public static void cleanUp() {
		debugPrint("cleanUp()");
		for (Iterator it = deviceHelpers.iterator(); it.hasNext();) {
			DeviceHelper dh = (DeviceHelper)it.next();
			if (dh.isDriverInstalled()) {
				dh.cleanUp();
			}
		}
	}

	/**
	 * Keeps only terminals reporting a card; an unchanged count still triggers a rebuild if a
	 * terminal is missing from the map or its stored card turns out to be removed.
	 */
	static void actualizeCardMap() {
		debugPrint("actualizeCardMap()");
		List terminals = new Vector();
		if (isJSCIOSupport) {
			debugPrint("actualizeCardMap() check terminals for card present");
			try {
				TerminalFactory factory = TerminalFactory.getDefault();
				CardTerminals ts = factory.terminals();
				terminals.addAll(ts.list());
				for (Iterator it = terminals.iterator(); it.hasNext();) {
					CardTerminal ct = (CardTerminal)it.next();
					if (!isCardPresent(ct)) {
						it.remove();
					}
				}
			} catch (CardException ce) {
				debugPrint(ce);
			}
			int cardTerminalsSize = terminals.size();
			debugPrint("cardTerminalsSize = " + cardTerminalsSize);
			isTerminalCountChanged = (terminalCount != cardTerminalsSize);
			if(!isTerminalCountChanged) {
				for (Iterator it = terminals.iterator(); it.hasNext();) {
					CardTerminal ct = (CardTerminal)it.next();
					// A terminal with a card that is not a key in the map means the map is stale
					// and must be rebuilt.
					if (!cardMap.containsKey(ct.getName())) {
						isTerminalCountChanged = true;
						break;
					}
					Card card = ((CardEntry)cardMap.get(ct.getName())).card;
					// getCardState reads the state from Card.toString; for a card in state OK a
					// new connect is tried, and if the stored card then reads REMOVED the old
					// connection is dead and the map must be rebuilt.
					boolean isTerminalOk = (getCardState(card)).equals("OK");

					if (isTerminalOk) {
						try {
							ct.connect("*");
						} catch (CardException e) {
						}

						isTerminalOk = (getCardState(card)).equals("REMOVED");

						if (isTerminalOk) {
							isTerminalCountChanged = true;
						}
					}
				}
			}						
			if(isTerminalCountChanged) {

				// Обновить карту устройств cardMap
				HashMap newCardMap = new HashMap();
				for (Iterator it = terminals.iterator(); it.hasNext();) {
					CardTerminal ct = (CardTerminal)it.next();
					Card card = null;
					if (isCardPresent(ct)) {
						try {
							debugPrint("actualizeCardMap() terminal connect");
							card = ct.connect("*");
						} catch (CardException ce) {
							debugPrint("actualizeCardMap() exception");
							debugPrint(ce);
						}
						newCardMap.put(ct.getName(), new CardEntry(card));
					}
				}
				cardMap = newCardMap;
				isDevicesConnected = true;
			}
		}
		// Runs even without smartcardio, where the list is empty and the count becomes 0.
		terminalCount = terminals.size();

	}
	static void clearCardMap() {
		// terminalCount is left as it is; the next actualizeCardMap then finds a terminal absent
		// from the empty map and rebuilds it.
		cardMap.clear();
	}
	private static synchronized void sortDeviceHelpers() {
		if (deviceHelpers != null) {
			Collections.sort(deviceHelpers, new Comparator() {
				public int compare(Object o1, Object o2) {
					// Ascending order, e.g. orders 40, 10, 30 sort as 10, 30, 40.
					return ((DeviceHelper)o1).getOrder() - ((DeviceHelper)o2).getOrder();
				}
			});
		}
	}

	/**
	 * Loads the class by name and creates it with its no-argument constructor; title tags the
	 * printed line with where the class came from, (A) for a name list, (C) for a class directory
	 * and (J) for a jar; any error is printed and the class skipped.
	 */
	private static synchronized void parseClass(String cls, String title) {
		try {
			debugPrint("parseClass(): " + cls);
			Class nextHelper = Class.forName(cls);
			if (!deviceHelperNames.contains(nextHelper.getCanonicalName()) ) {
				DeviceHelper dh = (DeviceHelper) nextHelper.newInstance();
				deviceHelpers.add(dh);
				deviceHelperNames.add(nextHelper.getCanonicalName());
				System.out.println("Can use device" + title + ": " + dh.getName() + ", driver: " + (dh.isDriverInstalled() ? "present" : "absent"));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	private static void parseJar(File file) {
		try {
			debugPrint("parseJar: " + file.getCanonicalPath());
			JarInputStream jarFile = new JarInputStream(new FileInputStream(file));
			JarEntry jarEntry = null;
			while ((jarEntry = jarFile.getNextJarEntry()) != null) {
				String name = jarEntry.getName();
				
				// Accepts entries two directory levels below a token directory, e.g.
				// "com/melrinia/security/token/a/b/CDeviceHelper.class" becomes
				// "com.melrinia.security.token.a.b.CDeviceHelper".
				if (name.matches(".*/token/[^/]*/[^/]*/[^/]*\\DeviceHelper.class")) {
					name = name.replace('/','.').substring(0,name.length()-".class".length());
					parseClass(name, "(J)");
				}
			
			}            
			jarFile.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}   
	}
	/**
	 * When the terminal does not report a card, or throws, a trial connect decides: success counts
	 * as present, and the trial card is disconnected with reset straight away.
	 */
	private static synchronized boolean isCardPresent(CardTerminal ct) {
		debugPrint("isCardPresent()");
		String terminalName = ct.getName();
		debugPrint("isCardPresent() terminalName = " + terminalName);
		boolean ret = false;
		
		Card card = null;
		try {
			ret = ct.isCardPresent();
		} catch (Throwable t) {
		} 
		//если терминал не сообщает о карте, пробуем подключиться к ней
		if (!ret) {
			try {
				card = ct.connect("*");
				ret = true;
			} catch (Throwable ce) { 
				ret = false;
			} finally {
				try {
					if (card != null)
				  card.disconnect(true);
				} catch (Throwable cex) {
					debugPrint(cex);
				}
			}
		}
		debugPrint("ret = " + ret);
		return ret;
	}

	private static void fileList(File dir) {

		// Appends files only, never directories, to the shared allFiles list, descending into each
		// subdirectory.
		File[] files = dir.listFiles();

		for(int i =0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				fileList(files[i]);
			} else {
				allFiles.add(files[i]);
			}
		}
	}
	private static void debugPrint(String s) {
		// DEBUG is a false constant, so this never prints.
		if (DEBUG)
			System.out.println("DeviceStorageHelper#" + s);
	}
	
	private static void debugPrint(Throwable e) {
		if (DEBUG) {
			System.out.println("DeviceStorageHelper#" + e.toString());
			e.printStackTrace();
		}		
	}	
	/**
	 * Returns the text after the last "state " in the card's string form, e.g. a string ending ",
	 * state OK" gives "OK"; a null card or a missing marker gives "UNKNOWN".
	 */
	private static String getCardState(Card card) {
		if (card == null)
			return "UNKNOWN";
		String terminalStatus = card.toString();
		int pos = terminalStatus.lastIndexOf("state ");
		if (pos == -1 )
			return "UNKNOWN";
		else
			return terminalStatus.substring(pos + "state ".length());
	}

}
