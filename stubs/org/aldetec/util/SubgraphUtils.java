// Stand-in for the engine class org.aldetec.util.SubgraphUtils: the SUBGRAPH attribute carrying a public parameter.
package org.aldetec.util;

public class SubgraphUtils {

	private static final String CUSTOM_ATTRIBUTE_PREFIX = "__";

	private SubgraphUtils() {
	}

	public static String getCustomSubgraphAttribute(String parameterName) {
		return CUSTOM_ATTRIBUTE_PREFIX + parameterName;
	}
}
