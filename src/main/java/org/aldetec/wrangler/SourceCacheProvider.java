package org.aldetec.wrangler;

import java.nio.file.Path;

import org.aldetec.wrangler.job.model.source.WSource;

/**
 * Provides cache files of source data for previews. Implemented by the caller of the library.
 */
public interface SourceCacheProvider {

	/**
	 * Returns a complete cache file of the given source, or null if there is none.
	 */
	public Path getExistingCache(WSource source);

	/**
	 * Returns the path of a new cache file for the given source (file name of at least 8 characters).
	 */
	public Path newCacheFileName(WSource source);

}
