/*
 * Persisted XML form of a source read through a data connector: the constructor tags it with the
 * DATA_CONNECTOR type, and its one field holds the connector settings that SourceRepository copies
 * to and from WConnectorSource.
 */
package org.aldetec.wrangler.job.persistence.source;

import javax.xml.bind.annotation.XmlRootElement;

import org.aldetec.wrangler.job.persistence.ConnectorProperties;
import org.aldetec.wrangler.job.persistence.SourceTargetType;

@XmlRootElement(name = "ConnectorSource")
public class ConnectorSource extends Source {

	protected ConnectorProperties connectorProperties;

	public ConnectorSource() {
		super(SourceTargetType.DATA_CONNECTOR);
	}
	
	public ConnectorProperties getConnectorProperties() {
		return connectorProperties;
	}
	public void setConnectorProperties(ConnectorProperties connectorProperties) {
		this.connectorProperties = connectorProperties;
	}
}
