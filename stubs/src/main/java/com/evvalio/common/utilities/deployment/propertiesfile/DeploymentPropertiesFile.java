/* Stub standing in for the maker's utilities (com.evvalio.common.utilities.deployment.propertiesfile), which
 * cannot be had here: the deployment's properties files, loaded in order over the given properties. */
package com.evvalio.common.utilities.deployment.propertiesfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

public class DeploymentPropertiesFile {

	private final Properties properties = new Properties();

	/** A later file overrides an earlier one; a missing file fails. */
	public DeploymentPropertiesFile(Properties existing, File[] files, boolean isWindows, int n) throws IOException {
		properties.putAll(existing);
		for (File file : files) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/** The properties sorted by key, one key=value a line. */
	public String getLoggingStr(int indent) {
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			sb.append(" ".repeat(indent)).append(key).append('=').append(properties.getProperty(key)).append('\n');
		}
		return sb.toString();
	}
}
