/*
 * Turns user-entered values into literal text for generated expressions and reads such literals
 * back. createConstant first checks the value against the target field type, with dates converted
 * by StepDatetimeUtils instead. It then escapes and quotes strings and appends an L or D suffix to
 * numbers. parseCTLConstantToLong and parseCTLConstantToDecimal undo that suffix. A failed check
 * either throws GenericConversionException or, when a step is given, is reported on that step's
 * property. createProperties builds the sorted key/value maps that steps serialize to.
 */
package org.aldetec.wrangler.job.model.step;

import java.math.BigDecimal;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.aldetec.util.string.StringUtils;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.exception.GenericConversionException;
import org.aldetec.wrangler.job.model.format.WPrimitiveType;

public class StepUtils {

    /**
     * Creates new map of user properties with values from given array. Values at some position are treated as
     * property names, next values as property values and so on.
     *
     * @param strings
     * @return
     */
    public static SortedMap<String, String> createProperties(String... strings) {
        // Pairs are read as key, value, key, value, so ("a", "1", "b") is rejected. A repeated key
        // keeps the value from its last pair, because put overwrites.
        if (strings == null || strings.length % 2 == 1) {
            throw new IllegalArgumentException("argument must be an array of even length");
        }

        // A TreeMap keeps the keys in natural order, so serialized properties come out sorted
        // whatever order the caller passes them in.
        TreeMap<String, String> properties = new TreeMap<>();
        for (int i = 0; i < strings.length; i += 2) {
            properties.put(strings[i], strings[i + 1]);
        }
        return properties;
    }

    public static String createConstant(MMetadataFieldType datatype, String userConstant) {
        // Without a step there is nowhere to report a bad value, so an invalid constant ends in
        // GenericConversionException.
        return createConstant(datatype, userConstant, null, null);
    }

    public static String createConstant(MMetadataFieldType datatype, String userConstant, WStep step, String propertyName) {
        // The catch covers the explicit throw below, any IllegalArgumentException from the date
        // conversion, and the unknown-type case in isValueValidForType. All three lead to the same
        // error message.
        try {
            // converts LocalDateTime value to Date value
            if (datatype == MMetadataFieldType.DATE) {
                userConstant = StepDatetimeUtils.convertLocalDateTimeToCTLConstant(userConstant);
            } else if (! isValueValidForType(userConstant, datatype)) {
                throw new IllegalArgumentException("constant not valid for type");
            }
        } catch (IllegalArgumentException e) {
            if (step == null) {
                throw new GenericConversionException(getConstantErrorMessage(userConstant, datatype));
            }
            // With a step the error goes to that step under propertyName, and formatting then
            // continues with the value unchanged.
            step.reportConversionError(getConstantErrorMessage(userConstant, datatype), propertyName);
        }

        if (datatype == MMetadataFieldType.STRING) {
            // first escape backslashes and quotes and then quote the string
            userConstant = userConstant.replace("\\", "\\\\");
            userConstant = userConstant.replace("\"", "\\\"");
            userConstant = StringUtils.quote(userConstant);
        }

        // For example 42 as LONG becomes 42L and 1.5 as DECIMAL becomes 1.5D, while dates,
        // booleans and strings get no suffix.
        userConstant = addConstantSuffix(userConstant, datatype);

        return userConstant;
    }

    public static String createRegexConstant(String userPattern) {
        // escape apostrophes and then apostrophe the string
        userPattern = userPattern.replace("'", "\\'");

        return StringUtils.apostrophe(userPattern);
    }

    /**
     * Reverses the LONG suffix, so "42L" and "42" both give 42. A parse failure is rethrown as
     * IllegalArgumentException, the same exception type the rest of this class uses for bad
     * values.
     */
    public static Long parseCTLConstantToLong(String value) {
        try {
            if (value.endsWith("L")) {
                value = value.substring(0, value.length() - 1);
            }
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reverses the DECIMAL suffix: "1.5D" gives 1.5, and a plain "1.5" is also accepted.
     */
    public static BigDecimal parseCTLConstantToDecimal(String value) {
        try {
            if (value.endsWith("D")) {
                value = value.substring(0, value.length() - 1);
            }
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean isValueValidForType(String value, MMetadataFieldType datatype) {
        switch (datatype) {
        case DATE:
            return isPossibleDateLiteral(value);
        case BOOLEAN:
            return isPossibleBooleanLiteral(value);
        case LONG:
            return isPossibleLongLiteral(value);
        case DECIMAL:
            return isPossibleDecimalLiteral(value);
        case STRING:
            // Any text is a valid string constant, so STRING values are only escaped, never
            // rejected.
            return true;
        default:
            throw new IllegalArgumentException("Unknown type: " + datatype.getName());
        }
    }
    private static String addConstantSuffix(String userConstant, MMetadataFieldType datatype) {
        switch (datatype) {
        case DATE:
        case BOOLEAN:
        case STRING:
            return userConstant;
        case LONG:
            return userConstant + "L";
        case DECIMAL:
            return userConstant + "D";
        default:
            throw new IllegalArgumentException("Unknown type: " + datatype.getName());
        }
    }

    private static boolean isPossibleBooleanLiteral(String userConstant) {
        // Only the exact lowercase words match, so "True" or " true" fail.
        return userConstant.equals("true") || userConstant.equals("false");
    }

    /**
     * Relies on Long.parseLong, so values outside the long range such as 9223372036854775808 fail.
     * A null value returns true.
     */
    private static boolean isPossibleLongLiteral(String value) {
        if (value != null) {
            try {
                Long.parseLong(value);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows an optional minus sign followed by digits with an optional point and fraction ("12",
     * "12.", "-12.5") or a point and digits (".5"). Exponents, a plus sign and grouping separators
     * do not match.
     */
    private final static Pattern DECIMAL_REGEXP = Pattern.compile("^-?([0-9]+\\.?[0-9]*|\\.[0-9]+)$");

    private static boolean isPossibleDecimalLiteral(String value) {
        return DECIMAL_REGEXP.matcher(value).matches();
    }

    private static boolean isPossibleDateLiteral(String value) {
        // A value counts as a date exactly when the same conversion createConstant uses on dates
        // does not throw.
        try {
            StepDatetimeUtils.convertLocalDateTimeToCTLConstant(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String getConstantErrorMessage(String userConstant, MMetadataFieldType targetDataType) {
        // The message names the column type through WPrimitiveType, so the user sees the step's
        // type names rather than the graph type.
        String wranglerColumnTypeName = WPrimitiveType.fromGraphType(targetDataType).getName();
        return "Value " + StringUtils.quote(userConstant) + " cannot be applied to column because it does not represent " +
                StringUtils.quote(wranglerColumnTypeName) + " value";
    }
}
