/*
 * Parses a string column into a date using a configured format, locale and time zone, all three
 * passed to str2date as string constants. The three settings are written by toProperties and read
 * back by fromProperties, so a saved step rebuilds with the same parse rules.
 */
package org.aldetec.wrangler.job.model.step;

import java.util.Map;
import java.util.SortedMap;

import org.aldetec.wrangler.graph.model.MEdge;
import org.aldetec.wrangler.graph.model.MMetadataFieldType;
import org.aldetec.wrangler.job.model.JobModelConverter;

public class WConvertString2Date extends AbstractTransformationStep {

    public static final String STEP_TYPE = "STRING_TO_DATE";
    
    public static final String PROPERTY_FORMAT_NAME = "format";
    public static final String PROPERTY_LOCALE_NAME = "locale";
    public static final String PROPERTY_TIMEZONE_NAME = "timezone";
    
    private String format;
    private String locale;
    private String timezone;
    
    public WConvertString2Date() {
        super();
    }
    
    public void setFormat(String format) {
        this.format = format;
    }
    
    public void setLocale(String locale) {
        this.locale = locale;
    }
    
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
    
    @Override
    public MEdge.BetweenStepEdge convertToGraph(MEdge.BetweenStepEdge inputEdge, JobModelConverter.ConversionContext conversionContext) {
        // Each setting goes through String.valueOf, so an unset one becomes the text "null" rather
        // than a null reference. Example: column "s" with format "dd.MM.yyyy", locale "de" and
        // timezone "UTC" gives str2date($s, followed by those three values as constants from
        // StepUtils.createConstant.
        return convert(inputEdge, conversionContext, "str2date($" + inputColumnName + ", "
                + StepUtils.createConstant(MMetadataFieldType.STRING, String.valueOf(format)) + ", "
                + StepUtils.createConstant(MMetadataFieldType.STRING, String.valueOf(locale)) + ", "
                + StepUtils.createConstant(MMetadataFieldType.STRING, String.valueOf(timezone)) + ")", MMetadataFieldType.DATE);
    }

    @Override
    public String getType() {
        return STEP_TYPE;
    }
    
    @Override
    public SortedMap<String, String> toProperties() {
        SortedMap<String, String> mergedProperties = super.toProperties();
        mergedProperties.put(PROPERTY_FORMAT_NAME, format);
        mergedProperties.put(PROPERTY_LOCALE_NAME, locale);
        // The key is "timezone", a step property name, distinct from the "timeZone" key read from
        // field properties in other steps.
        mergedProperties.put(PROPERTY_TIMEZONE_NAME, timezone);
        return mergedProperties;
    }
    
    public static WStep fromProperties(Map<String, String> properties) {
        WConvertString2Date step = new WConvertString2Date();
        // Inherited properties are restored first, then the three date settings from their own
        // keys.
        fromProperties(step, properties);
        step.setFormat(properties.get(PROPERTY_FORMAT_NAME));
        step.setLocale(properties.get(PROPERTY_LOCALE_NAME));
        step.setTimezone(properties.get(PROPERTY_TIMEZONE_NAME));
        return step;
    }

}
