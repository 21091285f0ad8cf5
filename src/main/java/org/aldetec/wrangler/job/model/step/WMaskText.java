/*
 * Defines a column step that masks characters of one column. It holds three settings: which
 * character group to mask, the masking string and a suffix setting. When the job becomes a graph
 * it emits a w__maskText call over the input column. The three settings are saved to and restored
 * from string properties. The group is stored in properties by its label but passed to the
 * generated expression by its constant name, so both must stay stable for saved jobs and generated
 * code to agree.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.job.model.JobModelConverter;
import org.aldetec.wrangler.job.model.step.property.MaskSuffix;

/**
 * Step that replaces characters with masking character
 */
public class WMaskText extends AbstractTransformationStep {
	
	/**
	 * Decides which characters count as maskable; contains tests a single char against the group,
	 * and labels map back to groups for saved properties.
	 */
	public enum CharGroup {

		ALL ("All characters"),
		ALPHANUMERIC ("Letters and digits"),
		LETTERS ("Letters only"),
		DIGITS ("Digits only");
		
		private String label;

		private CharGroup(String label) {
			this.label = label;
		}
		
		public String getLabel() {
			return label;
		}

		/**
		 * ALL and any constant without its own case fall to default and match every character. The
		 * other tests use Character, so letters and digits outside Latin also match.
		 */
		public boolean contains(char ch) {
			switch (this) {
			case ALPHANUMERIC:
				return Character.isLetterOrDigit(ch);
			case LETTERS:
				return Character.isLetter(ch);
			case DIGITS:
				return Character.isDigit(ch);
			case ALL:
			default:
				return true;
			}
		}
		
		/**
		 * Exact, case-sensitive lookup over all groups. A null or unknown label, such as "letters
		 * only", throws IllegalArgumentException, which makes fromProperties fail on a bad
		 * charsToMask value.
		 */
		public static CharGroup fromLabel(String label) {
			for (CharGroup group: values()) {
				if (group.label.equals(label)) {
					return group;
				}
			}
			throw new IllegalArgumentException("Unknown label '" + label + "'");
		}
		
	}
	
	public static final String STEP_TYPE = "MASK_TEXT";
	
	public static final String PROPERTY_CHARS_TO_MASK = "charsToMask";
	public static final String PROPERTY_MASKING_CHAR = "maskingChar";
	public static final String PROPERTY_MASK_SUFFIX = "maskSuffix";
	
	private CharGroup charsToMask;
	private String maskingChar;
	private MaskSuffix maskSuffix;
	
	public void setCharsToMask(CharGroup charsToMask) {
		this.charsToMask = charsToMask;
	}
	
	public void setMaskingChar(String maskingChar) {
		this.maskingChar = maskingChar;
	}
	
	public void setMaskSuffix(MaskSuffix maskSuffix) {
		this.maskSuffix = maskSuffix;
	}

	/**
	 * For column card, group DIGITS, masking string "*" and a suffix with unmasked length 4 this
	 * emits w__maskText($card, "DIGITS", "*", 4). All three settings must be set before
	 * conversion.
	 */
	@Override
	public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
		return convert(inputEdge, conversionContext, "w__maskText($" + inputColumnName + ", \"" + charsToMask.name() + "\", \"" + maskingChar + "\", " + maskSuffix.getUnmaskedLength()  + ")");
	}

	@Override
	public String getType() {
		return STEP_TYPE;
	}

	@Override
	public SortedMap<String, String> toProperties() {
		SortedMap<String,String> properties = super.toProperties();
		// The label, not the constant name, is what gets saved, and fromProperties reads it back
		// through fromLabel.
		properties.put(PROPERTY_CHARS_TO_MASK, charsToMask.getLabel());
		properties.put(PROPERTY_MASKING_CHAR, maskingChar);
		properties.put(PROPERTY_MASK_SUFFIX, MaskSuffix.serialize(maskSuffix));
		return properties;
	}
	
	public static WStep fromProperties(Map<String,String> properties) {
		WMaskText step = new WMaskText();
		// The shared column properties are restored first, then this step's own settings.
		fromProperties(step, properties);
		step.setCharsToMask(CharGroup.fromLabel(properties.get(PROPERTY_CHARS_TO_MASK)));
		step.setMaskingChar(properties.get(PROPERTY_MASKING_CHAR));
		step.setMaskSuffix(MaskSuffix.deserialize(properties.get(PROPERTY_MASK_SUFFIX)));
		return step;
	}

}
