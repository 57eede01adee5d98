/*
 * Stand-in for the JIProlog term: a tuProlog term and, for a solution, the values bound to the
 * query's variables.
 */
package com.ugos.JIProlog.engine;

import alice.tuprolog.Term;

public class JIPTerm {

	final Term term;

	private JIPTerm[] variables;

	JIPTerm(Term term, JIPTerm[] variables){
		this.term = term;
		this.variables = variables;
	}

	public JIPTerm[] getVariables(){
		return variables;
	}

	// whether the two terms unify, binding nothing
	public boolean unifiable(JIPTerm other){
		return term.match(other.term);
	}

	// Prolog text, atoms quoted only where Prolog needs quotes
	public String toString(){
		return term.toString();
	}

	public boolean equals(Object other){
		return other instanceof JIPTerm && toString().equals(other.toString());
	}

	public int hashCode(){
		return toString().hashCode();
	}
}
