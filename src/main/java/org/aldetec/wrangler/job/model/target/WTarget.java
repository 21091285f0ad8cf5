package org.aldetec.wrangler.job.model.target;

import org.aldetec.component.fileoperation.URIUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.Named;

/***
 * Base class for target components
 */
public abstract class WTarget extends WTargetReference implements Named {

    /**
     * A suffix to change the file name for rejected records.
     */
    protected static final String REJECTED_FILE_SUFFIX = "__rejected";

	public enum ErrorHandling {
        FAIL_JOB, SKIP_INVALID_RECORD, IGNORE_ERRORS
    }

    private String name;
    /**
     * This is null until set. connectSubgraphOutput then matches none of its branches.
     */
    private ErrorHandling errorHandling;

    public WTarget(String name) {
    	this.name = name;
    }

    /**
     * Returns the target name
     */
    @Override
    public String getName() {
    	return name;
    }

    @Override
    public void setName(String name) {
    	this.name = name;
    }

    public ErrorHandling getErrorHandling() {
        return errorHandling;
    }

    public void setErrorHandling(ErrorHandling errorHandling) {
        this.errorHandling = errorHandling;
    }
    
    @Override
	public boolean isLoaded() {
		// A target counts as loaded as soon as it is constructed.
		return true;
	}
    /**
     * Converts the target model to an MGraph definition which can be merged with other converted models to get a final graph definition.
     *
     * @param subgraphOutput reference to a subgraph output to connect the target to
     * @param sourceFileUrl reference to a source file to compute relative paths
     */
    @Override
    public abstract void convert(MComponent subgraphOutput, String sourceFileUrl, JobModelConverter.ConversionMode mode);
    
    /**
     * Creates a target to store rejected records.
     * 
     * @param phase - Load graph phase
     * @return rejects target component
     */
    public abstract MComponent createRejectsWriterComponent(MPhase phase);
    
    /**
     * @returns the un-encoded rejects file path for file based targets
     */
    public abstract String getRawRejectsFilePath();
    
    /**
     * File targets override this to return true.
     */
    public boolean isFileBased() {
    	return false;
    }
    
    /**
     * Represents the target as a file target.
     */
    public WFileTarget asFileTarget() {
    	// Callers should check isFileBased first; only WFileTarget overrides this.
    	throw new UnsupportedOperationException("This target cannot create/append output file");
    }
    
    protected String getEncodedRejectsFilePath() {
    	return URIUtils.urlEncodePath(getRawRejectsFilePath());
	}
}
