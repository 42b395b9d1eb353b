package com.hh.frame.lang;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts by domain (usually a class name) and key.
 */
public class LangMgr {
	private static final Map<String, Map<String, String>> DOMAINS = new ConcurrentHashMap<>();

	/**
	 * Adds res to the domain's texts; a key already there takes the new text.
	 */
	public static void merge(String domain, Properties res) {
		Map<String, String> texts = DOMAINS.computeIfAbsent(domain, d -> new ConcurrentHashMap<>());
		res.stringPropertyNames().forEach(k -> texts.put(k, res.getProperty(k)));
	}

	/**
	 * The text, or null when the domain or key has none.
	 */
	public static String getValue(String domain, String key) {
		Map<String, String> texts = DOMAINS.get(domain);
		return texts == null ? null : texts.get(key);
	}
}
