/*
 * Unchecked exception that carries only a caller-supplied message, so callers need not declare it.
 */
package com.raltetix.yoump34.exceptions;

public class ForbiddenDuringConvert extends RuntimeException {

	public ForbiddenDuringConvert(String string) {
		super(string);
	}

	private static final long serialVersionUID = 163836487775364L;

}
