/*
 * Holds the data text of a schedule download reply, which is a JSON array, and converts it into
 * Schedule objects.
 */
package com.synenor.message.response;

import com.synenor.message.base.Response;
import com.synenor.store.Schedule;
import com.dravevex.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DScheduleResponse extends Response {
	
	private String data ;

	protected String type = TYPE_DOWNLOAD_SCHEDULE;
	
	@Override
	protected void processNameValuePair(String name, String value) {
		if ("data".equals(name)) {
			setData(value);
		}
	}

	/**
	 * Blank or null data yields null. Each array element must be an object with string Description
	 * and Amount keys, or org.json throws JSONException.
	 */
	public List<Schedule> getSchedules() throws Exception{
		if (!StringUtils.isBlank(data)) {
				List<Schedule> scheList = new LinkedList<Schedule>();
				JSONArray json = new JSONArray(data);
				for (int i = 0; i < json.length(); i++) {
					JSONObject item = json.getJSONObject(i);
					Schedule s = new Schedule();
					s.desc = item.getString("Description");
					s.amount = item.getString("Amount");
					// Removing the two copied keys leaves only the other fields in s.data. For
					// example, {"Description":"Rent","Amount":"100","Day":"5"} yields data
					// {"Day":"5"}.
					item.remove("Description");
					item.remove("Amount");
					s.data = item.toString();
					scheList.add(s);
				}
				return scheList;
		}
		return null;
	}
	
	
	@Override
	public String getType() {
		return type;
	}


	public String getData() {
		return data;
	}


	public void setData(String data) {
		this.data = data;
	}
	
	
}
