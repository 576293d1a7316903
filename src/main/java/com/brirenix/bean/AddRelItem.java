/*
 * A relation invite entry (relation, mobile, remark, country code) with a helper that writes a
 * list of entries as a compact JSON array string.
 */
package com.brirenix.bean;

import android.util.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class AddRelItem {
	
	public int relation = 0;
	public String mobile = "";
	public String remark;
	
	public String countryCode;
	
	public AddRelItem() {}
	
	public AddRelItem(int relation, String mobile, String remark, String countryCode) {
		this.relation = relation;
		this.mobile = mobile;
		this.remark = remark;
		this.countryCode = countryCode;
	}
	
	/**
	 * Example: one entry gives [{"relation":..,"mobile":..,"remark":..,"country":..}]; any
	 * failure, including a null list, returns "".
	 */
	public static String getJsonArrayString(ArrayList<AddRelItem> addRelList) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		String jsonString = "";
		try {
			JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
			// An empty indent keeps the output on one line with no spaces.
			jsonWriter.setIndent("");
			jsonWriter.beginArray();
			for (AddRelItem singleItem : addRelList) {
				writeAddRelItem(jsonWriter, singleItem);
			}
			jsonWriter.endArray();
			jsonWriter.close();
			jsonString = stream.toString();
		} catch (Exception e) {
		}
		return jsonString;
	}
	
	/**
	 * An IOException here is swallowed, so the writer may be left inside an unfinished object.
	 */
	private static void writeAddRelItem(JsonWriter jsonWriter, AddRelItem singleItem){
		try{
			jsonWriter.beginObject();
			jsonWriter.name("relation").value(singleItem.relation);
			jsonWriter.name("mobile").value(singleItem.mobile);
			jsonWriter.name("remark").value(singleItem.remark);
			jsonWriter.name("country").value(singleItem.countryCode);
			jsonWriter.endObject();
		} catch (IOException e) {
		}
	}
}
