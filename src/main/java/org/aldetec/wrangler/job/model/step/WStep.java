package org.aldetec.wrangler.job.model.step;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.SortedMap;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;
import org.aldetec.wrangler.job.model.WStageElement;
import org.aldetec.wrangler.job.model.WStageElementCondition;
import org.aldetec.wrangler.job.model.WStepGroup;
import org.aldetec.wrangler.job.model.exception.StepConversionException;
import org.aldetec.wrangler.job.persistence.step.StepDescriptor;
import org.aldetec.wrangler.job.persistence.step.StepRepository;

/**
 * Base of all job steps. Each step turns itself into graph components and returns the edge that
 * feeds the next step.
 */
public abstract class WStep extends WStageElement {

    public final static String TRANSFORMATION_COMPONENT = "REFORMAT";
    public final static String TRANSFORMATION_ATTRIBUTE = "transform";

    private WStepGroup group;

    public void setGroup(WStepGroup group) {
        this.group = group;
    }

    public WStepGroup getGroup() {
        return group;
    }

    @Override
    public boolean isEnabled() {
        // A step in a group runs only if both the step and its group are enabled.
        if (group != null) {
            return enabled && group.isEnabled();
        }
        return enabled;
    }

    /**
     * The step's own flag, ignoring its group.
     */
    public boolean isEnabledStepOnly() {
        return enabled;
    }

    /**
     * Transforms the step to the actual graph.
     * <p>
     * If the creation could not be performed, {@link StepConversionException} is thrown.
     *
     * @param inputEdge data input edge
     * @param conversionContext conversion context
     * @return data output edge
     */
    public abstract BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext);

    /**
     * Returns a string identifier of the step type.
     *
     * @return step type id
     */
    public abstract String getType();

    /**
     * Indicates whether this step makes use of data sources.
     */
    public boolean usesSources() {
        // A subclass returning true must also override asSourceStep, which otherwise always
        // throws.
        return false;
    }

    /**
     * Returns this step instance cast to {@link WSourceStep}.
     *
     * @throws UnsupportedOperationException if this step does not employ a data source (use {@link #usesSources()} to check).
     */
    public WSourceStep asSourceStep() {
        throw new UnsupportedOperationException("This step cannot use data source");
    }

    // properties to/from

    /**
     * Returns a map representing the step properties.
     */
    public abstract SortedMap<String, String> toProperties();



    /**
     * Returns a new sorted map with given property definitions. This is only a helper method.
     * @param strings array of String key, value pairs.
     */
    protected static SortedMap<String, String> createProperties(String... strings) {
    	return StepUtils.createProperties(strings);
    }

    /**
     * Returns new step id generated from stage and step numbers and step type.
     */
    protected String generateStepId() {
        // E.g. a SPLIT step yields the stage/step id followed by "__SPLIT", so ids differ by type
        // as well as by position.
        return GraphModelUtils.generateStepId(getStage().getNumber(), getNumber()) + "__" + getType();
    }

    /**
     * Creates a new name for the component's metadata (e.g. output metadata).
     * The name contains the stage and step numbers, the step name and the given description.
     */
    protected String generateMetadataName(String description) {
        // The description is appended with no separator.
        return GraphModelUtils.generateMetadataName(getStage().getNumber(), getNumber()) + "_" + getName() + description ;
    }

    /**
     * Creates a copy of the given metadata and sets the metadata id and name.
     *
     * @param origMetadata metadata to be copied
     * @param newMetaId new metadata id
     * @return copy of the given metadata with new id and name
     */
    protected MMetadata copyMetadata(MMetadata origMetadata, String newMetaId) {
        // Every metadata copied this way by one step gets the same name; only the id tells them
        // apart.
        return origMetadata.createCopy(newMetaId, generateMetadataName(""));
    }

    /**
     * Creates a copy of the given metadata and sets the metadata id and name.
     *
     * @param origMetadata metadata to be copied
     * @param newMetaId new metadata id
     * @param newMetaName new metadata name
     * @return copy of the given metadata with new id and name
     */
    protected MMetadata copyMetadata(MMetadata origMetadata, String newMetaId, String newMetaName) {
        return origMetadata.createCopy(newMetaId, newMetaName);
    }

    /**
     * Reports a conversion error.
     * <p>
     * A {@link StepConversionException} is thrown.
     */
    public void reportConversionError(String errorMessage, String propertyName) {
        // Always throws, so callers never continue past this call.
        throw new StepConversionException(errorMessage, this, propertyName);
    }

    /**
     * Reports a conversion error.
     * <p>
     * A {@link StepConversionException} is thrown.
     */
    public void reportConversionError(String errorMessage, Exception e, String propertyName) {
        throw new StepConversionException(errorMessage, e, this, propertyName);
    }

    /**
     * Creates a {@link WStep} instance of the given type using the given properties.
     *
     * @param type type of the step
     * @param enabled a value of enabled property of the created step
     * @param condition (optional) a value of condition property
     * @param properties parameters of the step
     * @return a new step of given type with given properties, enabled flag and condition
     * @throws AldetecRuntimeException if there is a problem with creating the step of given type (e.g. the type is incorrect, a step descriptor doesn't exist, ...)
     */
    public static WStep fromProperties(String type, boolean enabled, WStageElementCondition condition, Map<String, String> properties) {
        // Failures of the descriptor lookup happen outside the try and are not wrapped.
        StepDescriptor descriptor = StepRepository.getStepDescriptor(type);
        try {
            // The step class must declare a public static fromProperties(Map). It is invoked with
            // no target instance.
            Method m = Class.forName(descriptor.getClassName()).getMethod("fromProperties", new Class<?>[] { Map.class });
            WStep wStep = (WStep) m.invoke(null, new Object[] { properties });
            // Enabled flag and condition are set here, so the per-class fromProperties methods
            // handle only their own properties.
            wStep.setEnabled(enabled);
            wStep.setCondition(condition);

            return wStep;

        } catch (Exception e) {
            // Any reflective failure, including a result that is not a WStep, surfaces as
            // AldetecRuntimeException.
            throw new AldetecRuntimeException(e);
        }
    }

    public String getName() {
        // The label is looked up in the repository by type on every call.
        return StepRepository.getStepDescriptor(getType()).getLabel();
    }

}
