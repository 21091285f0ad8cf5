package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge.BetweenStepEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter.ConversionContext;

/**
 * "Test step sleep" step, used for testing purposes.<br>
 * It adds a sleeping component to the graph, which simulates a long-running process.
 *
 */
public class WTestSleep extends WStep {

    public static final String STEP_TYPE = "TEST-STEP-SLEEP";
    public static final String PROPERTY_DURATION = "duration";

    private String duration;

    @Override
    public BetweenStepEdge convertToGraph(BetweenStepEdge inputEdge, ConversionContext conversionContext) {
        // create the sleep component (COMPONENT)
        MPhase phase = inputEdge.getSourcePhase();
        // The delay property gets the duration string unchanged; it is not parsed or checked here.
        MComponent sleep = phase.addComponent(generateStepId(), "SLEEP", getName());
        sleep.setProperty("delay", duration);
        // connect input edge to the new component
        inputEdge.connect(sleep, 0);
        // return the same metadata
        MMetadata inputMetadata = inputEdge.getMetadata();
        // Fields are unchanged, so the input metadata is reused and no new metadata is added to
        // the graph.
        return new BetweenStepEdge(sleep, 0, inputMetadata, getStage().getNumber(), getNumber());
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }

    @Override
    public SortedMap<String, String> toProperties() {
        return createProperties(
                PROPERTY_DURATION, duration //
                );
    }

    public static WStep fromProperties(Map<String, String> properties) {
        WTestSleep step = new WTestSleep();
        // A missing key leaves the duration null.
        step.setDuration(properties.get(PROPERTY_DURATION));
        return step;
    }

}
