/*
 * Describes how much of a value stays unmasked: NONE with length 0, or NUMBER with a given length.
 * serialize writes "NONE" or "NUMBER:n", and deserialize checks the segment count for the
 * selection and parses n as an int.
 */
package org.aldetec.wrangler.job.model.step.property;

/**
 * This is a model of a (de)serializer for step property with 2 segments: selection [and value].
 * - selection: "NONE" or "NUMBER"
 * - value, if selection is "NUMBER"
 * 
 * Examples of correct values: "NONE", "NUMBER:1"
 * 
 *
 */
public class MaskSuffix extends DelimitedProperty {

    public enum Selection {
        NONE, NUMBER
    }

    private Selection selection;

    private int unmaskedLength;

    public MaskSuffix() {
        this.selection = Selection.NONE;
        this.unmaskedLength = 0;
    }

    public MaskSuffix(int unmaskedLength) {
        this.selection = Selection.NUMBER;
        this.unmaskedLength = unmaskedLength;
    }

    public Selection getSelection() {
    	return selection;
    }

    public int getUnmaskedLength() {
    	return unmaskedLength;
    }

	public static String serialize(MaskSuffix maskSuffix) {
		String result = maskSuffix.selection.name();

		// Only NUMBER gets a second segment; NONE is written as its bare name.
		if (maskSuffix.selection == Selection.NUMBER) {
			result = serialize(result, Integer.toString(maskSuffix.unmaskedLength));
		}

		return result;
	}

	public static MaskSuffix deserialize(String value) {
		String[] segments = parseSegments(value);

		Selection selection = getEnumValue(Selection.class, segments[0]);
		MaskSuffix maskSuffix = null;

		if (selection == Selection.NONE) {
			// NONE must stand alone, so "NONE:3" fails.
			if (segments.length != 1) {
				throw new IllegalArgumentException("Invalid value '" + value + "'");
			}

			maskSuffix = new MaskSuffix();
		} else {
			// NUMBER needs a length, so a bare "NUMBER" fails; "NUMBER:" is already rejected by
			// parseSegments.
			if (segments.length != 2) {
				throw new IllegalArgumentException("Invalid value '" + value + "' - unmaskedLength not specified");
			}
			try {
				// "NUMBER:1" gives length 1; text that Integer.parseInt cannot read, such as
				// "NUMBER:x", is rethrown as IllegalArgumentException.
				maskSuffix = new MaskSuffix(Integer.parseInt(segments[1]));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid value '" + value + "' - unmaskedLength is not integer");
			}

		}

		return maskSuffix;
	}

}
