/*
 * Stand-in for the JIProlog term parser, over tuProlog's parser.
 */
package com.ugos.JIProlog.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;

import alice.tuprolog.Prolog;
import alice.tuprolog.Term;
import alice.tuprolog.Theory;

public class JIPTermParser {

	private Prolog prolog;

	JIPTermParser(Prolog prolog){
		this.prolog = prolog;
	}

	public JIPTerm parseTerm(String text){
		try{
			return new JIPTerm(Term.createTerm(text, prolog.getOperatorManager()), new JIPTerm[0]);
		}catch(IllegalArgumentException e){
			throw new JIPRuntimeException(text, e.getMessage());
		}
	}

	// the stream's clauses, facts and rules, in order
	public Enumeration parseStream(InputStream in, String streamName){
		final Iterator clauses;
		try{
			clauses = new Theory(in).iterator(prolog);
		}catch(IOException e){
			throw new JIPRuntimeException(streamName, e.getMessage());
		}
		return new Enumeration(){
			public boolean hasMoreElements(){
				return clauses.hasNext();
			}
			public Object nextElement(){
				return new JIPTerm((Term) clauses.next(), new JIPTerm[0]);
			}
		};
	}
}
