/*
 * Tests how BodyFieldResult picks a body field from record metadata and what it reports when none
 * fits, then the lenient string lookup of two enums.
 */
package org.aldetec.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.junit.jupiter.api.Test;

class EnumsTest {

	/**
	 * Adds the field to the record and returns it, for identity checks and container changes.
	 */
	private static DataFieldMetadata field(DataRecordMetadata record, String name, DataFieldType type) {
		DataFieldMetadata field = new DataFieldMetadata(name, type, null);
		record.addFieldFast(field);
		return field;
	}

	@Test
	void bodyFieldPrefersByteThenStringAndReportsWrongContainer() {
		DataRecordMetadata record = new DataRecordMetadata("r");
		field(record, "n", DataFieldType.LONG);
		DataFieldMetadata text = field(record, "text", DataFieldType.STRING);
		// With only LONG and STRING fields, the STRING field is chosen.
		assertSame(text, BodyFieldResult.getFieldForBody(record).getField());
		// A BYTE field added after the STRING one is still preferred, so the choice follows type,
		// not field order.
		DataFieldMetadata bytes = field(record, "bytes", DataFieldType.BYTE);
		BodyFieldResult result = BodyFieldResult.getFieldForBody(record);
		assertEquals(BodyFieldResult.Result.OK, result.getResult());
		assertSame(bytes, result.getField());

		DataRecordMetadata lists = new DataRecordMetadata("lists");
		// A STRING field in a LIST container is reported as WRONG_CONTAINER rather than NO_FIELD.
		field(lists, "l", DataFieldType.STRING).setContainerType(DataFieldContainerType.LIST);
		assertEquals(BodyFieldResult.Result.WRONG_CONTAINER, BodyFieldResult.getFieldForBody(lists).getResult());

		DataRecordMetadata none = new DataRecordMetadata("none");
		field(none, "d", DataFieldType.DATE);
		// Neither BYTE nor STRING present gives NO_FIELD.
		assertEquals(BodyFieldResult.Result.NO_FIELD, BodyFieldResult.getFieldForBody(none).getResult());
	}

	@Test
	void fromString() {
		// Matching ignores case, and an unknown name falls back to the given default.
		assertEquals(ProcessingType.STREAM, ProcessingType.fromString("Stream", ProcessingType.SOURCE));
		assertEquals(ProcessingType.SOURCE, ProcessingType.fromString("batch", ProcessingType.SOURCE));
		assertEquals(RestJobResponseFormat.XML, RestJobResponseFormat.fromString("XML"));
		// Without a default, an unknown name gives null.
		assertNull(RestJobResponseFormat.fromString("YAML"));
	}
}
