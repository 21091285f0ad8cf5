// Stand-in for the engine class org.aldetec.library.LibraryUtils: the data field rules for library connectors.
package org.aldetec.library;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.util.Pair;

public class LibraryUtils {

	/** Fields every source connector must have; none unless the engine configuration adds some. */
	public static final Collection<Pair<String, DataFieldType>> REQUIRED_DATAFIELD_DATA_SOURCES = new CopyOnWriteArrayList<>();

	/** Fields every target connector must have; none unless the engine configuration adds some. */
	public static final Collection<Pair<String, DataFieldType>> REQUIRED_DATAFIELD_DATA_TARGETS = new CopyOnWriteArrayList<>();

	/** Types the wrangler cannot read. */
	public static final Collection<DataFieldType> UNSUPPORTED_DATAFIELD_TYPES_DATA_SOURCES = Collections.unmodifiableSet(
			EnumSet.of(DataFieldType.BYTE, DataFieldType.VARIANT, DataFieldType.UNKNOWN));

	/** Types the wrangler cannot write. */
	public static final Collection<DataFieldType> UNSUPPORTED_DATAFIELD_TYPES_DATA_TARGETS = UNSUPPORTED_DATAFIELD_TYPES_DATA_SOURCES;

	public static final DataFieldContainerType SUPPORTED_DATAFIELD_CONTAINTER_TYPE = DataFieldContainerType.SINGLE;

	private LibraryUtils() {
	}
}
