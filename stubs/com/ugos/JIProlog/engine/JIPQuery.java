/*
 * Stand-in for the JIProlog query: the solutions of a goal, collected from tuProlog when the
 * query is opened.
 */
package com.ugos.JIProlog.engine;

import java.util.List;
import java.util.Vector;

import alice.tuprolog.Prolog;
import alice.tuprolog.SolveInfo;
import alice.tuprolog.Term;
import alice.tuprolog.Var;

public class JIPQuery {

	private Vector solutions = new Vector();

	JIPQuery(Prolog prolog, Term goal){
		try{
			SolveInfo info = prolog.solve(goal);
			while(info.isSuccess()){
				// the bound values, in the order their variables first appear in the goal
				List vars = info.getBindingVars();
				JIPTerm[] values = new JIPTerm[vars.size()];
				for(int i = 0; i < values.length; i++){
					values[i] = new JIPTerm(((Var) vars.get(i)).getTerm(), new JIPTerm[0]);
				}
				solutions.add(new JIPTerm(info.getSolution(), values));
				if(!prolog.hasOpenAlternatives()){
					break;
				}
				info = prolog.solveNext();
			}
		}catch(Exception e){
			throw new JIPRuntimeException(goal.toString(), e.getMessage());
		}
	}

	// the goal as instantiated by the next solution, or null when there are none left
	public JIPTerm nextSolution(){
		if(solutions.isEmpty()){
			return null;
		}
		return (JIPTerm) solutions.remove(0);
	}

	void close(){
		solutions.clear();
	}
}
