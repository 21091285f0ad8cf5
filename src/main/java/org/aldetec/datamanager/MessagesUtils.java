/*
 * Validates the per-field messages structure of a record and converts it to and from JSON against
 * the data set's field metadata. formatMessages checks a map of field name to a message map
 * holding messageText and optional suggestions, rewrites each suggestion value to its string form
 * with DataManagerUtils.valueToString, and writes JSON. parseMessages reads that JSON back and
 * turns suggestion values of non-string fields into typed objects again, with dates restored as
 * java.util.Date. Both methods replace suggestion values in place inside the maps they walk.
 */
package org.aldetec.datamanager;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.aldetec.data.VariantDataField;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.json.JsonObjectMapperHolder;

public class MessagesUtils {

	/**
	 * Keys of the JSON structure: each field entry holds messageText and suggestions, and each
	 * suggestion holds label and value.
	 */
	public static final String MESSAGES_JSON_MESSAGE_TEXT = "messageText";
	public static final String MESSAGES_JSON_SUGGESTIONS = "suggestions";
	public static final String MESSAGES_JSON_LABEL = "label";
	public static final String MESSAGES_JSON_VALUE = "value";
	
	/**
	 * Exact Java class a suggestion value must have for each field type; dates arrive as
	 * java.util.Date, not Instant, and are converted before formatting. A field type missing from
	 * this map is rejected by formatMessages.
	 */
	private static final  Map<DataFieldType, Class<?>> EXPECTED_TYPE_OF_VALUE = new HashMap<>();
	static {
		EXPECTED_TYPE_OF_VALUE.put(DataFieldType.STRING, String.class);
		EXPECTED_TYPE_OF_VALUE.put(DataFieldType.BOOLEAN, Boolean.class);
		EXPECTED_TYPE_OF_VALUE.put(DataFieldType.DECIMAL, BigDecimal.class);
		EXPECTED_TYPE_OF_VALUE.put(DataFieldType.LONG, Long.class);
		EXPECTED_TYPE_OF_VALUE.put(DataFieldType.DATE, Date.class);
	}
	
	/**
	 * Validation and conversion run in a single pass, so if an exception is thrown partway,
	 * suggestions of earlier fields may already hold strings.
	 */
	public static String formatMessages(final Object variant, final DataRecordMetadata dataSetMetadata) {
		if (variant == null) {
			return null;
		}
		
		// Only a Map root is accepted; a null variant has already returned null above.
		if (!(variant instanceof Map)) {
			throw new AldetecRuntimeException(MessageFormat.format("Field ''{0}'' must be a map. Was: ''{1}''", DataManagerUtils.MESSAGES_FIELD_NAME, variant.getClass().getName()));
		}
		
		final Map<String, Object> root = (Map<String, Object>) variant;
		for (final Entry<String, Object> entry : root.entrySet()) {
			//field name is key
			final String fieldName = entry.getKey();
			
			// Every key must name a field in the data set layout.
			final DataFieldMetadata field = dataSetMetadata.getField(fieldName);
			if (field == null) {
				throw new AldetecRuntimeException(MessageFormat.format("Field ''{0}'' contains key ''{1}'' but no such field exists in layout of Data Set", DataManagerUtils.MESSAGES_FIELD_NAME, fieldName));
			}
			
			// value is map of messages
			if (!(entry.getValue() instanceof Map)) {
				throw new AldetecRuntimeException(MessageFormat.format("Value of ''{0}'' in field ''{1}'' must be a map. Was: ''{2}''", fieldName, DataManagerUtils.MESSAGES_FIELD_NAME, entry.getValue().getClass().getName()));
			}
			final Map<String, Object> columnMessages = (Map<String, Object>) entry.getValue();
			
			//message text
			final Object messageText = columnMessages.get(MESSAGES_JSON_MESSAGE_TEXT);
			// messageText is mandatory and must be a String, while suggestions may be absent.
			if (messageText == null) {
				throw new AldetecRuntimeException(MessageFormat.format("Missing mandatory element ''{0}'' in ''{1}'' under key ''{2}''", MESSAGES_JSON_MESSAGE_TEXT, DataManagerUtils.MESSAGES_FIELD_NAME, fieldName));
			}
			if (!(messageText instanceof String)) {
				throw new AldetecRuntimeException(MessageFormat.format("Value of ''{0}'' in ''{1}'' must be a string. Found ''{2}'' under key ''{3}''", MESSAGES_JSON_MESSAGE_TEXT, DataManagerUtils.MESSAGES_FIELD_NAME, messageText.getClass().getName(), fieldName));
			}
			
			//suggestions
			final Object suggestions = columnMessages.get(MESSAGES_JSON_SUGGESTIONS);
			if (suggestions != null) {
				
				if (!(suggestions instanceof List)) {
					throw new AldetecRuntimeException(MessageFormat.format("Value of ''{0}'' in ''{1}'' must be a list. Found ''{2}''", MESSAGES_JSON_SUGGESTIONS, DataManagerUtils.MESSAGES_FIELD_NAME, suggestions.getClass().getName()));
				}
				for (final Object suggestion : (List<Object>) suggestions) {
					// Each suggestion must be a non-null map with a String label; its value is
					// optional.
					if (!(suggestion instanceof Map)) {
						throw new AldetecRuntimeException(MessageFormat.format("Every suggestion in ''{0}'' must be a map. Found ''{1}'' under key ''{2}''", DataManagerUtils.MESSAGES_FIELD_NAME, suggestion == null ? "null" : suggestion.getClass().getName(), fieldName));
					}
					final Map<String, Object> currentSuggestion = (Map<String, Object>) suggestion;
					
					//label
					final Object label = currentSuggestion.get(MESSAGES_JSON_LABEL);
					if (label == null) {
						throw new AldetecRuntimeException(MessageFormat.format("Missing mandatory element ''{0}'' in ''{1}'' under key ''{2}''", MESSAGES_JSON_LABEL, DataManagerUtils.MESSAGES_FIELD_NAME, fieldName));
					}
					if (!(label instanceof String)) {
						throw new AldetecRuntimeException(MessageFormat.format("Label of suggestion in ''{0}'' must be string. Found ''{1}'' in field ''{2}''", DataManagerUtils.MESSAGES_FIELD_NAME, label == null ? "'null'" : label.getClass().getName(), fieldName));
					}
					
					//value
					Object value = currentSuggestion.get(MESSAGES_JSON_VALUE);
					if (value != null) {
						final DataFieldType dataType = field.getDataType();
						// The expected class follows from the field's data type, e.g. a LONG field
						// requires Long, so an Integer 42 fails the check below.
						final Class<?> expectedTypeOfValue = EXPECTED_TYPE_OF_VALUE.get(dataType);
						if (expectedTypeOfValue == null) {
							throw new AldetecRuntimeException("Unsupported data type on input of component: " + dataType.getName());
						}
						if (!value.getClass().getName().equals(expectedTypeOfValue.getName())) { //do not match for parent classes
							throw new AldetecRuntimeException(MessageFormat.format("Value in suggestion of field ''{0}'' has incorrect data type. Expected ''{1}'' but found ''{2}''", fieldName, expectedTypeOfValue.getName(), value.getClass().getName()));
						}
						
						if (dataType == DataFieldType.DATE) {
							// Converted to Instant because valueToString casts DATE values to
							// Instant.
							value = ((Date)value).toInstant();
						}
						
						// Overwrites the value in the caller's map with its string form, e.g. Long
						// 42 becomes "42" and BigDecimal 1.50 becomes "1.50".
						currentSuggestion.put(MESSAGES_JSON_VALUE, DataManagerUtils.valueToString((Serializable) value, dataType));
					}
				}
			}
		}
		
		try {
			// Serializes the whole root map, which now holds string suggestion values, with the
			// writer held by VariantDataField.
			return VariantDataField.OBJECT_WRITER.writeValueAsString(root);
		} catch (JsonProcessingException e) {
			throw new AldetecRuntimeException("Failed to serialize messages to json", e);
		}
	}
	
	/**
	 * Expects the layout written by formatMessages, a JSON object mapping field names to message
	 * maps; values are cast without the checks formatMessages performs, and each key is looked up
	 * in the data set metadata.
	 */
	public static Object parseMessages(final String messagesAsJson, final DataRecordMetadata dataSetMetadata) {
		Object variant;
		
		try {
			variant = JsonObjectMapperHolder.getObjectReader().readValue(messagesAsJson);
		} catch (final JsonProcessingException e) {
			throw new AldetecRuntimeException("Failed to deserialize messages from json", e);
		}
		
		Map<String, Object> resultMap = (Map<String, Object>) variant;
		
		//convert suggestion values back to typed values
		for (final Entry<String, Object> entry : resultMap.entrySet()) {
			//field name is key
			final String fieldName = entry.getKey();
			DataFieldMetadata field = dataSetMetadata.getField(fieldName);
			DataFieldType dataType = field.getDataType();
			
			// STRING fields are skipped because their values are already stored as strings.
			if (dataType != DataFieldType.STRING) {
				final Map<String, Object> columnMessages = (Map<String, Object>) entry.getValue();
				
				//suggestions
				final Object suggestions = columnMessages.get(MESSAGES_JSON_SUGGESTIONS);
				if (suggestions != null) {
					for (final Object suggestion : (List<Object>) suggestions) {
						final Map<String, Object> currentSuggestion = (Map<String, Object>) suggestion;
						
						//value
						Object value = currentSuggestion.get(MESSAGES_JSON_VALUE);
						if (value != null) {
							// Reverses valueToString, e.g. "42" in a LONG field becomes Long 42.
							Serializable typedValue = DataManagerUtils.stringToValue((String) value, dataType);
							if (typedValue instanceof Instant) {
								// Instants become Date again so the values match the classes
								// formatMessages accepts, and the parsed structure can be
								// formatted once more.
								typedValue = Date.from((Instant) typedValue);
							}
							currentSuggestion.put(MESSAGES_JSON_VALUE, typedValue);
						}
					}
				}
			}
		}

		// Returns the parsed structure itself, with suggestion values replaced in place.
		return variant;
	}
}
