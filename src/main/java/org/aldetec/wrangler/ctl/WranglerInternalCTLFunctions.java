/*
 * String constants naming internal CTL functions, so generated code refers to each function by one
 * shared name; ToStringRewriter builds its call from FUNCTION_GET_FIELD_AS_STRING.
 */
package org.aldetec.wrangler.ctl;

/**
 * Names of CTL functions meant to be used only in internal CTL inside Wrangler
 * 
 */
public class WranglerInternalCTLFunctions {

	// general purpose

	public static final String FUNCTION_GET_FIELD_AS_STRING = "w__getFieldAsString";

	public static final String FUNCTION_GET_RAW_VALUE = "w__getRawValue";

	public static final String FUNCTION_GET_EXCEPTION_MESSAGE = "w__getExceptionMessage";
	
	public static final String FUNCTION_IS_ERROR = "w__isError";

	// errors

	public static final String FUNCTION_MARK_ERROR_REPEATED = "w__markErrorRepeated";

	/**
	 * Error-related names follow; these are plain name strings only, with no behaviour defined
	 * here.
	 */
	public static final String FUNCTION_MARK_REJECT_ERROR = "w__markRejectError";

	public static final String FUNCTION_IS_REJECT_ERROR = "w__isRejectError";

	public static final String FUNCTION_IS_STORAGE_ERROR = "w__isStorageError";

	public static final String FUNCTION_REMOVE_ERROR = "w__removeError";

	public static final String FUNCTION_COPY_ERROR = "w__copyError";

	public static final String FUNCTION_MARK_RUNTIME_ERROR = "w__markRuntimeError";

	public static final String FUNCTION_MARK_INVALID_FIELD_USAGE_ERROR = "w__markInvalidFieldUsageError";

	public static final String FUNCTION_MARK_STORAGE_ERROR = "w__markStorageError";

	public static final String FUNCTION_MASK_TEXT = "w__maskText";
}
