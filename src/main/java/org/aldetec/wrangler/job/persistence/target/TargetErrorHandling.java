/*
 * Persisted error handling choices for a target, each paired with a string value. TargetRepository
 * maps them one to one onto WTarget.ErrorHandling.
 */
package org.aldetec.wrangler.job.persistence.target;

/**
 * A enumeration of error handling values.
 *
 */
public enum TargetErrorHandling {

    FAIL_JOB( "failJob" ),
    SKIP_INVALID_RECORD( "skipInvalidRecord" ),
    IGNORE_ERRORS( "ignoreErrors" );

    private String value;

    TargetErrorHandling(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
