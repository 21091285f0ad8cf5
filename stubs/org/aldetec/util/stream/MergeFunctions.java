// Stand-in for the ETL engine's MergeFunctions: merge functions for collectors.
package org.aldetec.util.stream;

public class MergeFunctions {

	public static <T> T useFirstElement(T first, T second) {
		return first;
	}
}
