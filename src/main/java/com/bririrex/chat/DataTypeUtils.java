/*
 * Converts form attribute values between entered text, typed JSON fields and display text,
 * according to each attribute's "dataType". setValue parses text into the JSON field named by the
 * attribute's "key". The two-argument getFormattedText reads that field back from a separate JSON
 * object, while the one-argument form reads the attribute's own "value". isAttrVisible applies the
 * same hiding rules as ConfirmPayActivity.fillAttrLayout and also hides "invoice".
 */
package com.bririrex.chat;

import com.bririrex.data.JsonUtils;
import com.bririrex.data.extra.RichTextUtils;
import com.bririrex.data.extra.TimeUtils;

/**
 * 定义service请求中表单属性的数据类型
 */
public class DataTypeUtils {
	public static final String DATA_TYPE_STRING="string";
	public static final String DATA_TYPE_INT="int";
	public static final String DATA_TYPE_FLOAT="float";
	public static final String DATA_TYPE_DATE="date"; 
	public static final String DATA_TYPE_DATETIME="datetime";
	public static final String DATA_TYPE_MOBILE="mobile";
	public static final String DATA_TYPE_CHECKBOX="checkbox";
	public static final String DATA_TYPE_PRICE="price";
	
	/**
	 * The same patterns parse dates in setValue and format them in getFormattedText, so a date
	 * typed in this form converts back to the same text.
	 */
	public static final String FORMAT_DATE="yyyy年MM月dd日";
	public static final String FORMAT_DATETIME="yyyy年MM月dd日 HH:mm";
	
	/**
	 * int and price both go through Integer.parseInt, so non-numeric text or a value beyond int
	 * range throws NumberFormatException, as bad text does for float. Any unlisted type is stored
	 * as a string, and the same json object is returned.
	 */
	public static Object setValue(Object json,Object attr,String value){
		String dataType = JsonUtils.getString(attr, "dataType", "");
		String key = JsonUtils.getString(attr, "key", "");
		if(dataType.equals(DATA_TYPE_DATE)){
			JsonUtils.setLong(json, key, TimeUtils.dateStringToTimestamp(value, FORMAT_DATE));
		}else if(dataType.equals(DATA_TYPE_DATETIME)){
			JsonUtils.setLong(json, key, TimeUtils.dateStringToTimestamp(value, FORMAT_DATETIME));
		}else if(dataType.equals(DATA_TYPE_INT)||dataType.equals(DATA_TYPE_PRICE)){
			JsonUtils.setInteger(json, key, Integer.parseInt(value));
		}else if(dataType.equals(DATA_TYPE_FLOAT)){
			JsonUtils.setDouble(json, key, Double.parseDouble(value));
		}else{
			JsonUtils.setString(json, key, value);
		}
		return json;
	}
	
	/**
	 * A missing date or datetime field defaults to the current time, so it shows as now. checkbox
	 * has no branch here and falls through to the raw string.
	 */
	public static String getFormattedText(Object attr,Object json){
		String dataType = JsonUtils.getString(attr, "dataType", "");
		String key = JsonUtils.getString(attr, "key", "");
		
		if(dataType.equals(DATA_TYPE_DATE)){
			return TimeUtils.timestampToDateString(JsonUtils.getLong(json, key, System.currentTimeMillis()),FORMAT_DATE);
		}else if(dataType.equals(DATA_TYPE_DATETIME)){
			return TimeUtils.timestampToDateString(JsonUtils.getLong(json, key, System.currentTimeMillis()),FORMAT_DATETIME);
		}else if(dataType.equals(DATA_TYPE_INT)){
			return ""+JsonUtils.getInteger(json, key, 0);
		}else if(dataType.equals(DATA_TYPE_MOBILE)||dataType.equals(DATA_TYPE_STRING)){
			return JsonUtils.getString(json, key, "");
		}else if(dataType.equals(DATA_TYPE_FLOAT)){
			return ""+JsonUtils.getDouble(json, key, 0);
		}else if(dataType.equals(DATA_TYPE_PRICE)){
			return ""+RichTextUtils.generatePriceString(JsonUtils.getLong(json, key, 0));
		}else{
			return JsonUtils.getString(json, key, "");
		}
	}
	
	/**
	 * Same as the two-argument form but reads "value" from the attribute itself. A checkbox shows
	 * "是" only when the value is 1; anything else, including a missing value, shows "否".
	 */
	public static String getFormattedText(Object attr){
		String dataType = JsonUtils.getString(attr, "dataType", "");
		String key = "value";
		
		if(dataType.equals(DATA_TYPE_DATE)){
			return TimeUtils.timestampToDateString(JsonUtils.getLong(attr, key, System.currentTimeMillis()),FORMAT_DATE);
		}else if(dataType.equals(DATA_TYPE_DATETIME)){
			return TimeUtils.timestampToDateString(JsonUtils.getLong(attr, key, System.currentTimeMillis()),FORMAT_DATETIME);
		}else if(dataType.equals(DATA_TYPE_INT)){
			return ""+JsonUtils.getInteger(attr, key, 0);
		}else if(dataType.equals(DATA_TYPE_MOBILE)||dataType.equals(DATA_TYPE_STRING)){
			return JsonUtils.getString(attr, key, "");
		}else if(dataType.equals(DATA_TYPE_FLOAT)){
			return ""+JsonUtils.getDouble(attr, key, 0);
		}else if(dataType.equals(DATA_TYPE_PRICE)){
			return ""+RichTextUtils.generatePriceString(JsonUtils.getLong(attr, key, 0));
		}else if(dataType.equals(DATA_TYPE_CHECKBOX)){
			return (JsonUtils.getInteger(attr, key, 0)==1)?"是":"否";
		}else{
			return JsonUtils.getString(attr, key, "");
		}
	}
	
	/**
	 * Hides suggestResultId, zero price, zero date or datetime, imageUrl and invoice; every other
	 * attribute is visible.
	 */
	public static boolean isAttrVisible(Object attr){
		String key = JsonUtils.getString(attr, "key", "");
		String dataType = JsonUtils.getString(attr,"dataType","");
		if("suggestResultId".equals(key)){
			return false;
		}else if("price".equals(key)&&JsonUtils.getLong(attr, "value", 0)==0){
			return false;
		}else if("date".equals(dataType)&&JsonUtils.getLong(attr, "value", 0)==0){
			return false;
		}else if("datetime".equals(dataType)&&JsonUtils.getLong(attr, "value", 0)==0){
			return false;
		}else if("imageUrl".equals(key)){
			// 图片Url不显示
			return false;
		}
		else if("invoice".equals(key)){
			return false;
		}
		return true;
	}
	
}
