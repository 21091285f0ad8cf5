/*
 * Holds one wrangler job: its name, creation and modification times, ordered lists of source
 * references, target references, stages and target mappers, and a format table. The lists start
 * empty and grow only through the varargs add methods, while the getters hand out the live lists.
 * init may run once, after a format table has been set, and numbers the stages from 1 in list
 * order. Each convert variant and checkConfig builds a fresh JobModelConverter over this job, so
 * no converter state carries over between calls.
 */
package org.aldetec.wrangler.job.model;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldetec.wrangler.SourceCacheProvider;
import org.aldetec.wrangler.WranglerMetadataProvider;
import org.aldetec.wrangler.job.model.format.WFormatTable;
import org.aldetec.wrangler.job.model.source.WSourceReference;
import org.aldetec.wrangler.job.model.target.WTargetMapper;
import org.aldetec.wrangler.job.model.target.WTargetReference;

public class WJob extends WIdentifiableElement implements Named {

	private String name;
	private OffsetDateTime created;
	private OffsetDateTime modified;
	private List<WSourceReference> sources = new ArrayList<>();
	private List<WTargetReference> targets = new ArrayList<>();
	private List<WStage> stages = new ArrayList<>();
	private List<WTargetMapper> targetMappers = new ArrayList<>();
	private WFormatTable formatTable;
	
	/**
	 * Set by init and never cleared, so a job can be initialized at most once.
	 */
	private boolean initialized = false;
	
	public WJob(String name) {
		super();
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OffsetDateTime getCreated() {
		return created;
	}

	public void setCreated(OffsetDateTime created) {
		this.created = created;
	}

	public OffsetDateTime getModified() {
		return modified;
	}

	public void setModified(OffsetDateTime modified) {
		this.modified = modified;
	}

	/**
	 * Returns the backing list itself, so changes made by the caller go straight into the job.
	 */
	public List<WSourceReference> getSources() {
		return sources;
	}

	/**
	 * Appends in argument order; a call with no arguments leaves the list unchanged.
	 */
	public void addSources(WSourceReference... sources) {
		this.sources.addAll(Arrays.asList(sources));
	}

	public List<WTargetReference> getTargets() {
		return targets;
	}

	public void addTargets(WTargetReference... targets) {
		this.targets.addAll(Arrays.asList(targets));
	}

	public List<WStage> getStages() {
		return stages;
	}

	public void addStages(WStage... stages) {
		this.stages.addAll(Arrays.asList(stages));
	}

	public WFormatTable getFormatTable() {
		return formatTable;
	}

	public void setFormatTable(WFormatTable formatTable) {
		this.formatTable = formatTable;
	}

	public List<WTargetMapper> getTargetMappers() {
		return targetMappers;
	}

	public void addTargetMappers(WTargetMapper... targetMappers) {
		this.targetMappers.addAll(Arrays.asList(targetMappers));
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Both checks fail before anything changes, but the flag is set before stages are numbered, so
	 * if a stage's init throws, the job still counts as initialized.
	 */
	public void init() {
		if (isInitialized()) {
			throw new IllegalStateException("job is already initialized");
		}
		if (formatTable == null) {
			throw new IllegalStateException("job is missing a format table");
		}
		this.initialized = true;
		
		// Numbers follow list order: with three stages they receive 1, 2 and 3, and stages added
		// after init get no number.
		int stageNum = 1;
		for (WStage stage : stages) {
			stage.init(stageNum);
			stageNum++;
		}
	}

	/**
	 * Plain conversion, with none of the mapping, dry run or preview options switched on.
	 */
	public JobModelConverter.JobConversionResult convert(WranglerMetadataProvider provider, String contextUrl) {
		return new JobModelConverter(this, provider, contextUrl).convert();
	}

	/**
	 * Only this variant passes username and serverInfo, and it enables mapping on the converter
	 * before converting.
	 */
	public JobModelConverter.JobConversionResult convertForMapping(WranglerMetadataProvider provider, String contextUrl, String username, String serverInfo) {
		return new JobModelConverter(this, provider, contextUrl, username, serverInfo).enableMapping().convert();
	}

	public JobModelConverter.JobConversionResult convertForDryRun(WranglerMetadataProvider provider, String contextUrl) {
		return new JobModelConverter(this, provider, contextUrl).enableDryRun().convert();
	}

	/**
	 * The stage and step limits and the cache provider go to the converter's constructor, which
	 * decides how they are used.
	 */
	public JobModelConverter.JobConversionResult convertForPreview(WranglerMetadataProvider provider, String contextUrl, int toStage, int toStep, SourceCacheProvider cacheProvider) {
		return new JobModelConverter(this, provider, contextUrl, toStage, toStep, cacheProvider).convert();
	}

	/**
	 * Builds the converter the same way as convert but returns its configuration check instead of
	 * a conversion.
	 */
	public WranglerCheckConfig checkConfig(WranglerMetadataProvider provider, String contextUrl) {
		return new JobModelConverter(this, provider, contextUrl).checkConfig();
	}

}
