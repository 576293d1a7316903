/*
 * Reads a response body as JSON and extracts its integer rescode field.
 */
package com.brirenix.net.okhttp;

import com.squareup.okhttp.Response;

import org.json.JSONObject;
import com.brirenix.common.RescodeType;

/**
 * 返回值解析
 */
public class ResponseParse {
	
	/**
	 * 获得返回的结果的rescode
	 * @param response
	 * @return
	 */
	public static int getRescode(Response response) {
		// Stays the request-error code for a null response or when reading or parsing throws; a
		// parsed body without rescode yields -3. Reading the body consumes it, so callers can't
		// read it again afterward.
		int rescode = RescodeType.ERROR_REQ;
		
		if (response != null) {
			try {
				String result = response.body().string();
				JSONObject jo = new JSONObject(result);
				rescode = jo.optInt("rescode", -3);
			} catch (Exception e) {
			}
		}
		
		return rescode;
	}
}
