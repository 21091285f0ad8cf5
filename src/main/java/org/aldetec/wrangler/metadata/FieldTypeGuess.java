/*
 * Reduces per-cell type descriptors, grouped by column, to one descriptor per column.
 */
package org.aldetec.wrangler.metadata;

import java.util.List;
import java.util.Map;

public interface FieldTypeGuess {
	
	public List<FieldTypeDescriptor> guessFieldTypes(Map<Integer, List<FieldTypeDescriptor>> columnDataTypes, boolean skipHeader);

}
