/*
 * Stand-in for the JIProlog runtime error: text that does not parse or a goal that cannot run.
 */
package com.ugos.JIProlog.engine;

public class JIPRuntimeException extends RuntimeException {

	private String term;

	public JIPRuntimeException(String term, String message){
		super(message);
		this.term = term;
	}

	public String getTerm(){
		return term;
	}
}
