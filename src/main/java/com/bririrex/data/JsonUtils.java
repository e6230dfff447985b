/*
 * Wraps fastjson with null-tolerant helpers over untyped values. Parse and Encode return null
 * instead of throwing. Typed getters look a value up by index through objectAtIndex or by key
 * through get, then a parseX step converts any boxed number and falls back to the caller's default
 * for null or an unlisted type. Reads also accept ArrayList and HashMap. Setters do nothing on a
 * wrong container type, a null key or an index out of range, so callers get no signal that a write
 * was skipped.
 */
package com.bririrex.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/*
 * All indexes and keys DO NOT need to exists when using '.get' method
 */

public class JsonUtils {
	/**
	 * Codes returned by getType; TYPE_JSON covers both arrays and objects.
	 */
	public static final int TYPE_UNKNOW   = 0;
	public static final int TYPE_INTEGER  = 1;
	public static final int TYPE_FLOAT    = 2;
	public static final int TYPE_JSON     = 3;
	public static final int TYPE_STRING   = 4;

	/**
	 * Supplies the UTF-8 decoder used by the byte[] Parse.
	 */
	private static final Charset utf8 = Charset.forName("UTF-8");
	
	// parse
	public static Object Parse(String text) {
		if (text != null)
			try {
				// Returns a JSONObject, a JSONArray or a boxed scalar; a null argument and a parse
				// error both give null.
				return JSON.parse(text);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}
	
	public static Object Parse(byte[] bytes) {
		if (bytes != null)
			try {
				return JSON.parse(bytes, 0, bytes.length, utf8.newDecoder());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}
	
	// encode
	public static String Encode(Object json) {
		if (json != null)
			try {
				return JSON.toJSONString(json);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}
	
	// generate (an array or an object) empty JSON
	public static Object New(boolean bArray) {
		return bArray ? new JSONArray() : new JSONObject();
	}
		
	// return the length of an json-array or an json-object
	public static int length(Object obj) {
		// Stays 0 for null and for any other type, including strings and numbers.
		int count = 0;
		if (obj != null) {
			if (obj instanceof JSONArray)        count = ((JSONArray)obj).size();
			else if (obj instanceof JSONObject)  count = ((JSONObject)obj).size();
			else if (obj instanceof ArrayList<?>) count = ((ArrayList<?>)obj).size();
			else if (obj instanceof HashMap<?, ?>) count = ((HashMap<?, ?>)obj).size();
		}
		return count;
	}

	// return the key-name of an json-object or json-map at given index
	public static String GetKeyAtIndex(Object obj, int index) {
		// Index order follows the key set's iteration order; all keys are copied on each call, and
		// null comes back for a null or non-map value or an index out of range.
		if (obj != null) {
			Set<String> keyset = null;
			if (obj instanceof JSONObject) 
				keyset  = ((JSONObject)obj).keySet();
			else if (obj instanceof HashMap<?, ?>) 
				keyset  = ((HashMap<String, ?>)obj).keySet();
			if (keyset != null) {
				String[] keys = keyset.toArray(new String[0]);
				if (keys != null && index >= 0 && index < keys.length)
					return keys[index];
			}
		}
		return null;
	}

	// get type (TYPE_X)
	static int getType(Object json) {
		// Boolean counts as TYPE_INTEGER, matching parseInt, which maps true to 1; null or any
		// other class gives TYPE_UNKNOW.
		if (json != null) {
			// array, object
			if (json instanceof JSONObject || json instanceof JSONArray)
				return TYPE_JSON;
			// int, bool
			if (json instanceof Byte || 
				json instanceof Short || 
				json instanceof Boolean  ||
				json instanceof Integer || 
				json instanceof Long || 
				json instanceof BigInteger)
				return TYPE_INTEGER;
			// float
			if (json instanceof Float || 
				json instanceof Double || 
				json instanceof BigDecimal)
				return TYPE_FLOAT;
			// string
			if (json instanceof String)
				return TYPE_STRING;
		}
		return TYPE_UNKNOW;
	}
	
	// get object from a json-array by index
	static Object objectAtIndex(Object json, int index) {
		// Only JSONArray and ArrayList are indexed here; an index out of range gives null rather
		// than an exception.
		if (json != null) {
			if (json instanceof JSONArray) {
				if (index >= 0 && index < ((JSONArray)json).size())
					return ((JSONArray)json).get(index);
			} else if (json instanceof ArrayList<?>) {
				if (index >= 0 && index < ((ArrayList<?>)json).size())
					return ((ArrayList<?>)json).get(index);
			}
		}
		return null;
	}
	
	// get object from a json-object by key
	static Object get(Object json, String key) {
		// Only JSONObject and HashMap are read; anything else gives null.
		if (json != null && key != null) {
			if (json instanceof JSONObject)  return ((JSONObject)json).get(key); 
			if (json instanceof HashMap<?, ?>) return ((HashMap<?, ?>)json).get(key);
		}
		return null;
	}

	// parse
	static int parseInt(Object obj, int defaultValue) {
		// Narrows any numeric box: Long 4294967297 gives 1 (its low 32 bits), Double 3.9 gives 3
		// and true gives 1. A String goes through Integer.valueOf, so "12" gives 12 but "1.5" or
		// "" throws NumberFormatException; the default is used only for null or an unlisted type.
		if (obj instanceof Byte)       return ((Byte)obj).byteValue();
		if (obj instanceof Short)      return ((Short)obj).shortValue();
		if (obj instanceof Boolean)    return ((Boolean)obj)?1:0;
		if (obj instanceof Integer)    return ((Integer)obj).intValue();
		if (obj instanceof Long)       return ((Long)obj).intValue();
		// BigInteger goes through longValue and then keeps the low 32 bits.
		if (obj instanceof BigInteger) return (int)((BigInteger)obj).longValue();
		
		if (obj instanceof Float)      return ((Float)obj).intValue();
		if (obj instanceof Double)     return ((Double)obj).intValue();
		// BigDecimal goes through double, so the fraction is cut toward zero.
		if (obj instanceof BigDecimal) return (int)((BigDecimal)obj).doubleValue();

		if (obj instanceof String)     return Integer.valueOf((String)obj);
		
		return defaultValue;
	}
	
	/**
	 * Same rules as parseInt at 64 bits; Float and Double are cut toward zero.
	 */
	static long parseLong(Object obj, long defaultValue) {
		if (obj instanceof Byte)       return ((Byte)obj).byteValue();
		if (obj instanceof Short)      return ((Short)obj).shortValue();
		if (obj instanceof Boolean)    return ((Boolean)obj)?1:0;
		if (obj instanceof Integer)    return ((Integer)obj).intValue();
		if (obj instanceof Long)       return (Long)obj;
		if (obj instanceof BigInteger) return ((BigInteger)obj).longValue();
		
		if (obj instanceof Float)      return ((Float)obj).longValue();
		if (obj instanceof Double)     return ((Double)obj).longValue();
		if (obj instanceof BigDecimal) return (long)((BigDecimal)obj).doubleValue();

		if (obj instanceof String)     return Long.valueOf((String)obj); 
		
		return defaultValue;
	}
	
	/**
	 * Every number widens to double; a String goes through Double.valueOf and throws on text that
	 * is not a number.
	 */
	static double parseDouble(Object obj, double defaultValue) {
		if (obj instanceof Byte)       return ((Byte)obj).byteValue();
		if (obj instanceof Short)      return ((Short)obj).shortValue();
		if (obj instanceof Boolean)    return ((Boolean)obj)?1:0;
		if (obj instanceof Integer)    return ((Integer)obj).intValue();
		if (obj instanceof Long)       return ((Long)obj).longValue();
		if (obj instanceof BigInteger) return ((BigInteger)obj).longValue();
		
		if (obj instanceof Float)      return ((Float)obj).floatValue();
		if (obj instanceof Double)     return (Double)obj;
		if (obj instanceof BigDecimal) return ((BigDecimal)obj).doubleValue();
		
		if (obj instanceof String)     return Double.valueOf((String)obj);
		
		return defaultValue;
	}
	
	static Object parseObject(Object obj) {
		
		// Identity step, so getObject returns the stored value as it is, with no copy or
		// conversion.
		return obj;
	}
	
	static String parseString(Object obj, String defaultValue) {
		// Only an actual String is returned; a stored number such as 5 gives the default, not "5".
		if (obj instanceof String) return (String)obj;
		
		return defaultValue;
	}
	
	// get type by index in a json-array
	public static int getType(Object json, int index) {
		return getType(objectAtIndex(json, index));
	}

	// get type by key in a json-object
	public static int getType(Object json, String key) {
		return getType(get(json, key));
	}

	// get integer by index in a json-array
	public static int getInteger(Object json, int index, int defaultValue) {
		return parseInt(objectAtIndex(json, index), defaultValue);
	}

	// get integer by key in a json-object
	public static int getInteger(Object json, String key, int defaultValue) {
		return parseInt(get(json, key), defaultValue);
	}

	// get long integer by index in a json-array
	public static long getLong(Object json, int index, long defaultValue) {
		return parseLong(objectAtIndex(json, index), defaultValue);		
	}

	// get long integer by key in a json-object
	public static long getLong(Object json, String key, long defaultValue) {
		return parseLong(get(json, key), defaultValue);
	}

	// get double by index in a json-array
	public static double getDouble(Object json, int index, double defaultValue) {
		return parseDouble(objectAtIndex(json, index), defaultValue);
	}

	// get double by key in a json-object
	public static double getDouble(Object json, String key, double defaultValue) {
		return parseDouble(get(json, key), defaultValue);
	}

	// get string by index in a json-array
	public static String getString(Object json, int index, String defaultValue) {
		return parseString(objectAtIndex(json, index), defaultValue);
	}

	// get string by key in a json-object
	public static String getString(Object json, String key, String defaultValue) {
		return parseString(get(json, key), defaultValue);
	}

	// get object by index in a json-array
	public static Object getObject(Object json, int index) {
		return parseObject(objectAtIndex(json, index));
	}

	// get object by key in a json-object
	public static Object getObject(Object json, String key) {
		return parseObject(get(json, key));
	}

	// remove the value of a json-object at given key
	public static void remove(Object json, String key) {
		// Only a JSONObject is changed; a HashMap is left untouched.
		if (json != null && key != null && json instanceof JSONObject) {
			((JSONObject)json).remove(key);
		}
	}
	
	// remove the element of a json-array at given index
	public static void remove(Object json, int index) {
		if (json != null) {
			if (json instanceof JSONArray) {
				if (index >= 0 && index < ((JSONArray)json).size())
					((JSONArray)json).remove(index);
			} else if (json instanceof List<?>) {
				if (index >= 0 && index < ((List<?>)json).size())
					((List<?>)json).remove(index);
			}
		}
	}
	
	// add object at the end of json-array
	public static void add(Object obj, Object array) {
		// A null element is skipped, so add never appends null.
		if (array != null && obj != null) {
			if (array instanceof JSONArray)
				((JSONArray)array).add(obj);
			else if (array instanceof List<?>)
				((List<Object>)array).add(obj);
		}
	}

	// add all objects of list at the end of json-array
	public static void addAll(Object list, Object array) {
		if (array != null && list != null) {
			// Copies element by element through getObject by index, so a JSONObject source has a
			// length but adds only nulls, which add skips.
			int count = JsonUtils.length(list);
			for (int i = 0; i < count; i++)
				add(JsonUtils.getObject(list, i), array);
		}
	}
	
	// insert object into a json-array at given index
	public static void insert(Object json, Object value, int index) {
		if (json != null && value != null && json instanceof JSONArray) {
			// An index equal to the size appends; a negative or larger index is ignored.
			if (index == ((JSONArray)json).size()) 
				((JSONArray)json).add(value);
			else if (index >= 0 && index < ((JSONArray)json).size()) 
				((JSONArray)json).add(index, value);
		}
	}

	public static void setInteger(Object json, int index, int value) {
		// Array setters only replace an existing slot and never grow the array.
		if (json != null && json instanceof JSONArray && index >= 0 && index < ((JSONArray)json).size())
			((JSONArray)json).set(index, (Integer)value);
	}

	// integer
	public static void setInteger(Object json, String key, int value) {
		if (json != null && key != null && json instanceof JSONObject)
			((JSONObject)json).put(key, (Integer)value);
	}
	
	// long
	public static void setLong(Object json, int index, long value) {
		if (json != null && json instanceof JSONArray && index >= 0 && index < ((JSONArray)json).size())
			((JSONArray)json).set(index, (Long)value);
	}

	public static void setLong(Object json, String key, long value) {
		if (json != null && key != null && json instanceof JSONObject)
			((JSONObject)json).put(key, (Long)value);
	}
	
	// double
	public static void setDouble(Object json, int index, double value) {
		if (json != null && json instanceof JSONArray && index >= 0 && index < ((JSONArray)json).size())
			((JSONArray)json).set(index, (Double)value);
	}

	public static void setDouble(Object json, String key, double value) {
		if (json != null && key != null && json instanceof JSONObject)
			((JSONObject)json).put(key, (Double)value);
	}

	// string
	public static void setString(Object json, int index, String value) {
		// A null value is ignored for arrays, while the key form of setString below removes the
		// key.
		if (json != null && value != null && json instanceof JSONArray && index >= 0 && index < ((JSONArray)json).size())
			((JSONArray)json).set(index, value);
	}
	
	public static void setString(Object json, String key, String value) {
		if (json != null && key != null && json instanceof JSONObject) {
			// A null value removes the key instead of storing null.
			if (value == null)
				((JSONObject)json).remove(key);
			else 
				((JSONObject)json).put(key, value);
		}
	}
	
	// others
	public static void setObject(Object json, int index, Object value) {
		if (json != null && value != null && json instanceof JSONArray && index >= 0 && index < ((JSONArray)json).size())
			((JSONArray)json).set(index, value);
	}
	
	public static void setObject(Object json, String key, Object value) {
		if (json != null && key != null && json instanceof JSONObject) {
			// Same rule as setString: a null value deletes the key, so ModifyDemandCardActivity's
			// "value" disappears when it writes null.
			if (value == null)
				((JSONObject)json).remove(key);
			else 
				((JSONObject)json).put(key, value);
		}
	}
}
