/*
 * Detects the running platform from the os.name and os.arch system properties, which are read once
 * at class load, and maps it to one of seven shared constants, each carrying a
 * platform-architecture tag. getOS tests Windows first, then Unix-like names, then Mac, so a name
 * matching several tests takes the earliest. Anything else, such as a SunOS name, yields UNKNOWN.
 */
package com.melrinia.sinker.util;

public class OSType {

	public static final OSType WINDOWS32 = new OSType("windows-x86_32");
	public static final OSType WINDOWS64 = new OSType("windows-x86_64");
	public static final OSType LINUX32 = new OSType("linux-x86_32");
	public static final OSType LINUX64 = new OSType("linux-x86_64");
	public static final OSType MAC32 = new OSType("mac-x86_32");
	public static final OSType MAC64 = new OSType("mac-x86_64");
	/**
	 * Empty tag for platforms that getOS does not recognize.
	 */
	public static final OSType UNKNOWN = new OSType("");

	private static final String osName = System.getProperty("os.name");
	private static final String osArch = System.getProperty("os.arch");

	private final String type;

	private OSType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public static OSType getOS() {
		if (OSType.isWindows()) {
			if (OSType.is64Bit()) {
				return WINDOWS64;
			}
			return WINDOWS32;
		} else if (OSType.isUnix()) {
			if (OSType.is64Bit()) {
				return LINUX64;
			}
			return LINUX32;
		} else if (OSType.isMac()) {
			if (OSType.is64Bit()) {
				return MAC64;
			}
			return MAC32;
		}
		return UNKNOWN;
	}

	public static boolean isWindows() {
		if (osName.toLowerCase().indexOf("win") != -1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isMac() {

		if (osName.toLowerCase().indexOf("mac") != -1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isUnix() {
		// Linux matches through nux, and other names containing nix match as well.
		if ((osName.toLowerCase().indexOf("nix") != -1)
				|| (osName.toLowerCase().indexOf("nux") != -1)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isSolaris() {
		if (osName.toLowerCase().indexOf("sunos") != -1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean is64Bit() {
		if (OSType.isWindows()) {
			// On Windows the bitness comes from whether the ProgramFiles(x86) environment variable
			// exists, not from os.arch, so a 32-bit JVM on 64-bit Windows still reports 64-bit.
			if (System.getenv("ProgramFiles(x86)") != null) {
				return true;
			} else {
				return false;
			}
		} else {
			// Elsewhere any os.arch containing 64, for example amd64 or x86_64, counts as 64-bit.
			if (osArch.indexOf("64") != -1) {
				return true;
			} else {
				return false;
			}
		}
	}

}
