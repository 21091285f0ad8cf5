// Stand-in for the engine enum org.aldetec.enums.EdgeDebugMode: edge debug modes, names written as Edge/@debugMode.
package org.aldetec.enums;

public enum EdgeDebugMode {
	OFF,
	DEFAULT
}
