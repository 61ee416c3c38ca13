package com.melrinia.security.provider;

import com.melrinia.ui.ParamCodec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Detects the platform once at class load; osType then picks which probes run and is also appended
 * to the fingerprint.
 */
public final class SystemFingerprint {
	private static final int OS_WINDOWS_OLD = 0;
	private static final int OS_WINDOWS_NEW = 1;
	private static final int OS_MACOSX = 2;
	private static final int OS_UNIX = 3;

	private static int osType;
	static {
		String name = System.getProperty("os.name");
		if (File.separatorChar == '\\') {
			String version = System.getProperty("os.version");
			// On Windows, a 4.x version other than "Windows NT", or a version string longer than
			// four characters, counts as the old family. Everything else counts as the new family.
			if ((version.startsWith("4.") && !name.equals("Windows NT"))
					|| version.length() > 4)
				osType = OS_WINDOWS_OLD;
			else
				osType = OS_WINDOWS_NEW;
		} else {
			if (name.toLowerCase().indexOf("mac os x") != -1)
				osType = OS_MACOSX;
			else
				osType = OS_UNIX;
		}
	}

	/**
	 * Builds the fingerprint as five short hash fragments joined by '-', then "v2~", then
	 * '~'-separated flag fields, osType and timings, then the driver count. The result is
	 * lower-cased. Only the part before "v2~" depends on hashed data. Changing the probe order or
	 * separators changes every fingerprint already produced.
	 */
	public static String fingerprint(String pathToExecutable, Object winCheckTask) {
		long tm1 = System.currentTimeMillis();
		String[] hu = hashUserInfo();
		long tm2 = System.currentTimeMillis();
		String[] lf = hashLockFile(winCheckTask);
		long tm3 = System.currentTimeMillis();
		String[] ni = hashNetworkInterfaces(winCheckTask);
		long tm4 = System.currentTimeMillis();
		String[] pi = hashPathInfo(pathToExecutable);
		long tm5 = System.currentTimeMillis();
		String[] ri = hashRuntimeInfo();
		long tm6 = System.currentTimeMillis();
		String fp = hu[0] + '-' + lf[0] + '-' + ni[0] + '-' + pi[0] + '-' + ri[0] + '-';
		fp += "v2~";
		fp += hu[1] + '~' + lf[1] + '~' + ni[1] + '~' + pi[1] + '~' + ri[1] + '~' + osType + '~';
		// Timings are in milliseconds: the total first, then one per probe in call order. For
		// example, probes taking 3, 5, 40, 2 and 10 ms give "60~3~5~40~2~10~".
		fp += (tm6 - tm1) + "~" + (tm2 - tm1) + '~' + (tm3 - tm2) + '~' + (tm4 - tm3) + "~"
				+ (tm5 - tm4) + '~' + (tm6 - tm5) + '~';
		fp += ri[2];
		return fp.toLowerCase();
	}

	/**
	 * Returns {hash fragment, status, driver count}. The status is "2" if the outer probe fails,
	 * "1" if only the inner field read fails, "0" if the field is null, "c" or "r" on a match, and
	 * otherwise the field text as hex.
	 */
	private static String[] hashRuntimeInfo() {
		String res1 = "2";
		String res2 = "0";
		int drvStrQ = 0;
		DigestBase md = createDigest();
		try {
			Object si = invokeNoArg("w$pf;$qy;ilf}+ch!gh{v5isz(hy-By%", 946695827);
			Object[] array = (Object[]) invokeNoArg(si, 1823616795);
			for (int i = 0; i < array.length; i++) {
				Object ei = array[i];
				// Only entries whose probed integer is 0 are hashed and counted. The count goes
				// out as the third element even if a later step throws.
				if (((Integer) invokeNoArg(ei, -75106384)).intValue() == 0) {
					drvStrQ++;
					Object w32DrvInfo = invokeNoArg(ei, 1073863759);
					md.update(toBytes(invokeNoArg(w32DrvInfo, 1968952336)));
					md.update(toBytes(invokeNoArg(w32DrvInfo, 474985501)));
					md.update(toBytes(invokeNoArg(w32DrvInfo, -1134838996)));
					md.update(toBytes(invokeNoArg(w32DrvInfo, -2027637467)));
				}
			}
			try {
				Object p1 = readFieldByHash(invokeNoArg("!|>-D():}IzE*0-96;GK", -1249332777),
						2131252737);
				if (p1 == null)
					res1 = "0";
				else if (p1.hashCode() == -1678803657)
					res1 = "c";
				else if (p1.toString().startsWith(unscrambleText("Q0g~k7]")))
					res1 = "r";
				else
					res1 = ParamCodec.toHexString(p1.toString().getBytes());
			} catch (Exception ex2) {
				res1 = "1";
			}
		} catch (Exception ex1) {
			res1 = "2";
		}
		res2 = Integer.toString(drvStrQ);
		// Hex characters 42..47, a six-character slice, so this fragment is shorter than the
		// others.
		return new String[] { ParamCodec.toHexString(md.doFinal()).substring(0x2a, 0x30), res1,
				res2 };
	}

	/**
	 * Returns {first 16 hex characters of the digest, flags in hex}. Flags are 0x4000 if any step
	 * throws, 0 on non-Windows, otherwise the result of digestFlags. The digest is taken even
	 * after a failure, so it covers whatever was fed before the exception.
	 */
	private static String[] hashUserInfo() {
		int result = 0;
		String res1 = "";
		String res2 = "";
		DigestBase md = createDigest();
		try {
			Object ui = invokeNoArg("*HHmMS3z't$\".[;y%?fQ,", -1707144286);
			md.update(toBytes(invokeNoArg(ui, -152468022)));
			// probeSystemId returns null on failure, and toBytes turns null into an empty array,
			// so a missing value does not abort this probe.
			md.update(toBytes(probeSystemId()));
			Object ci = invokeNoArg("FFq,iZo4HrO4IJU:JJ[dzJ", -1713303029);
			md.update(toBytes(invokeNoArg(ci, 98245361)));
			md.update(toBytes(System.getProperty("user.home")));
			md.update(toBytes(System.getProperty("user.name")));
			if (osType == OS_WINDOWS_NEW || osType == OS_WINDOWS_OLD)
				result = digestFlags(md);
		} catch (Exception ex) {
			result = 0x4000;
		}
		res1 = ParamCodec.toHexString(md.doFinal()).substring(0, 0x10);
		res2 = Integer.toHexString(result);
		return new String[] { res1, res2 };
	}

	private static Object probeSystemId() {
		try {
			Object si = invokeNoArg("-j%EPuoR*7{E1juI0n|XPVoR$psQ(w#*$l#S5#B).c", 6273301);
			return invokeNoArg(si, -1230652665);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Windows only. Feeds native-read strings into md and returns a bitmask of missing or
	 * inconsistent values: 0x1 and 0x2 for the first pair, 0x4 for macs, 0x8..0x100 for the
	 * instance-based checks, and 0x2000 if that block throws. On the old Windows family it stops
	 * after 0x1 and 0x2.
	 */
	private static int digestFlags(DigestBase md) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		int flags = 0;
		String[] keys = readNativeStrings(0x80000002,
				unscrambleText("=wS}LwS~QzF-8)J*I P(Q*zMi<n68<oNg8m*gFd?hJpLQtV!Y"));
		// Each key contributes exactly three strings, in a fixed order. Reordering changes the
		// digest.
		for (int i = 0; i < keys.length; i++) {
			String[] ai = decryptStrings(0x80000002, unscrambleText("=wS}LwS~QzF-8)J*I P(Q*zMi<n68<oNg8m*gFd?hJpLQtV!Y")
					+ keys[i], new String[] { "y\"iq/#m}<][{/bn!3}aI/y.", "ay5_-~6Z}(85Op",
					" J6$9Wp$/S<)0N-2IdG?" });
			md.update(toByteArray(ai[0]));
			md.update(toByteArray(ai[1]));
			md.update(toByteArray(ai[2]));
		}
		String scrambledId = osType == OS_WINDOWS_NEW
				? "TfDZXXPK]dgis'qug,Z]j&bux+}TUsA{s*ctumcxt!mt!7}&"
				: "hW=`lIIQqU`o(wj{{|Sc~v[{-{SO+ziq$|Mq({`{$5(v,";
		String[] pair = decryptStrings(0x80000002, unscrambleText(scrambledId), new String[] {
				"yQHc?BMM+L>I^X~", "',gkL|lP;V9w'" });
		String val = pair[0], serial = pair[1];
		md.update(toByteArray(val));
		md.update(toByteArray(serial));
		flags |= isEmpty(val) ? 0x1 : 0;
		flags |= isEmpty(serial) ? 0x2 : 0;
		if (osType == OS_WINDOWS_OLD)
			return flags;
		else {
			String[] ai = decryptStrings(0x80000002, unscrambleText("An{]E`(NJl?l`/IxT42L`9F}]'Hj^(Om?U)"),
					new String[] { "1z'CM()\"Y#(c9CZ" });
			String macs = ai[0];
			md.update(toByteArray(macs));
			flags |= isEmpty(macs) ? 0x4 : 0;
			try {
				Object hi = newInstance("^&L(n,M(n{Bom Ss)wTncDLi_,K_)d3Mt*S_hz6^y", null);
				String vendor = (String) invokeNoArg(hi, -75308287);
				String version = (String) invokeNoArg(hi, 889714893);
				String uuid = (String) invokeNoArg(hi, 369817530);
				String machineUuid = (String) invokeNoArg(hi, 643004084);
				String machineSid = (String) invokeNoArg(hi, -1482208146);
				md.update(toByteArray(vendor));
				md.update(toByteArray(version));
				md.update(toByteArray(uuid));
				md.update(toByteArray(machineUuid));
				md.update(toByteArray(machineSid));

				flags |= isEmpty(version) ? 0x8 : 0;
				flags |= isEmpty(machineUuid) ? 0x10 : 0;
				flags |= isEmpty(machineSid) ? 0x20 : 0;
				if (version != null) {
					if (machineUuid != null)
						flags |= version.startsWith(machineUuid) ? 0 : 0x40;
					if (machineSid != null)
						flags |= version.startsWith(machineSid.substring(0, machineSid
								.lastIndexOf('-'))) ? 0 : 0x80;
				}
				if (machineSid != null && machineUuid != null)
					flags |= machineSid.startsWith(machineUuid) ? 0 : 0x100;
			} catch (Exception ex) {
				flags |= 0x2000;
			}
		}
		return flags;
	}

	/**
	 * Returns {hex characters 32..47 of the digest, flags, "0"}. Flags: 0x1 interface walk failed,
	 * 0x2 second probe failed, 0x8 no addresses, 0x10 and 0x20 set when sid and ip are present,
	 * 0x40 task read failed, 0x80 the address-list step threw.
	 */
	private static String[] hashNetworkInterfaces(Object winCheckTask) {
		int result = 0;
		String res1 = "", res2 = "", res3 = "0";
		DigestBase md = createDigest();
		try {
			try {
				byte[] vmnet8mac = new byte[] { 0, 0, 0, 0, 0, 0, 0, (byte) 0xe0 };
				List<ByteArrayKey> macs = new ArrayList<ByteArrayKey>();
				Enumeration<?> nifs = (Enumeration<?>) invokeNoArg(
						"r}R 6+A36jA3 ,N*Q+P$z#=\"m(<[>", -615541134);
				if (nifs != null) {
					while (nifs.hasMoreElements()) {
						Object nif = nifs.nextElement();
						byte[] mac = (byte[]) invokeNoArg(nif, 428812982);
						if (mac != null && mac.length != 0) {
							// An 8-byte address equal to this fixed pattern is skipped. Addresses
							// of any other length are kept as they are.
							if (mac.length != 8 || !ParamCodec.arrayMatches(mac, vmnet8mac)) {
								int index = ((Integer) invokeNoArg(nif, -1249356680)).intValue();
								macs.add(new ByteArrayKey(mac, index));
							}
						}
					}
					// sort
					ByteArrayKey[] a = macs.toArray(new ByteArrayKey[macs.size()]);
					// Sorting makes the digest independent of the order the interfaces are
					// enumerated in. The index is hashed with each address, so a renumbered
					// interface still changes the result.
					Arrays.sort(a);
					for (int i = 0; i < a.length; i++) {
						md.update(a[i].bytes);
						md.update(intToBytes(a[i].tag));
					}
				}
			} catch (Exception e) {
				result |= 0x1;
			}
			try {
				md.update(toBytes(invokeNoArg(
						invokeNoArg(")5ExLB4,L|=|3t3{19B+>SN7", -1215165187), 1777143241)));
			} catch (Exception e) {
				result |= 0x2;
			}
			Object dictHolder = invokeNoArg("lI[Eg9aE]B`EK9`'eJR*<C[}b;b*ZHV'gxSl7", 3417674);
			List<?> netList = (List<?>) invokeNoArg(dictHolder, 492199077);
			String[] addrs = netList.toArray(new String[netList.size()]);

			if (addrs.length == 0) {
				result |= 0x8;
			} else {
				// Sorted for the same reason: the list order must not affect the hash.
				Arrays.sort(addrs);
				for (int i = 0; i < addrs.length; i++)
					md.update(toByteArray(addrs[i]));
			}
			try {
				if (winCheckTask != null) {
					String sid = (String) readFieldByHash(winCheckTask, 3208616);
					int offset = Integer
							.parseInt((String) readFieldByHash(winCheckTask, 3446913));
					String ip = (String) readFieldByHash(winCheckTask, 3599307);
					if (sid != null)
						sid = sid.trim();
					if (ip != null)
						ip = ip.trim();
					if (sid != null && sid.length() != 0) {
						result |= 0x10;
						md.update(toByteArray(sid));
						md.update(intToBytes(offset));
						if (ip != null && ip.length() != 0) {
							result |= 0x20;
							md.update(toByteArray(ip));
						}
					}
				}
			} catch (Throwable ex) {
				result |= 0x40;
			}
		} catch (Exception e) {
			result |= 0x80;
		}
		res1 = ParamCodec.toHexString(md.doFinal()).substring(0x20, 0x30);
		res2 = Integer.toHexString(result);
		return new String[] { res1, res2, res3 };
	}

	private static boolean invokeBoolean(Object obj) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return ((Boolean) invokeWithArg(invokeNoArg("eJ[<_6[oY:Zs`IzT[ARakHas_qTl.", 3417674),
				-1664172672, obj)).booleanValue();
	}

	/**
	 * Opens ~/.iBank2 read-write and locks and releases it. This fails with 0x8 if the path cannot
	 * be opened as a file. Flags: 0x1 seed found, 0x2 Windows check true, 0x4 id missing or not 64
	 * characters, 0x8 any failure. storedSeed adds 0x10..0x40.
	 */
	private static String[] hashLockFile(Object winCheckTask) {
		int result = 0;
		String res1 = "";
		String res2 = "";
		DigestBase md = createDigest();
		try {
			File dir = new File(System.getProperty("user.home"), ".iBank2").getCanonicalFile();
			RandomAccessFile f = new RandomAccessFile(dir, "rw");
			FileChannel ch = f.getChannel();
			FileLock lock = ch.lock();
			lock.release();
			Object fd = null;
			// The descriptor probe is optional. If it fails, fd stays null and the file-attribute
			// hashing below is skipped.
			try {
				fd = invokeWithArg("<1%:7%&:,$DR2({W.5H;6,", -1352294148, f.getFD());
			} catch (Exception e2) {
			}
			// Closed before the seed is read or written through separate handles.
			f.close();

			md.update(toByteArray(dir.getCanonicalPath()));

			try {
				String id = (String) readFieldByHash(winCheckTask, 82544);
				// Only a 64-character id is hashed. Any other length, or a null winCheckTask, only
				// sets 0x4.
				if (id == null || id.length() != 0x40)
					result |= 0x4;
				else
					md.update(toByteArray(id));
			} catch (Throwable e) {
				result |= 0x4;
			}

			int type = osType;
			int[] sr = new int[1];
			byte[] key = storedSeed(dir, sr);
			result |= sr[0];

			if (key != null) {
				md.update(key);
				result |= 0x1;
			}

			if (fd != null) {
				if (type == OS_WINDOWS_OLD || type == OS_WINDOWS_NEW) {
					if (invokeBoolean(dir))
						result |= 0x2;

					md.update(toBytes(readFieldByHash(fd, -1496331126)));

					// These two values are hashed only when a seed exists. A machine that later
					// gains a seed therefore gets a different fragment.
					if (key != null) {
						md.update(toBytes(readFieldByHash(fd, -440587862)));
						md.update(toBytes(readFieldByHash(fd, 1094170188)));
					}
				} else {
					md.update(toBytes(readFieldByHash(fd, -892551924)));
				}
				md.update(toBytes(invokeNoArg(dir, -1014347752)));
			}
		} catch (Exception ex) {
			result |= 0x8;
		}
		res1 = ParamCodec.toHexString(md.doFinal()).substring(0x10, 0x20);
		res2 = Integer.toHexString(result);
		return new String[] { res1, res2 };
	}

	/**
	 * Returns a 32-byte seed that persists across runs, or null, and records its path in sr[0].
	 * New Windows: 0x10 means it was not found beside the user folder, 0x20 means it was taken
	 * from inside the directory, 0x40 means saving failed and null is returned. macOS: 0x10 means
	 * it was newly generated, 0x40 means saving failed. Other platforms always return null.
	 */
	private static byte[] storedSeed(File dir, int[] sr) throws IOException {
		if (osType == OS_WINDOWS_NEW) {
			String fileName = ":id";
			byte[] key = null;
			// найдем в пользовательской папке
			key = readSeedFile(dir.getParentFile(), fileName);
			if (key != null)
				return key;
			sr[0] |= 0x10;
			key = readSeedFile(dir, fileName);
			// сгенерируем новый или возьмем существующий
			if (key == null) {
				SecureRandom sranGen = new SecureRandom();
				key = new byte[32];
				sranGen.nextBytes(key);
			} else {
				sr[0] |= 0x20;
			}
			// сохраним в пользовательской папке
			try {
				// The seed is returned only if it could be written. A seed that cannot be
				// persisted would give a different fingerprint on the next run.
				writeSeedFile(dir.getParentFile(), fileName, key);
				return key;
			} catch (Exception e) {
				sr[0] |= 0x40;
			}
			return null;
		} else if (osType == OS_MACOSX) {
			// The name is appended to the directory path, so the seed lives in a fork of the
			// directory rather than in a separate file.
			String fork = "/..namedfork/rsrc";
			byte[] k = readSeedFile(dir, fork);
			if (k == null) {
				sr[0] |= 0x10;
				SecureRandom sranGen = new SecureRandom();
				k = new byte[32];
				sranGen.nextBytes(k);
			}
			try {
				writeSeedFile(dir, fork, k);
				return k;
			} catch (Exception e) {
				sr[0] |= 0x40;
			}
		}
		return null;
	}

	/**
	 * Returns null when the file is missing or its length is not exactly 32. Any other IOException
	 * propagates to the caller.
	 */
	private static byte[] readSeedFile(File dir, String fileName) throws IOException {
		RandomAccessFile f;
		try {
			f = new RandomAccessFile(dir.getCanonicalPath() + fileName, "r");
			try {
				if (f.length() == 32) {
					byte[] k = new byte[32];
					f.readFully(k);
					return k;
				}
			} finally {
				f.close();
			}
		} catch (FileNotFoundException x) {
		}
		return null;
	}

	private static void writeSeedFile(File dir, String fileName, byte[] key) throws IOException {
		// "rws" writes content and metadata synchronously. setLength(32) truncates any longer old
		// content, so readSeedFile will accept the file.
		RandomAccessFile f = new RandomAccessFile(dir.getCanonicalPath() + fileName, "rws");
		try {
			f.write(key);
			f.setLength(32);
		} finally {
			f.close();
		}
	}

	/**
	 * A null path returns {"0", "4"} without hashing. Otherwise it returns {hex characters 48..63,
	 * flags}: 0x1 and 0x2 are checks on the drive and the file, 0x8 means failure.
	 */
	private static String[] hashPathInfo(String pathToExecutable) {
		int result = 0;
		String res1 = "";
		String res2;
		if (pathToExecutable == null)
			return new String[] { "0", Integer.toHexString(0x4) };
		DigestBase md = createDigest();
		try {
			Object f = newInstance("O$0\"r,)N+,&&dB9@",
					new Object[] { pathToExecutable });
			Object file = newInstance("7U5.Z].Zr]+2ub/BAG3?2U,Ls>L", new Object[] { f });

			Object adb = null;
			try {
				adb = invokeWithArg("<1%:7%&:,$DR2({W.5H;6,", -1352294148, invokeNoArg(file, 98245268));
			} catch (Exception e) {
			}

			invokeNoArg(file, 94756344);

			int type = osType;
			String fullPath = (String) invokeNoArg(f, 1004642179);
			String path = fullPath;
			if (type == OS_WINDOWS_OLD || type == OS_WINDOWS_NEW) {
				// Drops the two-character drive prefix, e.g. "C:\app\x.exe" becomes "\app\x.exe",
				// so the same install on another drive letter hashes the same. The prefix is still
				// used for the drive query below.
				path = fullPath.substring(2);
			}

			md.update(toByteArray(path));
			boolean canR_wxp = false;
			if (type == OS_WINDOWS_OLD || type == OS_WINDOWS_NEW) {
				Object mi = invokeWithArg("Dg[22ia2DZRp= @l6^YJ@^QiCPql$", 457853320,
						new File(fullPath.substring(0, 2)));
				canR_wxp = ((Boolean) invokeWithArg(mi, -1073052382, new Integer(0x2000000)))
						.booleanValue();
				md.update(canR_wxp ? (byte) 1 : (byte) 0);
				if (canR_wxp)
					result |= 0x1;
			}

			if (adb != null) {
				if (type == OS_WINDOWS_OLD || type == OS_WINDOWS_NEW) {
					md.update(toBytes(readFieldByHash(adb, -1496331126)));
					boolean canR_ntfs = invokeBoolean(f);
					if (canR_ntfs)
						result |= 0x2;
					if (canR_wxp || canR_ntfs) {
						md.update(toBytes(readFieldByHash(adb, -440587862)));
						md.update(toBytes(readFieldByHash(adb, 1094170188)));
					}
				} else {
					md.update(toBytes(readFieldByHash(adb, -892551924)));
				}
				md.update(toBytes(invokeNoArg(f, -1014347752)));
			}
		} catch (Exception ex) {
			result |= 0x8;
		}
		res1 = ParamCodec.toHexString(md.doFinal()).substring(0x30, 0x40);
		res2 = Integer.toHexString(result);
		return new String[] { res1, res2 };
	}

	/**
	 * Looks up a declared field by the String.hashCode of its name. The holder may be a Class, a
	 * scrambled class name (for statics), a Map (matched by key hash; returns null if nothing
	 * matches) or an instance. Superclasses are not searched. Null throws NullPointerException.
	 */
	private static Object readFieldByHash(Object holder, int hash) throws ClassNotFoundException,
			IllegalAccessException, NoSuchFieldException {
		if (holder == null)
			throw new NullPointerException();
		Class<?> cc;
		if (holder instanceof Class) {
			cc = (Class<?>) holder;
			holder = null;
		} else if (holder instanceof String) {
			cc = Class.forName(unscrambleText((String) holder));
			holder = null;
		} else if (holder instanceof Map<?, ?>) {
			Map<?, ?> m = (Map<?, ?>) holder;
			Iterator<?> iter = m.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (key.hashCode() == hash)
					return m.get(key);
			}
			return null;
		} else
			cc = holder.getClass();
		Field[] fields = cc.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			String fieldName = field.getName();
			if (fieldName.hashCode() == hash) {
				field.setAccessible(true);
				return field.get(holder);
			}
		}
		throw new NoSuchFieldException();
	}

	private static Object invokeNoArg(Object holder, int hash) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeMethod(holder, hash, null);
	}

	private static Object invokeWithArg(Object holder, int hash, Object arg)
			throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		return invokeMethod(holder, hash, new Object[] { arg });
	}

	/**
	 * Argument types are taken from the runtime classes, with Integer and Boolean mapped to
	 * primitives. Other boxed types would not match a primitive parameter, and a null argument
	 * throws NullPointerException.
	 */
	private static Object invokeMethod(Object holder, int hash, Object[] args)
			throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Class<?> cc;
		if (holder instanceof Class) {
			cc = (Class<?>) holder;
			holder = null;
		} else if (holder instanceof String) {
			cc = Class.forName(unscrambleText((String) holder));
			holder = null;
		} else
			cc = holder.getClass();
		Class<?>[] argsCCs;
		if (args == null)
			argsCCs = new Class[] {};
		else {
			argsCCs = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				Class<?> ac = args[i].getClass();
				if (ac == Integer.class)
					ac = Integer.TYPE;
				else if (ac == Boolean.class)
					ac = Boolean.TYPE;
				argsCCs[i] = ac;
			}
		}
		Method mi = findMethodByHash(cc, hash, argsCCs);
		if (!mi.isAccessible())
			mi.setAccessible(true);
		return mi.invoke(holder, args);
	}

	/**
	 * Matches by exact parameter types plus the String.hashCode of the name, walking up the
	 * superclasses. If two names share a hash, the first declared match wins.
	 */
	private static Method findMethodByHash(Class<?> cc, int hash, Class<?>[] args)
			throws NoSuchMethodException {
		while (true) {
			Method[] methods = cc.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method mi = methods[i];
				Class<?>[] mArgs = mi.getParameterTypes();
				if (!Arrays.equals(mArgs, args))
					continue;
				String methodName = mi.getName();
				if (methodName.hashCode() == hash)
					return mi;
			}
			cc = cc.getSuperclass();
			if (cc == null)
				throw new NoSuchMethodException();
		}
	}

	private static Object newInstance(String name, Object arg) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		// A null arg becomes a one-element array holding null, which getClass then fails on.
		// Callers wanting the no-arg constructor must reach the array overload with null.
		return newInstance(name, new Object[] { arg });
	}

	private static Object newInstance(String name, Object[] args) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		Class<?> cc = Class.forName(unscrambleText(name));
		if (args == null)
			return cc.newInstance();
		Class<?>[] argsCCs = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> ac = args[i].getClass();
			if (ac == Integer.class)
				ac = Integer.TYPE;
			else if (ac == Boolean.class)
				ac = Boolean.TYPE;
			argsCCs[i] = ac;
		}
		Constructor<?> mi = cc.getConstructor(argsCCs);
		return mi.newInstance(args);
	}

	/**
	 * The fixed key (32 bytes of 0x0D) keeps digests comparable across runs. Changing it changes
	 * every fingerprint.
	 */
	private static DigestBase createDigest() {
		DigestBase de;
		try {
			de = CryptoFactory.getInstance().getDigestEngine();
			byte[] hmacKey = new byte[32];
			Arrays.fill(hmacKey, (byte) 0xD);
			de.init(hmacKey);
			return de;
		} catch (CryptoException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The last four characters are key characters and are stripped from the result. Each earlier
	 * character is shifted down by key[i % 4] within the printable range 0x20..0x7E. Input must be
	 * at least four characters long.
	 */
	private static String unscrambleText(String p1) {
		char[] p2 = p1.toCharArray();
		int q = p2.length - 4;
		for (int i = 0; i < q; i++)
			p2[i] = (char) ((p2[i] + 0x5f - p2[q + i % 4]) % 0x5f + 0x20);
		return new String(p2, 0, q);
	}

	private static String[] decryptStrings(int key, String id, String[] values)
			throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		String[] s = new String[values.length];
		// The handle is always released in finally, even when a value read throws.
		int handle = runNativeCall(key, id, 1);
		try {
			for (int i = 0; i < values.length; i++) {
				byte[] ap = toCStringBytes(unscrambleText(values[i]));
				byte[] af = (byte[]) invokeMethod("NEO^qYMfPqIoIJL+;MGaS[LMVI?bVIG`IWccX|",
						405301741, new Object[] { new Integer(handle), ap });
				if (af == null)
					s[i] = "";
				else {
					StringBuffer b = new StringBuffer();
					// The last byte, the terminator, is dropped. Bytes are widened as signed, so
					// values above 0x7F become chars in the U+FF80 range.
					for (int j = 0; j < af.length - 1; j++)
						b.append((char) af[j]);
					s[i] = b.toString();
				}
			}
		} finally {
			try {
				nativeStatus(handle);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return s;
	}

	private static int runNativeCall(int key, String id, int p3) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		int[] r = runNativeWithRetry(key, id, p3);
		if (r[1] != 0)
			throw new RuntimeException(Integer.toHexString(key) + "." + r[1]);
		return r[0];
	}

	private static byte[] toCStringBytes(String p1) {
		// Keeps only the low 8 bits of each char and appends a 0 terminator.
		byte[] ap = new byte[p1.length() + 1];
		for (int i = 0; i < p1.length(); i++)
			ap[i] = (byte) p1.charAt(i);
		ap[p1.length()] = 0;
		return ap;
	}

	/**
	 * Status 0 and 2 return at once, and 5 is returned without retry. Any other status retries up
	 * to five times, waiting 50, 100, 200, 400 and 800 ms. An interrupt returns the last result
	 * and clears the interrupt flag.
	 */
	private static int[] runNativeWithRetry(int p1, String p2, int p3)
			throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		long timeToWait = 0x32;
		int[] r = runNativeOnce(p1, p2, p3);
		if (r[1] == 0)
			return r;
		if (r[1] == 0x2)
			return r;
		if (r[1] != 0x5) {
			for (int i = 0; i < 0x5; i++) {
				try {
					Thread.sleep(timeToWait);
				} catch (InterruptedException ex) {
					return r;
				}
				timeToWait <<= 1;
				r = runNativeOnce(p1, p2, p3);
				if (r[1] == 0)
					return r;
			}
		}
		return r;
	}

	private static int[] runNativeOnce(int p1, String p2, int p3) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		byte[] p2n = toCStringBytes(p2);
		return (int[]) invokeMethod("NEO^qYMfPqIoIJL+;MGaS[LMVI?bVIG`IWccX|", 1218800452,
				new Object[] { new Integer(p1), p2n, new Integer(p3) });
	}

	private static int nativeStatus(int p1) throws ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		return ((Integer) invokeWithArg("NEO^qYMfPqIoIJL+;MGaS[LMVI?bVIG`IWccX|", 725831576,
				new Integer(p1))).intValue();
	}

	private static String[] readNativeStrings(int key, String id) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		String[] s;
		int handle = runNativeCall(key, id, 9);
		try {
			int[] i = (int[]) invokeMethod("NEO^qYMfPqIoIJL+;MGaS[LMVI?bVIG`IWccX|", 1267307703,
					new Object[] { new Integer(handle) });
			if (i[1] != 0)
				throw new RuntimeException(Integer.toHexString(handle) + "." + i[1]);
			// The buffer size requested per string is this value plus one.
			int terminatorSize = i[3];
			int q = i[0];
			if (q == 0)
				s = new String[] {};
			else {
				s = new String[q];
				for (int j = 0; j < q; j++) {
					byte[] bb = (byte[]) invokeMethod("NEO^qYMfPqIoIJL+;MGaS[LMVI?bVIG`IWccX|",
							2143549809, new Object[] { new Integer(handle), new Integer(j),
									new Integer(terminatorSize + 1) });
					if (bb == null)
						throw new RuntimeException(Integer.toHexString(handle));
					s[j] = (String) invokeMethod("NEO^qYMfPqIoIJL+;MGaS[LMVI?bVIG`IWccX|",
							-601981080, new Object[] { bb });
				}
			}
		} finally {
			try {
				nativeStatus(handle);
			} catch (Exception e) {
			}
		}
		return s;
	}

	/***********************************************/
	/** SIMPLE SERVICE METHODS **/
	/***********************************************/

	private static boolean isEmpty(String val) {
		if (val == null || val.length() == 0)
			return true;
		else
			return false;
	}

	private static byte[] toBytes(Object obj) {
		if (obj == null)
			return new byte[0];
		if (obj instanceof byte[]) {
			return (byte[]) obj;
		} else if (obj instanceof String) {
			return toByteArray((String) obj);
		} else if (obj instanceof Integer) {
			return intToBytes(((Integer) obj).intValue());
		} else if (obj instanceof Long) {
			byte[] ba = new byte[8];
			long l = ((Long) obj).longValue();
			ba[0] = (byte) (l >>> 56);
			ba[1] = (byte) (l >>> 48);
			ba[2] = (byte) (l >>> 40);
			ba[3] = (byte) (l >>> 32);
			ba[4] = (byte) (l >>> 24);
			ba[5] = (byte) (l >>> 16);
			ba[6] = (byte) (l >>> 8);
			ba[7] = (byte) l;
			return ba;
		} else {
			// Any type other than byte[], String, Integer or Long throws. An unexpected probe
			// result aborts the enclosing probe into its failure flag.
			throw new RuntimeException(obj.getClass().getName());
		}
	}

	private static byte[] toByteArray(String value) {
		if (value == null)
			return new byte[0];
		return ParamCodec.toBytes(value.toCharArray());
	}

	private static byte[] intToBytes(int value) {
		byte[] res = new byte[4];
		res[0] = (byte) (value >> 24);
		res[1] = (byte) (value >>> 16);
		res[2] = (byte) (value >>> 8);
		res[3] = (byte) (value);
		return res;
	}

	/**
	 * Flags: 0x1 means an 'MZ' executable of at least 1 KB was found under java.home, 0x2 means
	 * the file was found or the check threw, 0x4 means no config file was found. The scrambled
	 * property names need not contain a separator, and lastIndexOf returning -1 then throws into
	 * the empty catch.
	 */
	public static int getEnvironmentFlags() {
		String javaHome = System.getProperty(unscrambleText("#.=+.B:$-=Z42.?L\"*0'$-61>HL>"));
		String osName = System.getProperty(unscrambleText("n.r7yBo0x=0@}.tXoAv/s;*H\"J"));
		String osArch = System.getProperty(unscrambleText("g]xzrqusql6$v]z<ogorlj#w(."));
		int flags = 0;
		if (javaHome != null) {
			String dir = null;
			boolean confFilePresent = false;
			try {
				File confFile = null;
				String[] osHomes = new String[3];
				osHomes[0] = javaHome.substring(0, javaHome.lastIndexOf(File.separator));
				osHomes[1] = osName == null ? null : osName
						.substring(0, osName.lastIndexOf(File.separator));
				osHomes[2] = osArch == null ? null : osArch
						.substring(0, osArch.lastIndexOf(File.separator));
				for (int i = 0; i < 3; i++) {
					dir = osHomes[i];
					if (dir != null) {
						confFile = new File(dir, unscrambleText("?m\"gJ\"~`I|?kMw\"`M|z`NZ(1z"));
						if (confFile.exists()) {
							RandomAccessFile f = new RandomAccessFile(confFile, "rw");
							confFilePresent = true;
							f.close();
							break;
						}
					}
				}
			} catch (Exception ex) {
			}
			int securedFlags = 0;
			try {
				// If no candidate directory was set, dir is null, the NullPointerException is
				// caught, and 0x2 is set.
				String hostsFilePath = dir.substring(0, dir.lastIndexOf(File.separator))
						+ File.separator + unscrambleText("Dw&SW.C_");
				File hostsFile = new File(hostsFilePath);
				boolean hostsFilePresent = hostsFile.exists();
				securedFlags |= hostsFilePresent ? 0x2 : 0x0;
			} catch (Exception ex) {
				securedFlags |= 0x2;
			}
			securedFlags |= confFilePresent ? 0 : 0x4;
			flags |= securedFlags;
			flags |= hasExecutable(new File(javaHome)) ? 0x1 : 0;
		}
		return flags;
	}

	private static boolean hasExecutable(File directory) {
		try {
			if (directory.isDirectory()) {
				File[] files = directory.listFiles();
				if (files == null)
					return false;
				for (int i = 0; i < files.length; i++) {
					if (hasExecutable(files[i]))
						return true;
				}
				return false;
			} else {
				return isExecutableFile(directory);
			}
		} catch (Exception ex) {
			// An error while scanning counts as a hit, so unreadable trees set 0x1.
			return true;
		}
	}

	private static boolean isExecutableFile(File directory) throws IOException {
		if ((directory.length()) < 0x400)
			return false;
		RandomAccessFile file = new RandomAccessFile(directory, "r");
		byte[] b;
		try {
			b = new byte[2];
			file.readFully(b);
		} finally {
			file.close();
		}
		if (b[0] == 'M' && b[1] == 'Z')
			return true;
		return false;
	}
}
