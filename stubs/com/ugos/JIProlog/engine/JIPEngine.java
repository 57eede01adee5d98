/*
 * Stand-in for the JIProlog engine, which no reachable package registry serves: only the members
 * that eu.draroto.reasoner calls, handing the Prolog work to tuProlog.
 */
package com.ugos.JIProlog.engine;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import alice.tuprolog.Prolog;
import alice.tuprolog.Struct;

public class JIPEngine {

	final Prolog prolog = new Prolog();

	public JIPTermParser m_termParser = new JIPTermParser(prolog);

	// held weakly: most callers never close their queries, and one they dropped needs no closing
	private Set openQueries = Collections.newSetFromMap(new WeakHashMap());

	// Takes "?-Goal." and collects all its solutions at once, so queries opened inside the loop
	// of another do not disturb it.
	public JIPQuery openSynchronousQuery(String query){
		String goal = query.trim();
		if(goal.startsWith("?-")){
			goal = goal.substring(2);
		}
		if(goal.endsWith(".")){
			goal = goal.substring(0, goal.length() - 1);
		}
		JIPQuery result = new JIPQuery(prolog, m_termParser.parseTerm(goal).term);
		openQueries.add(result);
		return result;
	}

	public void assertz(JIPTerm clause){
		solveOnce("assertz", clause);
	}

	// removes the first clause that unifies, and says whether there was one
	public boolean retract(JIPTerm clause){
		return solveOnce("retract", clause);
	}

	// takes name/arity
	public void abolish(JIPTerm indicator){
		solveOnce("abolish", indicator);
	}

	public void closeAllQueries(){
		for (Iterator i = openQueries.iterator(); i.hasNext();) {
			((JIPQuery) i.next()).close();
		}
		openQueries.clear();
	}

	private boolean solveOnce(String builtIn, JIPTerm argument){
		return prolog.solve(new Struct(builtIn, argument.term)).isSuccess();
	}
}
