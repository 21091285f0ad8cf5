/*
 * JAXB root element for a target that writes through a data connector. The constructor fixes the
 * type to DATA_CONNECTOR, and the class adds only the connector settings to what Target already
 * holds.
 */
package org.aldetec.wrangler.job.persistence.target;

import javax.xml.bind.annotation.XmlRootElement;

import org.aldetec.wrangler.job.persistence.ConnectorProperties;
import org.aldetec.wrangler.job.persistence.SourceTargetType;

/**
 * A persistable product of Target
 *
 */
@XmlRootElement(name = "ConnectorTarget")
public class ConnectorTarget extends Target {

    /**
     * Holds the library code, connector path and parameters, which TargetRepository copies to and
     * from WConnectorTarget.
     */
    protected ConnectorProperties connectorProperties;

    public ConnectorTarget() {
        super(SourceTargetType.DATA_CONNECTOR);
    }

    public ConnectorProperties getConnectorProperties() {
        return connectorProperties;
    }

    public void setConnectorProperties(ConnectorProperties connectorProperties) {
        this.connectorProperties = connectorProperties;
    }

}
