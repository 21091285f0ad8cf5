/*
 * Read access to a connector's library code, path, string parameters and record metadata, plus the
 * name inherited from Named.
 */
package org.aldetec.wrangler.job.model;

import java.util.Map;

import org.aldetec.metadata.DataRecordMetadata;

public interface WDataConnector extends Named {

	public String getLibraryCode();
	
	public String getConnectorPath();
	
	public Map<String, String> getParameters();
	
	public DataRecordMetadata getMetadata();
	
}
