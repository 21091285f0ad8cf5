// Stand-in for the ETL engine's JsonObjectMapperHolder: a shared Jackson reader of plain JSON values.
package org.aldetec.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

public class JsonObjectMapperHolder {

	private static final ObjectReader READER = new ObjectMapper().readerFor(Object.class);

	public static ObjectReader getObjectReader() {
		return READER;
	}
}
