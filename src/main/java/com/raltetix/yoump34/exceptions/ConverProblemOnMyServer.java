/*
 * Unchecked exception that carries only a caller-supplied message, so callers need not declare it.
 */
package com.raltetix.yoump34.exceptions;

public class ConverProblemOnMyServer extends RuntimeException {

	public ConverProblemOnMyServer(String string) {
		super(string);
	}

	private static final long serialVersionUID = 16383648364L;

}
