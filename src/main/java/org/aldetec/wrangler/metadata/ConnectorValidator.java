/*
 * Checks the record metadata of source and target connectors before use, and throws
 * ValidationException on the first rule a field breaks. Both directions walk the fields in order.
 * Each walk rejects data types listed as unsupported in LibraryUtils and any container type other
 * than the one supported type. It also strikes each (name, type) pair off a copy of the
 * required-field set, and reports whatever is left at the end. Source metadata must be present,
 * while target metadata is checked only when present, and target fields also pass a decimal length
 * and scale check. The library variants also require the loaded subgraph parameter list to be
 * non-null.
 */
package org.aldetec.wrangler.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.graph.GraphParameter;
import org.aldetec.library.LibraryUtils;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.Pair;
import org.aldetec.util.primitive.TypedProperties;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.job.model.source.WConnectorSource;
import org.aldetec.wrangler.job.model.target.WConnectorTarget;

public class ConnectorValidator {

	public static class ValidationException extends AldetecRuntimeException {

		private static final long serialVersionUID = -6920681586096280135L;

		public ValidationException(String message) {
			super(message);
		}
		
		public ValidationException(String message, Throwable cause) {
			super(message, cause);
		}
		
	}

	public static void validateSourceConnector(WConnectorSource connector) {
		DataRecordMetadata recordMetadata = connector.getMetadata();
        if (recordMetadata == null) {
        	throw new ValidationException("Source Connector output metadata must be declared");
        }
		validateSourceMetadata(recordMetadata);
	}
	
	/**
	 * Metadata is checked before parameters, so a subgraph lacking both reports the metadata
	 * problem. Only the presence of the parameter list matters here, not its content.
	 */
	public static void validateLibrarySourceConnector(DataRecordMetadata recordMetadata, List<GraphParameter> parameters) {
		if (recordMetadata == null) {
			throw new ValidationException("The connector's subgraph does not provide output metadata. Configuration of the library probably needs to be fixed.");
		} else {
			validateSourceMetadata(recordMetadata);
		}
		if (parameters == null) {
			throw new ValidationException("The connector's subgraph could not be loaded. Configuration of the library probably needs to be fixed.");
		}
	}
	
	private static void validateSourceMetadata(DataRecordMetadata recordMetadata) {
		// A fresh copy is needed because entries are removed as they are found; the shared
		// LibraryUtils collection must stay intact for later calls.
		Set<Pair<String, DataFieldType>> requiredDataFields = LibraryUtils.REQUIRED_DATAFIELD_DATA_SOURCES.stream().collect(Collectors.toSet());
		for (DataFieldMetadata fieldMetadata: recordMetadata.getFields()) {
			if (LibraryUtils.UNSUPPORTED_DATAFIELD_TYPES_DATA_SOURCES.contains(fieldMetadata.getDataType())) {
				throw new ValidationException("Data type '" + fieldMetadata.getDataType() + "' is not allowed");
			}
			if (!LibraryUtils.SUPPORTED_DATAFIELD_CONTAINTER_TYPE.equals(fieldMetadata.getContainerType())) {
				throw new ValidationException("Container type '" + fieldMetadata.getContainerType() + "' is not allowed");
			}

			// A required field counts as present only when both name and type match, so a field
			// with the right name but another type leaves the requirement unmet. Duplicate fields
			// do no harm, since removing an absent pair does nothing.
			Pair<String, DataFieldType> dataField = new Pair<>(fieldMetadata.getName(), fieldMetadata.getDataType());
			if (LibraryUtils.REQUIRED_DATAFIELD_DATA_SOURCES.contains(dataField)) {
				requiredDataFields.remove(dataField);
			}
		}
		// Reached only after every field passed the type checks, so metadata with an unsupported
		// field reports that problem instead of missing fields.
		if (!requiredDataFields.isEmpty()) {
			throw new ValidationException("Source Connector is missing required fields: " + convertRequiredFieldsToReadableString(requiredDataFields));
		}
	}

	public static void validateTargetConnector(WConnectorTarget connector) {
		DataRecordMetadata recordMetadata = connector.getMetadata();
		// Unlike the source side, a target without declared metadata passes with no checks at all.
		if (recordMetadata != null) {
			validateTargetMetadata(recordMetadata);
		}
	}

	public static void validateLibraryTargetConnector(DataRecordMetadata recordMetadata, List<GraphParameter> parameters) {
		if (recordMetadata != null) {
			validateTargetMetadata(recordMetadata);
		}
		if (parameters == null) {
			throw new ValidationException("The connector's subgraph could not be loaded. Configuration of the library probably needs to be fixed.");
		}
	}

	public static void validateTargetMetadata(DataRecordMetadata recordMetadata) {
		Set<Pair<String, DataFieldType>> requiredDataFields = LibraryUtils.REQUIRED_DATAFIELD_DATA_TARGETS.stream().collect(Collectors.toSet());
		for (DataFieldMetadata fieldMetadata: recordMetadata.getFields()) {
			if (LibraryUtils.UNSUPPORTED_DATAFIELD_TYPES_DATA_TARGETS.contains(fieldMetadata.getDataType())) {
				throw new ValidationException("Data type '" + fieldMetadata.getDataType() + "' is not allowed");
			}
			if (!LibraryUtils.SUPPORTED_DATAFIELD_CONTAINTER_TYPE.equals(fieldMetadata.getContainerType())) {
				throw new ValidationException("Container type '" + fieldMetadata.getContainerType() + "' is not allowed");
			}
			// Runs after the generic type checks but before the required-field bookkeeping, so a
			// bad decimal fails even when it is also a required field.
			validateTargetField(fieldMetadata);
			Pair<String, DataFieldType> dataField = new Pair<>(fieldMetadata.getName(), fieldMetadata.getDataType());
			if (LibraryUtils.REQUIRED_DATAFIELD_DATA_TARGETS.contains(dataField)) {
				requiredDataFields.remove(dataField);
			}
		}
		if (!requiredDataFields.isEmpty()) {
			throw new ValidationException("Target Connector is missing required fields: " + convertRequiredFieldsToReadableString(requiredDataFields));
		}
	}
	
	private static void validateTargetField(DataFieldMetadata fieldMetadata) {
		if (fieldMetadata.getDataType() == DataFieldType.DECIMAL) {
			TypedProperties properties = fieldMetadata.getFieldProperties();
			Integer length = properties.getIntProperty("length");
			Integer scale = properties.getIntProperty("scale");
			// The null checks come first so unboxing never sees null; a missing length or scale
			// property fails the same way as a wrong value.
			if (length == null || length != MMetadataField.DECIMAL_PRECISION || scale == null || scale != MMetadataField.DECIMAL_SCALE) {
				throw new ValidationException("Decimal field " + fieldMetadata.getLabelOrName() + " in input metadata has unsupported length or scale");
			}
		}
	}

	/**
	 * Returns a List, not a joined string; once concatenated into the exception message it renders
	 * through List.toString, e.g. [field 'a' of type 'T', field 'b' of type 'U'].
	 */
	private static List<String> convertRequiredFieldsToReadableString(Collection<Pair<String, DataFieldType>> requiredFields) {
		List<String> result = new ArrayList<>();
		for (Pair<String, DataFieldType> field: requiredFields) {
			result.add("field '" + field.getFirst() + "' of type '" + field.getSecond().getName() + "'");
		}
		return result;
	}

}
