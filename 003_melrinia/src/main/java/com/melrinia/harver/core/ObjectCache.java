package com.melrinia.harver.core;

import com.melrinia.util.CodecUtils;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of service responses keyed by request uid and parameters; only entries stored with
 * cacheTimed expire.
 */
public final class ObjectCache {

	private static ObjectCache instance;
	/**
	 * Five minutes: 1000 * 60 * 5 = 300000 ms.
	 */
	private static final long EXPIRY_MILLIS = 1000 * 60 * 5;

	private final String cachedKinds[] = new String[] { "properties", "raw-properties", "ref-xml", "document",
			"object" };
	// Кеш ответов сервиса
	private Map entries = new ConcurrentHashMap();
	private static Map snapshot;
	// Время создания ответов сервиса
	private static Map timestamps;

	private ObjectCache() {
		timestamps = new ConcurrentHashMap();
	}

	public static ObjectCache getInstance() {
		// Lazy creation without synchronisation; two threads calling it first at once can get
		// different instances.
		return instance == null ? instance = new ObjectCache() : instance;
	}

	/**
	 * Осуществляет запись считанного с сервиса объекта с для кэширования. Время
	 * записи не фиксируется, достаточно управлять вручную. Кэш проверяет на
	 * корректность типа запрашиваемого объекта.
	 * 
	 * @param request
	 *            запрос сервису
	 * @param response
	 *            считанный ответ
	 * @see ServiceRequest3
	 * @see ServiceResponse
	 */
	public void cacheIfKind(ServiceRequest3 request, ServiceResponse response) {
		for (int i = 0; i < cachedKinds.length; i++) {
			String cached = cachedKinds[i];
			// Only responses whose kind is in cachedKinds are stored, and an existing entry for
			// the key is never replaced.
			if (cached.equals(response.contentType)) {
				putIfAbsentKey(buildKey(request), response);
				break;
			}
		}
	}

	/**
	 * Осуществляет запись считанного с сервиса объекта с для кэширования. Время
	 * записи не фиксируется, достаточно управлять вручную. Кэш проверяет на
	 * корректность типа запрашиваемого объекта
	 * 
	 * @param request
	 *            запрос сервису
	 * @param response
	 *            считанный ответ
	 * @param force
	 *            осуществить запись независимо от типа
	 * @see ServiceRequest3
	 * @see ServiceResponse
	 */
	public void cacheIfKind(ServiceRequest3 request, ServiceResponse response, boolean force) {
		for (int i = 0; i < cachedKinds.length; i++) {
			String cached = cachedKinds[i];
			// With force set the first pass matches, so the response is stored whatever its kind.
			if (cached.equals(response.contentType) || force) {
				putIfAbsentKey(buildKey(request), response);
				break;
			}
		}
	}

	/**
	 * Осуществляет запись с указанием времени
	 * 
	 * @param request
	 *            запрос сервису
	 * @param response
	 *            считанный ответ
	 * @param timestamp
	 *            время в милисекондах (64 бита).
	 * @see System#currentTimeMillis
	 */
	public void cacheTimed(ServiceRequest3 request, ServiceResponse response, long timestamp) {
		// Evicting first lets a timed write replace an entry that putIfAbsentKey would otherwise
		// keep.
		evict(request);
		cacheIfKind(request, response, true);
		timestamps.put(buildKey(request), timestamp);
	}

	public void cacheByName(String name, ServiceResponse response) {
		entries.put(name, response);
	}

	public Object getByName(String name) {
		return (entries.containsKey(name)) ? entries.get(name) : null;
	}

	public ServiceResponse getCached(ServiceRequest3 request) {
		String timekey = buildKey(request);
		if (timestamps.containsKey(timekey)) {
			// An expired entry is reported as absent but left in both maps until evicted or
			// cleared.
			if (System.currentTimeMillis() - ((Long) timestamps.get(timekey)).longValue() > EXPIRY_MILLIS) {
				return null;
			}
		}
		return entries.containsKey(timekey) ? (ServiceResponse) entries.get(timekey) : null;
	}

	public void clearAll() {
		entries.clear();
		timestamps.clear();
	}

	public void evict(ServiceRequest3 request) {
		String timekey = buildKey(request);
		if (timestamps.containsKey(timekey)) {
			timestamps.remove(timekey);
		}

		if (entries.containsKey(timekey)) {
			entries.remove(timekey);
		}
	}

	/**
	 * То же для запросов клиентского транспорта (ServiceRequest / Response)
	 */
	public void cacheIfKind(ServiceRequest request, Response response) {
		cacheIfKind(request, response, false);
	}

	public void cacheIfKind(ServiceRequest request, Response response, boolean force) {
		for (int i = 0; i < cachedKinds.length; i++) {
			if (cachedKinds[i].equals(response.contentType) || force) {
				putIfAbsentKey(buildKey(request.queryName, request.parameters), response);
				break;
			}
		}
	}

	public Response getCached(ServiceRequest request) {
		String timekey = buildKey(request.queryName, request.parameters);
		if (timestamps.containsKey(timekey)
				&& System.currentTimeMillis() - ((Long) timestamps.get(timekey)).longValue() > EXPIRY_MILLIS) {
			return null;
		}
		return entries.containsKey(timekey) ? (Response) entries.get(timekey) : null;
	}

	public void evict(ServiceRequest request) {
		String timekey = buildKey(request.queryName, request.parameters);
		timestamps.remove(timekey);
		entries.remove(timekey);
	}

	private void putIfAbsentKey(String key, Object response) {
		if (!entries.containsKey(key)) {
			entries.put(key, response);
		}
	}

	private String buildKey(ServiceRequest3 request) {
		return buildKey(request.uid, request.params);
	}

	private String buildKey(String uid, java.util.Properties params) {
		// Example: uid "u", params B=2, A=1, DSID=7 give "u#{A=1,B=2,}#"; DSID is left out so
		// requests differing only in it share one entry.
		StringBuilder kb = (new StringBuilder(uid)).append("#");
		if (params != null) {
			List keys = new ArrayList();
			for (Enumeration e = params.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				if (!"DSID".equals(key))
					keys.add(key);
			}
			CodecUtils.sortStrings(keys);
			kb.append("{");
			for (Iterator i = keys.iterator(); i.hasNext();) {
				String key = (String) i.next();
				kb.append(key).append("=").append(params.getProperty(key))
						.append(",");
			}
			kb.append("}#");
		}
		return kb.toString();
	}

	public static void saveSnapshot() {
		// Requires getInstance to have been called first, otherwise instance is null.
		snapshot = new ConcurrentHashMap(instance.entries);
	}

	public static void restoreSnapshot() {
		if (snapshot != null)
			instance.entries = new ConcurrentHashMap(snapshot);
	}

}
