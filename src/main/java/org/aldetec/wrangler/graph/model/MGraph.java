/*
 * Holds a graph's phases, ordered by phase number, together with its metadata, parameters,
 * parameter files, notes and dictionary entries. It also keeps element ids and metadata names
 * unique. Elements reserve an id with generateUniqueId and release it with elementRemoved, while
 * metadata reserve and release names through generateUniqueName and removeUniqueName. Ids and
 * names are tracked in separate sets, so the same string can be both an id and a name.
 */
package org.aldetec.wrangler.graph.model;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.aldetec.util.string.StringUtils;

public class MGraph {

	public static final String DICTIONARY_ERRORS_BY_STEP = "errorsByStep";
	public static final String DICTIONARY_ERRORS_BY_COLUMN = "errorsByColumn";
	
	private String name;
	protected Map<Integer, MPhase> phases = new TreeMap<>();
	protected Set<MMetadata> metadata = new LinkedHashSet<>();
	protected Set<MGraphParameter> parameters = new LinkedHashSet<>();
	protected Set<MGraphParameterFile> parameterFiles = new LinkedHashSet<>();
	protected Set<MNote> notes = new LinkedHashSet<>();
	protected Set<MDictionaryEntry> dictionary = new LinkedHashSet<>();
	
	private Set<String> occupiedIDs = new HashSet<>();
	private Set<String> occupiedNames = new HashSet<>();

	public MGraph(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public Set<MMetadata> getMetadata() {
		return metadata;
	}
	
	public Set<MGraphParameter> getParameters() {
		return parameters;
	}
	
	public Set<MDictionaryEntry> getDictionary() {
		return dictionary;
	}
	
	public boolean containsParamater(String parameterName) {
		for (MGraphParameter param : parameters) {
			if (param.getName().equals(parameterName)) {
				return true;
			}
		}
		return false;
	}
	
	public Set<MGraphParameterFile> getParameterFiles() {
		return parameterFiles;
	}
	
	public Set<MNote> getNotes() {
		return notes;
	}

	public Map<Integer, MPhase> getPhases() {
		return phases;
	}
	
	private MPhase createPhase(int phaseNum) {
		if (phases.containsKey(phaseNum)) {
			throw new IllegalArgumentException("Cannot create phase, another phase with phaseNum " + phaseNum + " already exists in the graph.");
		}
		MPhase phase = new MPhase(this);
		phases.put(phaseNum, phase);
		return phase;
	}
	
	public MPhase getOrCreatePhase(int phaseNum) {
		MPhase phase = phases.get(phaseNum);
		if (phase == null) {
			phase = createPhase(phaseNum);
		}
		return phase;
	}
	
	public void addMetadata(MMetadata newMetadata) {
		// MMetadata does not override equals, so only the same instance counts as already present.
		if (metadata.contains(newMetadata)) {
			throw new IllegalArgumentException("Metadata already present in graph");
		}
		metadata.add(newMetadata);
	}
	
	public void removeMetadata(MMetadata toRemove) {
		if (!metadata.contains(toRemove)) {
			throw new IllegalArgumentException("Metadata is no present in graph");
		}
		metadata.remove(toRemove);
		// Frees the name so that later metadata can take it without a suffix.
		occupiedNames.remove(toRemove.getName());
	}
	
	String generateUniqueName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name can not be null");
		}
		name = StringUtils.normalizeName(name);
		String nameBase = name;
		int uniqueId = 1;
		// A numeric suffix after the last underscore is split off, and numbering continues from
		// it. For a normalized name orders_2 that is taken, the loop tries orders_2 again and then
		// returns orders_3; for a taken orders it returns orders_1. A non-numeric suffix, as in
		// order_items, keeps the whole name as the base.
		int uniqueIndex = name.lastIndexOf('_');
		if (uniqueIndex >= 0) {
			try {
				String uniqueString = name.substring(uniqueIndex + 1);
				uniqueId = Integer.parseInt(uniqueString);
				nameBase = name.substring(0, uniqueIndex);
			} catch (NumberFormatException e) {
				// no problem, use the default nameBase = name and uniqueId = 1
			}
		}
		String uniqueName = name;
		while (occupiedNames.contains(uniqueName)) {
			uniqueName = nameBase + "_" + (uniqueId++);
		}
		occupiedNames.add(uniqueName);
		return uniqueName;
	}
	
	void removeUniqueName(String name) {
		if (name != null) {
			occupiedNames.remove(name);
		}
	}
	
	public void addParameter(String name, String value, boolean dynamic) {
		parameters.add(new MGraphParameter(name, value, dynamic));
	}
	
	public void addParameterFile(String paramFileUrl) {
		parameterFiles.add(new MGraphParameterFile(paramFileUrl));
	}
	
	public void addNote(MNote note) {
		notes.add(note);
	}

	/**
	 * @param id
	 * @return  normalized unique id for the given graph element. 
	 */
	public String generateUniqueId(String id) {
		if (id == null) {
			throw new IllegalArgumentException("Id can not be null");
		}
		id = StringUtils.normalizeName(id);
		String uniqueId = id;
		int i = 1;
		// Unlike generateUniqueName, no existing numeric suffix is parsed, so a taken e_2 becomes
		// e_2_1.
		while (occupiedIDs.contains(uniqueId)) {
			uniqueId = id + "_" + (i++);
		}
		occupiedIDs.add(uniqueId);
		return uniqueId;
	}

	public void elementRemoved(MIdentifiable graphElement) {
		occupiedIDs.remove(graphElement.getId());
	}

	public MEdge getEdge(String edgeId) {
		// Phases are searched in ascending phase number and the first match wins; the result is
		// null when no phase has the id.
		for (MPhase phase : phases.values()) {
			MEdge edge = phase.getEdges().get(edgeId);
			if (edge != null) {
				return edge;
			}
		}
		return null;
	}

	public void initializeDictionaryForRejects() {
		// Adds two dictionary entries declared as maps of LONG values, keyed by the two constants
		// above.
		dictionary.add(new MDictionaryEntry(DICTIONARY_ERRORS_BY_STEP, "map", MMetadataFieldType.LONG.getName()));
		dictionary.add(new MDictionaryEntry(DICTIONARY_ERRORS_BY_COLUMN, "map", MMetadataFieldType.LONG.getName()));
	}
	
}
