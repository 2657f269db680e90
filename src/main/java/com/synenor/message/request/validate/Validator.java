/*
 * Checks labelled inputs in order and reports the first blank value it finds.
 */
package com.synenor.message.request.validate;

public class Validator {

	/**
	 * Each row must hold a label at index 0 and a value at index 1. A value that is null or only
	 * whitespace fails with its label, and an empty array passes.
	 */
	public static ValidateResult validateAll(String[][] inputs) {
		for (int i = 0; i < inputs.length; i++) {
			String[] input = inputs[i];
			if (input[1] == null || input[1].trim().length() == 0) {
				return ValidateResult.failResult(input[0] + "不能为空");
			}
		}
		return ValidateResult.successResult("校验成功");
	}
}
