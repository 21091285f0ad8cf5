/*
 * Tests the typed values of DataSetRecord, their string conversion in DataManagerUtils, and the
 * JSON form of column messages in MessagesUtils. Types for the messages come from a small
 * DataRecordMetadata built in each test.
 */
package org.aldetec.datamanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.junit.jupiter.api.Test;

class DataManagerTest {

	@Test
	void recordAcceptsAllowedTypesAndNormalisesDecimals() {
		DataSetRecord record = new DataSetRecord();
		record.setColumnValue("name", "Ann");
		// BigDecimal.equals compares scale, so the record is shown to store 1.5 with scale 10, as
		// 1.5000000000.
		record.setColumnValue("amount", new BigDecimal("1.5"));
		assertEquals("Ann", record.getColumnValue("name"));
		assertEquals(new BigDecimal("1.5000000000"), record.getColumnValue("amount"));
		// An Integer is refused, while String and BigDecimal are accepted.
		assertThrows(IllegalArgumentException.class, () -> record.setColumnValue("n", 5));
		// Reading a column never set throws instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> record.getColumnValue("missing"));
	}

	@Test
	void valuesRoundTripThroughStrings() {
		Instant instant = Instant.parse("2024-01-15T10:30:00Z");
		// Each case is {type, value, text}; both directions are checked, and "2.50" must keep
		// scale 2 because BigDecimal equality includes scale.
		Object[][] cases = { { DataFieldType.STRING, "x", "x" }, { DataFieldType.LONG, 42L, "42" },
				{ DataFieldType.BOOLEAN, true, "true" }, { DataFieldType.DECIMAL, new BigDecimal("2.50"), "2.50" },
				{ DataFieldType.DATE, instant, "2024-01-15T10:30:00Z" } };
		for (Object[] c : cases) {
			DataFieldType type = (DataFieldType) c[0];
			assertEquals(c[2], DataManagerUtils.valueToString((java.io.Serializable) c[1], type));
			assertEquals(c[1], DataManagerUtils.stringToValue((String) c[2], type));
		}
	}

	@Test
	void messagesRoundTripWithTypedSuggestions() {
		// Field types here decide how suggestion values are written and parsed back.
		DataRecordMetadata metadata = new DataRecordMetadata("ds");
		metadata.addFieldFast(new DataFieldMetadata("born", DataFieldType.DATE, null));
		metadata.addFieldFast(new DataFieldMetadata("price", DataFieldType.DECIMAL, null));
		Date date = Date.from(Instant.parse("2020-05-01T00:00:00Z"));
		Map<String, Object> messages = new LinkedHashMap<>();
		messages.put("born", message("Too old", date));
		messages.put("price", message("Too high", new BigDecimal("9.99")));

		String json = MessagesUtils.formatMessages(messages, metadata);
		// Parsing needs the same metadata, so the date comes back as an equal Date and the price
		// as BigDecimal 9.99.
		Map<?, ?> parsed = (Map<?, ?>) MessagesUtils.parseMessages(json, metadata);

		Map<?, ?> born = (Map<?, ?>) parsed.get("born");
		assertEquals("Too old", born.get(MessagesUtils.MESSAGES_JSON_MESSAGE_TEXT));
		assertEquals(date, suggestionValue(born));
		assertEquals(new BigDecimal("9.99"), suggestionValue((Map<?, ?>) parsed.get("price")));
	}

	@Test
	void formatMessagesRefusesUnknownFieldAndWrongValueType() {
		DataRecordMetadata metadata = new DataRecordMetadata("ds");
		metadata.addFieldFast(new DataFieldMetadata("price", DataFieldType.DECIMAL, null));
		// The suggestion is null, so the failure can only come from the field missing in the
		// metadata.
		Map<String, Object> unknown = new LinkedHashMap<>(Map.of("nope", message("x", null)));
		assertThrows(AldetecRuntimeException.class, () -> MessagesUtils.formatMessages(unknown, metadata));
		// A String suggestion for a DECIMAL field is refused.
		Map<String, Object> wrongType = new LinkedHashMap<>(Map.of("price", message("x", "cheap")));
		assertThrows(AldetecRuntimeException.class, () -> MessagesUtils.formatMessages(wrongType, metadata));
	}

	/**
	 * One column message: its text plus a list holding a single suggestion labelled "suggested".
	 */
	private static Map<String, Object> message(String text, Object suggestion) {
		Map<String, Object> s = new LinkedHashMap<>();
		s.put(MessagesUtils.MESSAGES_JSON_LABEL, "suggested");
		s.put(MessagesUtils.MESSAGES_JSON_VALUE, suggestion);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(MessagesUtils.MESSAGES_JSON_MESSAGE_TEXT, text);
		m.put(MessagesUtils.MESSAGES_JSON_SUGGESTIONS, List.of(s));
		return m;
	}

	/**
	 * Value of the first suggestion of a column's messages.
	 */
	private static Object suggestionValue(Map<?, ?> columnMessages) {
		List<?> suggestions = (List<?>) columnMessages.get(MessagesUtils.MESSAGES_JSON_SUGGESTIONS);
		return ((Map<?, ?>) suggestions.get(0)).get(MessagesUtils.MESSAGES_JSON_VALUE);
	}
}
