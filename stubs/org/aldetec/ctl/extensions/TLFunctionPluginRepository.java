// Stand-in for the engine's CTL function plugin repository: the table of library functions (those the Wrangler steps
// and generator emit, the internal w__* functions and common ones users write) with their signatures.
package org.aldetec.ctl.extensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TLFunctionPluginRepository {

	private static final String[] SIGNATURES = {
			// internal Wrangler functions
			"w__getFieldAsString(record, string):string", "w__getRawValue(record, string):variant",
			"w__getExceptionMessage(exc):string", "w__isError(record, string):boolean",
			"w__isStorageError(record, string):boolean", "w__isRejectError(record, string):boolean",
			"w__removeError(record, string):void", "w__copyError(record, string, record, string):void",
			"w__markRuntimeError(record, record, string, exc, list, integer, string):void",
			"w__markRuntimeError(record, record, string, exc, list, string, integer, string):void",
			"w__markInvalidFieldUsageError(record, record, string, string, list, integer, string):void",
			"w__markInvalidFieldUsageError(record, record, string, string, list, string, integer, string):void",
			"w__markRejectError(record, record, string, string, list, integer, string):void",
			"w__markErrorRepeated(record, record, string, exc, list, integer, string):void",
			"w__markStorageError(record, string, variant, string):void", "w__getErrorMessage(record, string):string",
			"w__getErrorStep(record, string):string", "w__maskText(string, string, string, integer):string",
			// strings
			"length(string):integer", "length(list):integer", "length(map):integer", "length(record):integer",
			"isEmpty(string):boolean", "isEmpty(list):boolean", "isEmpty(map):boolean", "isBlank(string):boolean",
			"trim(string):string", "lowerCase(string):string", "upperCase(string):string", "properCase(string):string",
			"getAlphanumericChars(string):string", "normalizeWhitespaces(string):string",
			"removeBlankSpace(string):string", "removeDiacritic(string):string", "removeNonAscii(string):string",
			"removeNonPrintable(string):string", "left(string, integer):string", "right(string, integer):string",
			"substring(string, integer, integer?):string", "lpad(string, integer, string?):string",
			"rpad(string, integer, string?):string", "replace(string, string, string):string",
			"matches(string, string):boolean", "split(string, string, integer?):string[]", "join(string, list):string",
			"concat(string...):string", "indexOf(string, string, integer?):integer", "contains(string, string):boolean",
			"startsWith(string, string):boolean", "endsWith(string, string):boolean", "reverse(string):string",
			"isNumber(string):boolean", "isInteger(string):boolean", "isLong(string):boolean", "isDecimal(string):boolean",
			"isDate(string, string, string?, string?):boolean", "charAt(string, integer):string",
			"validateCreditCard(string, boolean):string", "validateEmail(string, boolean):string",
			"validatePhoneNumber(string, string, boolean):string",
			// lists and records
			"append(list, any):list", "containsValue(list, any):boolean", "containsValue(map, any):boolean",
			"containsKey(map, any):boolean", "getValue(record, string):variant", "setValue(record, string, any):void",
			"getValue(record, integer):variant", "setValue(record, integer, any):void", "getFieldName(record, integer):string",
			"getFieldLabel(record, integer):string", "getFieldType(record, integer):string", "getFieldIndex(record, string):integer",
			"getFieldProperties(record, integer):map[string,string]", "getValueAsString(record, integer):string",
			"getValueAsString(record, string):string", "isNull(record, integer):boolean", "isNull(record, string):boolean",
			// conversions
			"str2decimal(string, string?, string?):decimal", "str2long(string, string?, string?):long",
			"str2integer(string, string?, string?):integer", "str2double(string, string?, string?):number",
			"str2bool(string):boolean", "str2date(string, string, string?, string?):date",
			"date2str(date, string, string?, string?):string", "num2str(num, string?, string?):string",
			"toString(any):string", "long2date(long):date", "date2long(date):long", "decimal2long(decimal):long",
			"decimal2integer(decimal):integer", "decimal2double(decimal):number", "double2long(number):long",
			"double2integer(number):integer", "long2integer(long):integer", "bool2num(boolean):integer",
			// numbers
			"pow(number, number):number", "exp(num):number", "log(num):number", "log10(num):number",
			"sqrt(num):number", "abs(N):N", "ceil(N):N", "floor(N):N", "round(num):long", "round(N, integer):N",
			"max(N, N):N", "min(N, N):N", "random():number", "randomInteger(integer, integer):integer",
			"randomLong(long, long):long", "setRandomSeed(long):void", "addNoise(long, long):long",
			"addNoise(decimal, num):decimal", "addNoise(date, long, unit):date",
			// dates
			"today():date", "extractDate(date):date", "extractTime(date):date", "trunc(date):date",
			"dateAdd(date, long, unit):date", "dateDiff(date, date, unit):long", "getYear(date, string?):integer",
			"getMonth(date, string?):integer", "getDay(date, string?):integer", "getHour(date, string?):integer",
			"getMinute(date, string?):integer", "getSecond(date, string?):integer",
			"getMillisecond(date, string?):integer", "getDayOfWeek(date, string?):integer",
			// other
			"isnull(any):boolean", "nvl(T, T):T", "nvl2(any, T, T):T", "iif(boolean, T, T):T",
			"getParamValue(string):string", "getComponentProperty(string):string", "raiseError(string):void",
			"printErr(any):void" };

	private static final Map<String, List<TLFunctionDescriptor>> FUNCTIONS = new LinkedHashMap<>();

	static {
		for (String signature : SIGNATURES) {
			TLFunctionDescriptor descriptor = new TLFunctionDescriptor(signature);
			FUNCTIONS.computeIfAbsent(descriptor.getName(), k -> new ArrayList<>()).add(descriptor);
		}
	}

	public static Map<String, List<TLFunctionDescriptor>> getAllFunctions() {
		return Collections.unmodifiableMap(FUNCTIONS);
	}
}
