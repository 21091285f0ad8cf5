package org.aldetec.enums;

import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;

public class BodyFieldResult {
	public static enum Result {
		OK,
		/** Field corresponding to @body was not found */
		NO_FIELD,
		/** 
		 * A potential field corresponding to @body was found but it had a wrong container.
		 */
		WRONG_CONTAINER
	}
	
	private final Result result;
	private final DataFieldMetadata field;
	
	public BodyFieldResult(Result result, DataFieldMetadata field) {
		this.result = result;
		this.field = field;
	}
	
	public BodyFieldResult(Result result) {
		this(result, null);
	}
	
	/**
	 * Finds a field corresponding to @body in <code>dataFieldMetadatas</code>.
	 * @param dataFieldMetadatas where the search should be performed
	 * @return variant holding the metadata of the corresponding field or an error description
	 * @see BodyFieldResult.Result
	 */
	public static BodyFieldResult getFieldForBody(DataRecordMetadata dataFieldMetadatas) {
		boolean fieldWithWrongType = false; // whether a field which could correspond to @body but has a wrong data container was found
		// find binary basefield
		for (DataFieldMetadata field : dataFieldMetadatas) {
			if (DataFieldType.BYTE.isSubtype(field.getDataType())) {
				if (!DataFieldContainerType.SINGLE.equals(field.getContainerType())) {
					fieldWithWrongType = true;
					continue; // try to find a field more strictly fulfilling the exchange conditions, than this one
				}
				return new BodyFieldResult(Result.OK, field);
			}
		}
		// find string basefield
		for (DataFieldMetadata field : dataFieldMetadatas) {
			if (DataFieldType.STRING.equals(field.getDataType())) {
				if (!DataFieldContainerType.SINGLE.equals(field.getContainerType())) {
					fieldWithWrongType = true;
					continue; // try to find a field more strictly fulfilling the exchange conditions, than this one
				}
				return new BodyFieldResult(Result.OK, field);
			}
		}
		// WRONG_CONTAINER wins over NO_FIELD once any candidate with a non-single container was
		// seen.
		if (fieldWithWrongType) {
			return new BodyFieldResult(Result.WRONG_CONTAINER);
		} else {
			return new BodyFieldResult(Result.NO_FIELD);
		}
	}
	
	public Result getResult() {
		return result;
	}
	
	public DataFieldMetadata getField() {
		return field;
	}
}
