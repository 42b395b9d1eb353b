package com.hh.frame.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class LangUtil {
	/**
	 * Reads the UTF-8 properties file named after the class, beside it: ProgressUtil.class gives
	 * ProgressUtil.properties in the same package. A missing file gives no texts.
	 */
	public static Properties loadLangRes(Class<?> c) {
		Properties res = new Properties();
		try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".properties")) {
			if (in != null) {
				res.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return res;
	}
}
