/*
 * Holds the free text of a note. isVisualOnly returns true and convertToGraph throws, so notes
 * must be filtered out before graph conversion. The text is saved to and restored from the single
 * text property.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;

/**
 * Note represents a free-standing text that just annotates transformation. It
 * has no business logic. Hence it is only visual step.
 */
public class WNote extends WStep {
	
	public static final String STEP_TYPE = "NOTE";
	
	public static final String PROPERTY_TEXT = "text";
	
	private String text;

	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		// Converting a note always fails with UnsupportedOperationException.
		throw new UnsupportedOperationException("Notes cannot be present in the graph");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}
	
	@Override
	public boolean isVisualOnly() {
		return true;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public static WStep fromProperties(Map<String,String> properties) {
		WNote step = new WNote();
		// Only the text is read; no shared column properties are restored here.
		step.setText(properties.get(PROPERTY_TEXT));
		return step;
	}
	
	@Override
	public SortedMap<String, String> toProperties() {
		return createProperties(PROPERTY_TEXT, text);
	}

}
