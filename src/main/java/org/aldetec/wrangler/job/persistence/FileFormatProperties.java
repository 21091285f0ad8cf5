/*
 * Common view of format-specific property sets, exposing which file format they describe.
 */
package org.aldetec.wrangler.job.persistence;

public interface FileFormatProperties {
	FileFormat getFormat();
}
