// Stand-in for the ETL engine's VariantDataField: only its JSON writer of variant values (Jackson).
package org.aldetec.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

public class VariantDataField {

	public static final ObjectWriter OBJECT_WRITER = new ObjectMapper().writer();
}
