package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;

import java.util.Properties;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class AutoCloseSettings {

	private AutoCloseSettings() {
	}

	/**
	 * Returns config entry value by profile name, entry and field names.
	 */
	public static Object getProfileValue(String ref, String entry,
			String fieldName) {
		ConfigSection profile = AppContext.getInstance().lookup(ref);
		if (profile != null) {
			ConfigEntry configEntry = profile.getEntry(entry);
			if (configEntry != null) {
				return configEntry.getValue(fieldName);
			}
		}
		return null;
	}

	/**
	 * Returns true if field AUTOCLOSE is set in section autoclosesync. Searches
	 * the profile first, then the common profile.
	 */
	public static boolean isAutoCloseEnabled() {
		// The "profile" section is read first; "common_profile" is consulted only when that lookup
		// yields null.
		Object value = getProfileValue("profile", "autoclosesync", "AUTOCLOSE");
		if (value == null) {
			value = getProfileValue("common_profile", "autoclosesync",
					"AUTOCLOSE");
		}
		if (value == null) {
			return false;
		} else {
			// Only the text "true", in any case, gives true; any other stored value gives false.
			return (new Boolean(String.valueOf(value))).booleanValue();
		}
	}

	/**
	 * Sets config entry value by profile name, entry and field names. If config
	 * entry doesn't exist then the entry is created according to the specified
	 * settings.
	 */
	public static boolean setProfileValue(String ref, String entry,
			String fieldName, String value) {
		ConfigSection profile = AppContext.getInstance().lookup(ref);
		if (profile != null) {
			ConfigEntry configEntry = profile.getEntry(entry);
			// A missing entry starts with empty "Cp1251" content, so the field set next is its
			// only field.
			if (configEntry == null) {
				configEntry = new ConfigEntry(entry, new DefaultContent(
						"Cp1251"));
			}
			DefaultContent content = (DefaultContent) configEntry.getFields();
			content.set(fieldName, value);
			// The entry is rebuilt from the updated content and added back, then the whole section
			// is sent for storage.
			configEntry = new ConfigEntry(entry, content);
			profile.addEntry(configEntry);
			saveProfile(ref);
			// Send errors inside saveProfile are only printed, so this still returns true.
			return true;
		} else {
			return false;
		}
	}

	public static void setAutoCloseEnabled(boolean value) {
		// "common_profile" is written only when the "profile" section is not found.
		if (!setProfileValue("profile", "autoclosesync", "AUTOCLOSE", String
				.valueOf(value))) {
			setProfileValue("common_profile", "autoclosesync", "AUTOCLOSE",
					String.valueOf(value));
		}
	}

	private static void saveProfile(String ref) {
		String operation = null;
		ConfigSection config = AppContext.getInstance().lookup(ref);
		// Only these two refs map to a store operation; any other ref leaves operation null and
		// nothing is sent.
		if (ref.equals("profile")) {
			operation = "STORE_OFFLINE_PROFILE";
		} else if (ref.equals("common_profile")) {
			operation = "STORE_PROFILE";
		}
		if (config != null && operation != null) {
			Properties props = new Properties();
			props.put("Format", "gzip");
			props.put("Content-Type", "xml");
			props.put("PID", "$PROFILE");
			ServiceRequest request = new ServiceRequest(null, operation,
					props, config.getData());
			try {
				TransportEngine.getInstance().send(request);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
