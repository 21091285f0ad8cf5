package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.ctl.WranglerCTLGenerator;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadata;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.ColumnsOrder;

/**
 * Step that moves the listed columns to the front, keeping the remaining columns after them in
 * their input order.
 */
public class WReorderColumns extends WStep {

	public static final String STEP_TYPE = "REORDER_COLUMNS";
	public static final String PROPERTY_COLUMNS_ORDER_NAME = "columnsOrder";

	//the new order of the columns.
	private ColumnsOrder columnsOrder;
	
	public WReorderColumns() {
		
	}
	
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		
		MPhase phase = inputEdge.getSourcePhase();

		//construct the new metadata:
		MMetadata outputMetadata = createOutputMetadata(inputEdge.getMetadata());

		phase.getGraph().addMetadata(outputMetadata);

		//construct the reformat component and its transformation:
		MComponent reformat = phase.addComponent(generateStepId(), "REFORMAT", getName());
		
		// The transform is the same whatever the order; the new order exists only in
		// outputMetadata.
		reformat.setProperty("transform", WranglerCTLGenerator.getStarMapTransform());
		
		inputEdge.connect(reformat, 0);
		
		return new MEdge.BetweenStepEdge(reformat, 0, outputMetadata,
				getStage().getNumber(), getNumber());
	}
	
	/**
	 * Creates the output metadata with the existing fields listed in
	 * {@link ColumnsOrder#getColumnsOrder()} first, followed by the remaining
	 * input fields in their original order.
	 * 
	 * @param inputMetadata
	 * @return the reordered metadata
	 */
	private MMetadata createOutputMetadata(MMetadata inputMetadata) {
		MMetadata outputMetadata = copyMetadata(inputMetadata, generateStepId());
		
		// The copy is emptied so that the fields can be re-added in the new order.
		outputMetadata.removeAllFields();
		
		int index = 0;

		/* first add in the referenced fields: */
		for (String fieldName : columnsOrder.getColumnsOrder()) {
			MMetadataField inputField = inputMetadata.getField(fieldName);
			
			if (inputField != null) {
				// Each field is copied so the output metadata shares no field instances with the
				// input.
				outputMetadata.addField(inputField.createCopy(), index);
				index++;
			}
		}
		
		/* then add the skipped fields: */
		for (MMetadataField inputField : inputMetadata.getFields()) {
			// contains() on the order list is checked once per input field, so the cost grows with
			// both list sizes.
			if (!columnsOrder.getColumnsOrder().contains(inputField.getName())) {
				outputMetadata.addField(inputField.createCopy(), index);
				index++;
			}
		}
		
		return outputMetadata;
	}
	
	public void setColumnsOrder(ColumnsOrder columnsOrder) {
		this.columnsOrder = columnsOrder;
	}
	
	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		return createProperties(PROPERTY_COLUMNS_ORDER_NAME,
				ColumnsOrder.serialize(columnsOrder));
	}
	
	/**
	 * Deserializes the step from the properties.
	 * 
	 * @param properties
	 *            the properties
	 * @return the step instance
	 */
	public static WStep fromProperties(Map<String, String> properties) {
		WReorderColumns step = new WReorderColumns();
		step.setColumnsOrder(ColumnsOrder.deserialize(properties.get(PROPERTY_COLUMNS_ORDER_NAME)));

		return step;
	}
}
