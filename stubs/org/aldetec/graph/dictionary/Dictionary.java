// Stand-in for the engine's graph dictionary: the declared entries (name, type and, for list and map entries, the
// content type), which CTL reads and writes as dictionary.<name>.
package org.aldetec.graph.dictionary;

import java.util.HashMap;
import java.util.Map;

public class Dictionary {

	private final Map<String, String[]> entries = new HashMap<>();

	public void declare(String name, String type, String contentType) {
		entries.put(name, new String[] { type, contentType });
	}

	public boolean hasEntry(String name) {
		return entries.containsKey(name);
	}

	public String getType(String name) {
		return entries.get(name)[0];
	}

	public String getContentType(String name) {
		return entries.get(name)[1];
	}
}
