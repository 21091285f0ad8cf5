// Stand-in for the ETL engine's GraphParameter: the project uses it only as a type.
package org.aldetec.graph;

public class GraphParameter {
}
