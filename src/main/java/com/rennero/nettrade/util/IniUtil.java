/*
 * Reads one key from a properties-format file; it returns an empty string when the file or the key
 * is missing and rethrows read errors.
 */
package com.rennero.nettrade.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class IniUtil {

	public String getValue(String filename, String key) throws IOException {
		Properties prop = new Properties();
		try {
			File file = new File(filename);
			if (!file.exists()) {
				return "";
			}
			try (FileInputStream in = new FileInputStream(file)) {
				prop.load(in);
			}
			return prop.get(key) != null ? (String) prop.get(key) : "";
		} catch (IOException e) {
			throw e;
		}
	}
}
