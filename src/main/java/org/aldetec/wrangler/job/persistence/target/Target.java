/*
 * Base of the persisted targets, holding the properties every target shares. The source/target
 * type is set once by the subclass through the protected constructor and has no setter, while id,
 * name and error handling are plain mutable properties. The propOrder fixes the XML element order
 * of these three.
 */
package org.aldetec.wrangler.job.persistence.target;

import javax.xml.bind.annotation.XmlType;

import org.aldetec.wrangler.job.persistence.SourceTargetType;

/**
 * Persisted target: common part of file and connector targets.
 *
 */
@XmlType(propOrder = { "id", "name", "errorHandling" })
public abstract class Target {

    // Chosen by the subclass and never changed afterwards.
    private final SourceTargetType type;

    private String id;

    private String name;

    private TargetErrorHandling errorHandling;

    protected Target(SourceTargetType type) {
        this.type = type;
    }

    public SourceTargetType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TargetErrorHandling getErrorHandling() {
        return errorHandling;
    }

    public void setErrorHandling(TargetErrorHandling errorHandling) {
        this.errorHandling = errorHandling;
    }
}
