package org.aldetec.wrangler.job.persistence.step;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.util.JAXBContextProvider;
import org.aldetec.util.string.StringUtils;

/**
 * A repository of all available Wrangler steps.
 * The repository is loaded from a list of relative paths defined in
 * the file steps.index.
 */
public class StepRepository {

	/**
	 * Category name whose descriptors disableTestSteps removes from both collections.
	 */
	private static final String TEST_CATEGORY = "TEST";
	
	private static Log logger = LogFactory.getLog(StepRepository.class);
	
	private static final String DEFINITION_DIR = "/org/aldetec/wrangler/job/steps";
	
	private static final String INDEX_FILE = "/org/aldetec/wrangler/job/steps/steps.index";

	private static SortedMap<String, StepDescriptor> stepDescriptors = new TreeMap<>();

	private static SortedSet<StepDescriptor> stepDescriptorsByCategoryAndLabel = new TreeSet<>(new CategoryAndLabelComparator());

	private static Unmarshaller jaxbUnmarshaller;

	private static boolean initialized;
	
	private static Exception initializationException;

	/**
	 * Initializes the repository by loading descriptors for all Wrangler steps
	 * listed in the index file. Initialization of the repository is performed
	 * exactly once.
	 */
	public static void init() {
		if (initialized) {
			return;
		}
		// The flag is set before loading, so a failed load is never retried: descriptors read
		// before the failure stay registered and the error is kept for getInitializatianException.
		initialized = true;
		
		try {
			JAXBContext jaxbContext = JAXBContextProvider.getInstance().getContext(StepDescriptor.class);
			jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			loadDescriptors();
		} catch(Exception e) {
			logger.error("Failed to initialize wrangler steps", e);
			// The error is stored, not rethrown, so callers of init must check
			// getInitializatianException themselves.
			initializationException = e;
		}
	}

	private static void loadDescriptors() throws IOException, JAXBException {
		// Each non-comment line of the index is a resource name relative to DEFINITION_DIR.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(StepRepository.class.getResourceAsStream(INDEX_FILE)))) {
			String name;
			while((name = reader.readLine()) != null) {
				// skip empty lines and comments
				if (StringUtils.isEmpty(name) || name.startsWith("#")) {
					continue;
				}
				// A line such as "csv.xml" resolves to "/org/aldetec/wrangler/job/steps/csv.xml".
				// A missing file stops the whole load at that line.
				try (InputStream fileStream = StepRepository.class.getResourceAsStream(DEFINITION_DIR + "/" + name)) {
					if (fileStream == null) {
						throw new AldetecRuntimeException("Step descriptor file " + name + " was not found");
					}
					loadDescriptor(fileStream);
				}
			}
		}
	}
	
	/**
	 * Synchronized because the shared Unmarshaller must not be used by two threads at once.
	 */
	private static synchronized void loadDescriptor(InputStream is) throws JAXBException {
		StepDescriptor stepDescriptor = (StepDescriptor) jaxbUnmarshaller.unmarshal(is); 

		addDescriptor(stepDescriptor);
	}

	private static void addDescriptor(StepDescriptor stepDescriptor) {
		String type = stepDescriptor.getType();
		// A duplicate type aborts loading, and the descriptor registered first is kept.
		if (stepDescriptors.containsKey(type)) {
			throw new AldetecRuntimeException("Duplicit step descriptor '" + type + "'.");
		}
		// Validation runs before either collection changes, so a rejected descriptor is in
		// neither.
		stepDescriptor.validate();
		stepDescriptors.put(type, stepDescriptor);
		// The sorted set drops a descriptor that compares equal to one already present (same
		// category and label, ignoring case), even though the map holds it.
		stepDescriptorsByCategoryAndLabel.add(stepDescriptor);
	}
	
	/**
	 * Returns all descriptors sorted by category and then by label
	 */
	public static List<StepDescriptor> getStepDescriptorsByCategoryAndLabel() {
		// A copy, so callers cannot change the sorted set.
		return new ArrayList<>(stepDescriptorsByCategoryAndLabel);
	}

	/**
	 * Returns all descriptors sorted by type
	 */
	public static SortedMap<String, StepDescriptor> getStepDescriptors() {
		// A read-only view that still reflects later removals by disableTestSteps.
		return Collections.unmodifiableSortedMap(stepDescriptors);
	}

	/**
	 * Returns a step descriptor with a given type.
	 * @param type a type of step
	 */
	public static StepDescriptor getStepDescriptor(String type) {
		StepDescriptor stepDescriptor = stepDescriptors.get(type);
		if (stepDescriptor == null) {
			throw new IllegalArgumentException("Step descriptor '" + type + "' does not exist.");
		}
		return stepDescriptor;
	}

	/**
	 * Returns exception that occurred during the repository initialization
	 */
	public static Exception getInitializatianException() {
		return initializationException;
	}
	
	/**
	 * Disable all TEST steps - remove them from descriptors map
	 */
	public static void disableTestSteps() {
		stepDescriptors.entrySet().removeIf(e -> TEST_CATEGORY.equals(e.getValue().getCategory()));
		stepDescriptorsByCategoryAndLabel.removeIf(e -> TEST_CATEGORY.equals(e.getCategory()));
	}
	
	/**
	 * Known categories sort by their order, and unknown ones come after all known ones. Within one
	 * category, descriptors sort by label, ignoring case.
	 */
	private static class CategoryAndLabelComparator implements Comparator<StepDescriptor> {
		@Override
		public int compare(StepDescriptor o1, StepDescriptor o2) {
			StepDescriptorCategory c1 = StepDescriptorCategory.fromLabel(o1.getCategory());
			StepDescriptorCategory c2 = StepDescriptorCategory.fromLabel(o2.getCategory());
			
			// This also matches two unknown categories (both null), which are then ordered by
			// category name.
			if (c1 == c2) {
				if (o1.getCategory().equals(o2.getCategory())) {
					return o1.getLabel().compareToIgnoreCase(o2.getLabel());
				}
				return o1.getCategory().compareToIgnoreCase(o2.getCategory());
			}
			
			// unknown categories go last
			if (c1 == null) {
				return 1;
			}
			
			if (c2 == null) {
				return -1;
			}
			
			return Integer.compare(c1.getOrder(), c2.getOrder());
		}
	}

}
