/*
 * Holds an operation's outcome: new instances default to success, and fail builds a failed result
 * with a description.
 */
package com.dravevex.utils;

public class OpResult {

	//操作是否成功
	public boolean ok;
	
	//操作结果说明
	public String desc;
	
	/**
	 * Shared success instance; its desc stays null.
	 */
	public static OpResult OK = new OpResult();
	
	public static OpResult fail(String desc) {
		
		OpResult result = new OpResult();
		
		result.ok = false;
		
		result.desc = desc;
		
		return result;
	}
	
	public OpResult(){
		
		this.ok = true;
	}
}
