/*
 * Builds an MSubgraph graph model from a WJob. The source is converted into the subgraph input
 * first. Stages are then converted step by step, each step taking the previous step's outgoing
 * BetweenStepEdge as its input. The target mapper and target are converted into the subgraph
 * output, and post-processing marks the debug components and lays the graph out. Every run writes
 * into the single JobConversionResult owned by the instance. The mode decides where conversion
 * stops (PREVIEW), whether errors are recorded instead of thrown (CHECK_CONFIG), and whether a
 * mapping graph is added (MAPPING).
 */
package org.aldetec.wrangler.job.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldetec.util.ExceptionUtils;
import org.aldetec.wrangler.FormattingUtils;
import org.aldetec.wrangler.SourceCacheProvider;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.ctl.exception.GroupConditionException;
import org.aldetec.wrangler.ctl.exception.StepConditionException;
import org.aldetec.wrangler.graph.model.GraphCrawler;
import org.aldetec.wrangler.graph.model.GraphModelLayout;
import org.aldetec.wrangler.graph.model.GraphModelUtils;
import org.aldetec.wrangler.graph.model.MComponent;
import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataField;
import org.aldetec.wrangler.graph.model.MPhase;
import org.aldetec.wrangler.graph.model.MSubgraph;
import org.aldetec.wrangler.job.model.exception.ConversionException;
import org.aldetec.wrangler.job.model.exception.GenericConversionException;
import org.aldetec.wrangler.job.model.exception.SourceConversionException;
import org.aldetec.wrangler.job.model.exception.StepConversionException;
import org.aldetec.wrangler.job.model.exception.TargetConversionException;
import org.aldetec.wrangler.job.model.exception.TargetMapperConversionException;
import org.aldetec.wrangler.job.model.source.WSource;
import org.aldetec.wrangler.job.model.source.WSourceReference;
import org.aldetec.wrangler.job.model.step.WStep;
import org.aldetec.wrangler.job.model.target.WTarget;
import org.aldetec.wrangler.job.model.target.WTargetMapper;
import org.aldetec.wrangler.job.model.target.WTargetReference;
import org.aldetec.wrangler.job.persistence.step.StepRepository;

public class JobModelConverter {
	
	private WJob job;
	
	private WranglerMetadataProvider metadataProvider;

	private String contextUrl;
	
	private SourceCacheProvider cacheProvider;
	
	/**
	 * Created once per converter and filled by runConversion and by UsageTracker, so running a
	 * second conversion on the same instance adds to the same maps.
	 */
	private JobConversionResult result = new JobConversionResult();
	
	/**
	 * Together with toStep this is the preview cutoff; the default of Integer.MAX_VALUE means
	 * every stage and step is converted.
	 */
	private int toStage = Integer.MAX_VALUE;

	private int toStep = Integer.MAX_VALUE;
	
	/**
	 * Changed to PREVIEW by the cutoff constructor, or to DRY_RUN, MAPPING or CHECK_CONFIG by the
	 * methods that enable those modes.
	 */
	private ConversionMode mode = ConversionMode.FULL;
	
	/**
	 * Assigned only by the constructor taking username and serverInfo, and used by runConversion
	 * only in MAPPING mode.
	 */
	private MappingGraphConverter mappingGraphConverter;

	public enum ConversionMode {
		FULL,
		CHECK_CONFIG,
		PREVIEW,
		DRY_RUN,
		MAPPING
	}
	
	public JobModelConverter(WJob job, WranglerMetadataProvider metadataProvider, String contextUrl) {
		this.job = job;
		this.metadataProvider = metadataProvider;
		this.contextUrl = contextUrl;
	}

	public JobModelConverter(WJob job, WranglerMetadataProvider metadataProvider, String contextUrl, String username, String serverInfo) {
		this(job, metadataProvider, contextUrl);
		this.mappingGraphConverter = new MappingGraphConverter(job, username, serverInfo);
	}

	public JobModelConverter(WJob job, WranglerMetadataProvider metadataProvider, String contextUrl, int toStage,
			int toStep, SourceCacheProvider cacheProvider) {
		this(job, metadataProvider, contextUrl);
		// The comparison runs before the assignments, while the fields still hold
		// Integer.MAX_VALUE. For example, toStage 2 with toStep MAX_VALUE gives PREVIEW, while
		// passing MAX_VALUE for both keeps FULL.
		if (this.toStage != toStage || this.toStep != toStep) {
			this.mode = ConversionMode.PREVIEW;
		}
		this.toStage = toStage;
		this.toStep = toStep;
		this.cacheProvider = cacheProvider;
	}
	
	/**
	 * A single instance is built per convertStages call and handed to every step's convertToGraph,
	 * carrying the mode and a tracker. Its setters are protected, so steps can only read it.
	 */
	public static class ConversionContext {

		private ConversionMode conversionMode;

		private UsageTracker usageTracker;

		public ConversionMode getConversionMode() {
			return conversionMode;
		}

		protected void setConversionMode(ConversionMode conversionMode) {
			this.conversionMode = conversionMode;
		}

		public UsageTracker getUsageTracker() {
			return usageTracker;
		}

		protected void setUsageTracker(UsageTracker usageTracker) {
			this.usageTracker = usageTracker;
		}

	}
	
	/**
	 * Non-static so that it can write into the enclosing converter's result; steps report through
	 * it what they actually used.
	 */
	public class UsageTracker {

		/**
		 * Keyed by step and then by field name, so reporting the same field twice keeps only the
		 * last label.
		 */
		public void reportUsedInputColumn(WStep step, MMetadataField field) {
			Map<String, String> inputcolumnLabels = result.usedInputColumnLabels.get(step);
			if (inputcolumnLabels == null) {
				inputcolumnLabels = new HashMap<>();
				result.usedInputColumnLabels.put(step, inputcolumnLabels);
			}
			String fieldName = field.getName();
			String fieldLabel = field.getLabelOrName();
			inputcolumnLabels.put(fieldName, fieldLabel);
		}

		@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
		public void reportUsedSource(WStep step, WSourceReference source) {
			// Unloaded references are ignored. The cast to WSource relies on a loaded reference
			// being a WSource.
			if (source.isLoaded()) {
				Map<String, String> sourceNames = result.usedSourceNames.get(step);
				if (sourceNames == null) {
					sourceNames = new HashMap<>();
					result.usedSourceNames.put(step, sourceNames);
				}
				String sourceName = ((WSource) source).getName();
				sourceNames.put(source.getId(), sourceName);
			}
		}

	}

	public static class JobConversionResult {
		private WJob job;
		private MSubgraph graph;

		// map: step -> map: field name -> field label
		private Map<WStep, Map<String, String>> usedInputColumnLabels = new HashMap<>();

		// map: step -> map: source id -> source name
		private Map<WStep, Map<String, String>> usedSourceNames = new HashMap<>();

		// map: source -> error message
		private Map<WSourceReference, String> checkConfigSourceErrorsMessages = new HashMap<>();
		/**
		 * Each map holds at most one error per element, so a later put for the same key replaces
		 * the earlier message.
		 */
		private Map<WTargetReference, String> checkConfigTargetErrorsMessages = new HashMap<>();
		private Map<WStageElement, CheckConfigConditionError> checkConfigConditionErrors = new HashMap<>();
		private Map<WStep, CheckConfigStepError> checkConfigStepErrors = new HashMap<>();

		private Map<WTargetMapper, List<TargetMapperConversionException.MappingError>> checkConfigMappingErrors = new HashMap<>();

		private ConversionException exception;
		
		public JobConversionResult() {
			// nothing to do
		}
		
		public Map<String, String> getUsedInputColumnLabels(WStep step) {
			return usedInputColumnLabels.get(step);
		}

		public Map<String, String> getUsedSourceNames(WStep step) {
			return usedSourceNames.get(step);
		}

		public String getCheckConfigSourceErrorMessage(WSourceReference source) {
			return checkConfigSourceErrorsMessages.get(source);
		}

		public String getCheckConfigTargetErrorMessage(WTargetReference target) {
			return checkConfigTargetErrorsMessages.get(target);
		}

		public CheckConfigConditionError getCheckConfigConditionError(WStageElement element) {
			return checkConfigConditionErrors.get(element);
		}

		public void addCheckConfigConditionError(WStageElement element, String errorMessage) {
			checkConfigConditionErrors.put(element, CheckConfigConditionError.of(errorMessage));
		}

		public CheckConfigStepError getCheckConfigStepError(WStep step) {
			return checkConfigStepErrors.get(step);
		}

		public void addCheckConfigStepError(WStep step, String errorMessage, String stepPropertyName) {
			checkConfigStepErrors.put(step, CheckConfigStepError.of(errorMessage, stepPropertyName));
		}

		public List<TargetMapperConversionException.MappingError> getCheckConfigMappingErrors(WTargetMapper mapper) {
			return checkConfigMappingErrors.get(mapper);
		}
		
		public MSubgraph getGraph() {
			return graph;
		}

		public WJob getJob() {
			return job;
		}

		public ConversionException getException() {
			return exception;
		}

		/**
		 * Reflects only the stored exception; errors recorded in the check-config maps leave this
		 * true.
		 */
		public boolean isOk() {
			return exception == null;
		}

		public static class CheckConfigConditionError {
			public String errorMessage;

			/**
			 * Private, yet callable from JobConversionResult because nested classes share access
			 * within the top-level class.
			 */
			private static CheckConfigConditionError of(String errorMessage) {
				CheckConfigConditionError conditionError = new CheckConfigConditionError();
				conditionError.errorMessage = errorMessage;
				return conditionError;
			}
		}

		public static class CheckConfigStepError {
			public String errorMessage;
			public String stepPropertyName;

			private static CheckConfigStepError of(String errorMessage, String stepPropertyName) {
				CheckConfigStepError error = new CheckConfigStepError();
				error.errorMessage = errorMessage;
				error.stepPropertyName = stepPropertyName;
				return error;
			}
		}

	}

	private void runConversion() {
		// prepare internal state
		if (!job.isInitialized()) {
			// Thrown outside the try, so this IllegalStateException is not wrapped and also
			// escapes convert, which catches only ConversionException.
			throw new IllegalStateException("Job is not initialized");
		}
		try {
			// init data
			result.job = job;
			MSubgraph graph = new MSubgraph(job.getName());
			result.graph = graph;
			// convert
		    convertSources(graph);
		    MEdge.BetweenStepEdge lastStepEdge = convertStages(graph);
		    // In PREVIEW the target is never converted. If toStep equals TARGET_MAPPER_STEP_NUMBER
		    // the mappers are still attached; otherwise the last edge goes straight to output port
		    // 0.
		    if (mode != ConversionMode.PREVIEW) {
		    	convertTargetMappers(graph, lastStepEdge);
		    	convertTargets(graph);
		    } else {
		    	if (toStep == GraphModelUtils.TARGET_MAPPER_STEP_NUMBER) {
		    		convertTargetMappers(graph, lastStepEdge);
		    	} else {
			    	lastStepEdge.connect(graph.getSubgraphOutput(), 0);
		    	}
		    }
			if (mode == ConversionMode.MAPPING) {
				mappingGraphConverter.convertToMappingGraph(graph);
			}
		    // post-processing
			postProcess(graph);
		} catch (SourceConversionException e) {
			// In CHECK_CONFIG the root cause message is recorded against the source and the method
			// returns normally, skipping the mapping graph and postProcess; any other mode
			// rethrows.
			if (mode != ConversionMode.CHECK_CONFIG) {
				throw e;
			}
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			result.checkConfigSourceErrorsMessages.put(e.getSource(), ExceptionUtils.getMessage(rootCause));
		} catch (TargetConversionException e) {
			if (mode != ConversionMode.CHECK_CONFIG) {
				throw e;
			}
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			result.checkConfigTargetErrorsMessages.put(e.getTarget(), ExceptionUtils.getMessage(rootCause));
		} catch (TargetMapperConversionException e) {
			if (mode != ConversionMode.CHECK_CONFIG) {
				throw e;
			}
			result.checkConfigMappingErrors.put(e.getTargetMapper(), e.getMappingErrors());
		} catch (ConversionException e) {
			// Rethrown unchanged so that the generic catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			// Any other failure, for example a runtime exception from postProcess, becomes a
			// GenericConversionException so that convert can store it.
			throw new GenericConversionException("Could not convert job to graph", e);
		}
	}

	/**
	 * Runs job to graph conversion.
	 * 
	 * @return the conversion result, holding the exception if the conversion failed
	 */
	public JobConversionResult convert() {
		// Conversion failures are stored in the result rather than thrown; callers check isOk or
		// getException.
		try {
			runConversion();
		} catch (ConversionException e) {
			result.exception = e;
		}
		return result;
	}

	public JobModelConverter enableDryRun() {
		this.mode = ConversionMode.DRY_RUN;
		return this;
	}

	public JobModelConverter enableMapping() {
		this.mode = ConversionMode.MAPPING;
		return this;
	}

	public WranglerCheckConfig checkConfig() {
		this.mode = ConversionMode.CHECK_CONFIG;
		// Unlike convert, nothing is caught here, so an error that CHECK_CONFIG does not record in
		// the result propagates to the caller.
		runConversion();
		return WranglerCheckConfig.fromJobConversionResult(result);
	}

	private void convertSources(MSubgraph graph) {
		WSourceReference source = null;
		try {
			// With zero or two sources this exception is wrapped below into a
			// SourceConversionException whose source is still null.
			if (job.getSources().size() != 1) {
				throw new UnsupportedOperationException("Job must have exactly 1 source, has: " + job.getSources().size());
			}
			source = job.getSources().get(0);
			if (!source.isLoaded()) {
				throw new SourceConversionException(source, "Source does not exist");
			}
			// process
			MComponent subgraphInput = graph.getSubgraphInput();
			// convert
			if (cacheProvider != null) {
				source.convertWithCache(subgraphInput, metadataProvider, contextUrl, GraphModelUtils.SOURCE_STAGE_NUMBER, GraphModelUtils.SOURCE_STEP_NUMBER, cacheProvider);
			} else {
				source.convert(subgraphInput, metadataProvider, contextUrl, GraphModelUtils.SOURCE_STAGE_NUMBER, GraphModelUtils.SOURCE_STEP_NUMBER);
			}
			// find source component
			GraphModelUtils.findAndMarkSourceComponent(subgraphInput);
		} catch (SourceConversionException e) {
			// Rethrown directly so that an error which already names its source is not wrapped in
			// the generic source error.
			throw e;
		} catch (Exception e) {
			throw new SourceConversionException(source, "Cannot convert source", e);
		}
	}

	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	private void convertTargets(MSubgraph graph) {
		WTargetReference target = null;
		try {
			// Zero targets is allowed and leaves the subgraph output untouched.
			if (job.getTargets().size() > 1) {
				throw new UnsupportedOperationException("Multiple job targets are not yet supported");
			}
			if (job.getTargets().size() == 1) {
				target = job.getTargets().get(0);
				if (!target.isLoaded()) {
					throw new TargetConversionException(target, "Target does not exist");
				}
				// process
				MComponent subgraphOutput = graph.getSubgraphOutput();
				// MAPPING forces skip-invalid-record before converting, which in turn makes the
				// check below mark the reject writer.
				if (mode == ConversionMode.MAPPING) {
					((WTarget) target).setErrorHandling(WTarget.ErrorHandling.SKIP_INVALID_RECORD);
				}
				target.convert(subgraphOutput, contextUrl, mode);
				// find target component
				GraphModelUtils.findAndMarkTargetComponent(subgraphOutput);
				if (((WTarget) target).getErrorHandling() == WTarget.ErrorHandling.SKIP_INVALID_RECORD) {
					GraphModelUtils.findAndMarkRejectWriterComponent(subgraphOutput);
				}
			}
		} catch (TargetConversionException e) {
			throw e;
		} catch (Exception e) {
			throw new TargetConversionException(target, "Cannot convert target", e);
		}
	}

	private void convertTargetMappers(MSubgraph graph, MEdge.BetweenStepEdge lastStepEdge) {
		// Same count rules as targets. Without a mapper, the last step edge is connected directly
		// to output port 0.
		if (job.getTargetMappers().size() > 1) {
			throw new UnsupportedOperationException("Multiple job mappers are not yet supported");
		}
		if (job.getTargetMappers().size() == 1) {
			WTargetMapper targetMapper = job.getTargetMappers().get(0);
			targetMapper.convert(lastStepEdge, graph.getSubgraphOutput());
		} else {
			lastStepEdge.connect(graph.getSubgraphOutput(), 0);
		}
	}

	private MEdge.BetweenStepEdge convertStages(MSubgraph graph) {
		// input
		MEdge.BetweenStepEdge inputEdge = new MEdge.BetweenStepEdge(
			graph.getSubgraphInput(), 0,
			graph.getSubgraphInput().getInputEdges().get(0).getMetadata(),
			GraphModelUtils.AFTER_SOURCE_EDGE_STAGE_NUM, GraphModelUtils.AFTER_SOURCE_EDGE_STEP_NUM
		);
		ConversionContext conversionContext = new ConversionContext();
		conversionContext.setConversionMode(mode);
		conversionContext.setUsageTracker(new UsageTracker());
		// stage by stage
	    for (WStage stage : job.getStages()) {
	    	// Stops at the first stage numbered above toStage. With toStage 2 and toStep 3, stage
	    	// 1 runs fully, stage 2 runs through technical step 3, and stage 3 breaks the loop.
	    	if (stage.getNumber() > toStage) {
	    		break;
	    	}
	    	// step by step
	    	for (WStep step : stage.getFlattenedSteps()) {
		    	if (stage.getNumber() == toStage && step.getTechnicalNumber() > toStep) {
		    		break;
		    	}
		    	// visual only steps are skipped
		    	if (step.isVisualOnly()) {
		    		continue;
		    	}
		    	try {
			    	// input details should be set before any conversion
					FormattingUtils.resolveFormatting(job, inputEdge.getMetadata());
					// set metadata provider
					if(step.usesSources()) {
						step.asSourceStep().setMetadataProvider(this.metadataProvider, this.contextUrl);
						step.asSourceStep().setCacheProvider(this.cacheProvider);
					
						for (WSourceReference source : step.asSourceStep().getSources()) {
							// lookup
							if (step.isEnabled() && !source.isLoaded()) {
								step.reportConversionError("Lookup source does not exist", "lookupSourceId");
							}
						}
					}
					// resolve generation
					if (step.isEnabled()) {
						checkStepConditions(step);
						// The returned edge becomes the input of the next step. A disabled step
						// outside CHECK_CONFIG leaves the edge unchanged, so the next step reads
						// the same input.
						inputEdge = step.convertToGraph(inputEdge, conversionContext);
					} else {
						if (mode == ConversionMode.CHECK_CONFIG) {
							// In CHECK_CONFIG a disabled step is still converted so that its
							// configuration errors surface, then its edge is disconnected.
							step.convertToGraph(inputEdge, conversionContext);
							inputEdge.disconnect();
						}
					}
		    	} catch (Exception e) {
		    		StepConversionException convertEx;
		    		if (e instanceof StepConversionException) {
		    			convertEx = ((StepConversionException) e);
		    		} else if (e instanceof SourceConversionException && step.usesSources()) {
		    			convertEx = new StepConversionException("Could not load data from lookup source", step, "lookupSourceId");
		    		} else {
		    			convertEx = new StepConversionException("Could not convert step", e, step, null);
		    		}
		    		// Condition errors are keyed by the group or by the step, depending on which
		    		// exception type is found in the cause chain; all other errors are keyed by
		    		// step together with the offending property. The edge is then disconnected and
		    		// the loop goes on, whereas other modes abort here.
		    		if (mode == ConversionMode.CHECK_CONFIG) {
		    			String message = ExceptionUtils.getMessage(ExceptionUtils.getRootCause(convertEx));
		    			if (ExceptionUtils.instanceOfRecursive(convertEx, GroupConditionException.class)) {
		    				result.addCheckConfigConditionError(step.getGroup(), message);
		    			} else if (ExceptionUtils.instanceOfRecursive(convertEx, StepConditionException.class)) {
			    			result.addCheckConfigConditionError(step, message);
		    			} else {
		    				result.addCheckConfigStepError(step, message, convertEx.getPropertyName());
		    			}
		    			inputEdge.disconnect();
		    		} else {
		    			throw convertEx;
		    		}
		    	}
	    	}
	    }
	    // formatting is resolved once more for the output of the last step
		FormattingUtils.resolveFormatting(job, inputEdge.getMetadata());
		return inputEdge;
	}

	private void checkStepConditions(WStep step) {
		// Applies only to step types whose descriptor lacks condition support; the step's own
		// condition is checked before its group's condition.
		if (!StepRepository.getStepDescriptor(step.getType()).isSupportsCondition()) {
			if (step.getCondition() != null) {
				step.reportConversionError("This step does not support conditions", null);
			} else if (step.getGroup() != null && step.getGroup().getCondition() != null) {
				step.reportConversionError("This step cannot be in a group with condition because it does not support conditions", null);
			}
		}
	}

    private void postProcess(MSubgraph graph) {
        // Collects the components left of the subgraph input and right of the subgraph output,
        // which become the debug input and debug output sets.
        Set<MComponent> debugInput = GraphCrawler.collectLeftComponents(graph.getSubgraphInput(), null, new HashSet<>());
        Set<MComponent> debugOutput = GraphCrawler.collectRightComponents(graph.getSubgraphOutput(), null, new HashSet<>());
        {
        	MPhase postProcessPhase = graph.getPhases().get(GraphModelUtils.POST_PROCESS_PHASE_NUMBER);
        	if (postProcessPhase != null) {
        		// Components of the post-process phase, when present, are treated as debug output
        		// too.
        		postProcessPhase.getComponents().forEach(component -> debugOutput.add(component));
        	}
        }
		debugInput.forEach(component -> component.setProperty("debugInput", "true"));
        debugOutput.forEach(component -> component.setProperty("debugOutput", "true"));
        // Layout receives both sets, so it runs after the debug properties are marked.
        GraphModelLayout.layout(graph, debugInput, debugOutput);
    }
    
}
