// Stand-in for the ETL engine's TransformationGraph: only handed to the CTL parser, which needs nothing of it.
package org.aldetec.graph;

public class TransformationGraph {
}
