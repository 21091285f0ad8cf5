/*
 * JAXB-mapped holder for a connector's library code, path and string parameters; propOrder fixes
 * the element order when written as XML.
 */
package org.aldetec.wrangler.job.persistence;

import java.util.Map;

import javax.xml.bind.annotation.XmlType;

/** Properties of connector like library code and its parameters. */
@XmlType(name="connectorProperties", propOrder = {
		"libraryCode",
		"connectorPath",
		"connectorParameters"
	})
public class ConnectorProperties {

	protected String libraryCode;

	protected String connectorPath;

	// Stays null until set, and the getter returns the same map instance that was set.
	protected Map<String, String> connectorParameters;

	public String getLibraryCode() {
		return libraryCode;
	}

	public void setLibraryCode(String libraryCode) {
		this.libraryCode = libraryCode;
	}

	public String getConnectorPath() {
		return connectorPath;
	}

	public void setConnectorPath(String connectorPath) {
		this.connectorPath = connectorPath;
	}

	/** Connector parameters. */
	public Map<String, String> getConnectorParameters() {
		return connectorParameters;
	}

	public void setConnectorParameters(Map<String, String> connectorParameters) {
		this.connectorParameters = connectorParameters;
	}
}
