// Stand-in for the engine enum org.aldetec.util.FileType: the metadata file type and its extension.
package org.aldetec.util;

public enum FileType {
	METADATA("fmt");

	private final String extension;

	FileType(String extension) {
		this.extension = extension;
	}

	/** Extension without the leading dot. */
	public String getExtension() {
		return extension;
	}
}
