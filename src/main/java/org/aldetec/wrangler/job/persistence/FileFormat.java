package org.aldetec.wrangler.job.persistence;

/**
 * Format of a file source or target.
 */
public enum FileFormat {
	/**
	 * With JAXB the constant names are the persisted values, so renaming one changes the stored
	 * format.
	 */
	CSV, EXCEL
}
