// Stand-in for the ETL engine's DataFieldContainerType: single value, list or map.
package org.aldetec.metadata;

public enum DataFieldContainerType {
	SINGLE, LIST, MAP
}
