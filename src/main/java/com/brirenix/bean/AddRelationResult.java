/*
 * Parses the response to an add-relation request, matching the per-mobile results in "respMap"
 * with the submitted AddRelItem entries.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddRelationResult {
	
	public int rescode;
	
	public ArrayList<SingleAddRelResult> relResultList = new ArrayList<SingleAddRelResult>();
	
	public AddRelationResult() {
	}
	
	public AddRelationResult(int rescode) {
		this.rescode = rescode;
	}
	
	public static AddRelationResult parseString(String result, ArrayList<AddRelItem> addRelList) {
		AddRelationResult addRelRes = new AddRelationResult();
		if (StringUtil.isEmpty(result)) {
			addRelRes.rescode = RescodeType.ERROR_REQ;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				addRelRes.rescode = jo.getInt("rescode");
				if (addRelRes.rescode == RescodeType.SUCCESS) {
					JSONObject respMap = jo.optJSONObject("respMap");
					if (respMap != null) {
						for (AddRelItem addRelItem : addRelList) {
							// respMap is keyed by mobile; entries without a result add nothing, so
							// relResultList can be shorter than addRelList, and duplicate mobiles
							// share one result.
							String addResultStr = respMap.optString("" + addRelItem.mobile);
							if (!StringUtil.isEmpty(addResultStr)) {
								SingleAddRelResult addResult = new SingleAddRelResult();
								// Each value is itself a JSON string; if it fails to parse, the
								// whole result becomes ERROR_REQ while the results already added
								// stay in the list.
								JSONObject singleJo = new JSONObject(addResultStr);
								addResult.rescode = singleJo.getInt("rescode");
								addResult.userId = singleJo.optInt("userId");
								addResult.isNewUser = singleJo.optBoolean("newUser");
								addResult.serverTime = singleJo.optLong("serverTime");
								
								addResult.relation = addRelItem.relation;
								addResult.mobile = addRelItem.mobile;
								
								addRelRes.relResultList.add(addResult);
							}
						}
					}
				}
			} catch (Exception e) {
				addRelRes.rescode = RescodeType.ERROR_REQ;
			}
		}
		
		return addRelRes;
	}
}
