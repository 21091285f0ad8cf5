/*
 * Callback that receives one DataSetRecord per consume call.
 */
package org.aldetec.datamanager;

public interface DataSetRecordConsumer {

	void consume(DataSetRecord record);
	
}
