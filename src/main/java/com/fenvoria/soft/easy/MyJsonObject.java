/*
 * Parses a reply text into a JSONObject and copies its top-level "msg" and "rst" values into
 * fields; input that is too short or fails to parse leaves those fields null.
 */
package com.fenvoria.soft.easy;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

public class MyJsonObject {

	private String msg,rst;
	private JSONObject jobject;
	
	//构造函数，要进行成员传值
	public MyJsonObject(String strJson){
		// A null input, or one under 3 chars after trimming, leaves every field null.
		if(strJson==null)
			return ;
		   strJson=strJson.trim();
		if(strJson.length()<3)
			return ;
		
		JSONParser jsonParser=new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
		try {
			// Two parses: the reply must be a JSON string literal whose text is the object, e.g.
			// "{\"rst\":\"success\"}", which the first parse unwraps and the second turns into a
			// JSONObject.
			strJson=(String)jsonParser.parse(strJson);
			jobject=(JSONObject)jsonParser.parse(strJson);
			if(jobject==null)
				return ;
			
			msg=jobject.getAsString("msg");
			rst=jobject.getAsString("rst");
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getRst() {
		return rst;
	}

	public void setRst(String rst) {
		this.rst = rst;
	}

	public JSONObject getJobject() {
		return jobject;
	}

	public void setJobject(JSONObject jobject) {
		this.jobject = jobject;
	}
}
