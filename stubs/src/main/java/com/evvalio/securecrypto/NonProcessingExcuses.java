/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the reasons, per crypto module, why no module could take a command. */
package com.evvalio.securecrypto;

import com.evvalio.common.utilities.ByteArrayUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NonProcessingExcuses {

	private final Map<String, List<String>> excusesByModule = new LinkedHashMap<String, List<String>>();
	private List<String> current;

	public NonProcessingExcuses() {
		newCryptoModule("");
	}

	/** The excuses added from now on are those of this crypto module. */
	public void newCryptoModule(String name) {
		current = excusesByModule.computeIfAbsent(name, n -> new ArrayList<String>());
	}

	public void addExcuse(String excuse) {
		current.add(excuse);
	}

	public void addExcuse(String format, Object[] args) {
		addExcuse(String.format(format, args));
	}

	public void addExcuse(Throwable x, String excuse) {
		addExcuse(excuse + ": " + x);
	}

	public void addCmIsKeyCacherExcuse() {
		addExcuse("This CryptoModule is only for key caching");
	}

	public void addKeyExcuse(Key key, String excuse) {
		String mkId = key.getMkIdentifier() == null ? "any" : ByteArrayUtilities.stringify_nospaces(key.getMkIdentifier());
		addExcuse(excuse + " (key of SM type " + key.getSmType() + ", MK identifier " + mkId + ")");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> module : excusesByModule.entrySet()) {
			if (!module.getValue().isEmpty()) {
				sb.append(module.getKey()).append(":\n");
				for (String excuse : module.getValue()) {
					sb.append("  ").append(excuse).append('\n');
				}
			}
		}
		return sb.toString();
	}
}
