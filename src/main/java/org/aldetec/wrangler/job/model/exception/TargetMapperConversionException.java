/*
 * Conversion error for a target mapper that carries a list of per-column mapping errors and folds
 * them into its message.
 */
package org.aldetec.wrangler.job.model.exception;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.aldetec.wrangler.job.model.target.WTargetMapper;

public class TargetMapperConversionException extends ConversionException {
	private static final long serialVersionUID = 6241174068409000374L;

	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "this exception is not serialized, if it ever happens we want it to fail so we know about it")
	private WTargetMapper targetMapper;
	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "this exception is not serialized, if it ever happens we want it to fail so we know about it")
	private List<MappingError> mappingErrors;

	public TargetMapperConversionException(WTargetMapper targetMapper, String errorMessage, List<MappingError> mappingErrors) {
		super(errorMessage);
		this.targetMapper = targetMapper;
		this.mappingErrors = mappingErrors;
	}

	public WTargetMapper getTargetMapper() {
		return targetMapper;
	}

	public List<MappingError> getMappingErrors() {
		return mappingErrors;
	}

	/**
	 * Appends one line per mapping error after the base message. For base "Mapping failed" and one
	 * error with message "Type mismatch", target "amount" and job column "total", the result is
	 * "Mapping failed", a newline, then "Type mismatch. Target column: amount, Job column: total".
	 */
	@Override
	public String getMessage() {
		StringBuilder message = new StringBuilder();
		message.append(super.getMessage());
		for (MappingError error: mappingErrors) {
			message.append("\n")
			.append(error.errorMessage)
			.append(". Target column: " + error.targetField);
			// The job column part is left out when no job field is set.
			if (error.jobField != null) {
				message.append(", Job column: " + error.jobField);
			}
		}
		return message.toString();
	}

	/**
	 * One problem with a single target column; jobField may be null, and the public fields are
	 * assigned directly by whoever builds the list.
	 */
	public static class MappingError {
		public String targetField;
		public String jobField;
		public String errorMessage;
	}
}
