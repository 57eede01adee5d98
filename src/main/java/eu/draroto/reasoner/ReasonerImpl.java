/*
 * Answers deployment, sensor and policy questions for one node by querying a shared JIProlog
 * engine whose facts come from Prolog profile files under ./profiles. The constructor loads the
 * node, service, sensor and policies profiles and reads the node's identifier. That identifier
 * then fills the node argument of most queries and asserted facts. Application profiles are either
 * loaded and retracted around a single check, or kept while the application is present, and their
 * event rules become register and unregister events posted through Activator. The inner KBUtils
 * class edits the engine and rewrites profile files; its updates retract a profile, change its
 * file, then load it again.
 */
package eu.draroto.reasoner;

import com.ugos.JIProlog.engine.JIPEngine;
import com.ugos.JIProlog.engine.JIPQuery;
import com.ugos.JIProlog.engine.JIPRuntimeException;
import com.ugos.JIProlog.engine.JIPTerm;

import eu.draroto.scheduler.SchedulingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import org.osgi.service.event.Event;

/**
 * Every query string is built by concatenation, so atoms that may hold odd characters (sensor IDs,
 * real names) go through quoteAtom first, while application IDs are passed as plain numbers.
 */
public class ReasonerImpl implements Reasoner {
	
	/**
	 * Criticality atoms are compared case-insensitively in registerEvents, getPriority and
	 * getBroadcastPeriod. UNKNOWN is treated like MEDIUM in registerEvents and getBroadcastPeriod
	 * but gives priority 0 in getPriority.
	 */
	public static final String LOW = "low";
    public static final String MEDIUM = "medium";
    public static final String HIGH = "high";
    public static final String UNKNOWN = "unknown";
    
    public static final String PROFILE_VALUE = "profile value";
    
    /**
     * Passed as the third argument of the scheduler call in canBeStarted when a reconfiguration
     * check is scheduled.
     */
    public static final int appCheckingPeriod = 30;
	
	/**
	 * Relative to the working directory; every profile path is profileDir + name + profileExt, so
	 * application 12 reads ./profiles/12.pl on a system whose separator is a slash.
	 */
	static final String profileDir = "." + File.separator + "profiles" + File.separator;
	
	static final String profilePrefix = "";
	static final String profileExt = ".pl";
	
	/**
	 * Static, so all instances and their KBUtils share one knowledge base; each constructor call
	 * replaces it with a fresh engine, and facts asserted into the previous engine are not carried
	 * over.
	 */
	public static JIPEngine engine = null;
	
	/**
	 * Set from the first solution of node(X) with quotes stripped; it stays null when the node
	 * profile defines no node fact.
	 */
	private String nodeID = null;
	
	public KBUtils manager = null;
	
	
	/**
	 * The four base profiles must be asserted before node(X) is asked, since the node fact comes
	 * from them. Any exception stops the remaining steps and is only printed, so the object is
	 * still constructed.
	 */
	public ReasonerImpl(){
		engine=new JIPEngine();
		manager = new KBUtils();
		try{
			manager.loadProfile("node");
			manager.loadProfile("service");
			manager.loadProfile("sensor");
			manager.loadProfile("policies");
			JIPQuery nodeID_result = engine.openSynchronousQuery("?-node(X).");
			JIPTerm nodeIDTerm = nodeID_result.nextSolution();
			if(nodeIDTerm == null){
				System.out.println("REASONER: There is no nodeID defined for that node!");
			}else{
				// The query has one variable, so index 0 holds X; a quoted atom such as 'n1' is
				// stored as n1.
				nodeID = nodeIDTerm.getVariables()[0].toString().replaceAll("'", "");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getNodeID() {
		return nodeID;
	}

	/**
	 * Loads the application's profile so the deploy/2 rules can see its facts, asks for the first
	 * solution of deploy(app, node), then retracts the profile again. Any solution means true. The
	 * application's clauses are therefore present only during this check.
	 */
	public boolean canBeDeployed(short appID) {
		addApplication(appID);
		String appIDString = String.valueOf(appID);
		JIPQuery query_results = null;
		try{
			query_results = engine.openSynchronousQuery("?-deploy(" + appIDString + "," + nodeID + ").");
		}catch(Exception e){
			e.printStackTrace();
		}
		JIPTerm solution = query_results.nextSolution();
		boolean result;
		if(solution == null){
			result = false;
		}else{
			result = true;
		}
		System.out.println();
		// The retraction re-reads the same profile file, so it removes exactly the clauses the
		// earlier load asserted.
		manager.retractProfile(appIDString);
		return result;
	}

	/**
	 * Does not load the application's profile itself; deployNow is evaluated against whatever
	 * clauses the knowledge base holds at the time, for example after addApplication.
	 */
	public boolean canBeStarted(short appID) {
		String appIDString = String.valueOf(appID);
		JIPQuery query_results = null;
		try{
			query_results = engine.openSynchronousQuery("?-deployNow(" + appIDString + "," + nodeID + ").");
		}catch(Exception e){
			e.printStackTrace();
		}
		JIPTerm solution = query_results.nextSolution();
		boolean result;
		if(solution == null){
			result = false;
		}else{
			result = true;
		}
		// if it cannot be deployed on that node, check whether it can be deployed after a re-configuration
		if(result == false){
			// getRequiredChanges loads and retracts the profile on its own and returns hasUI and
			// hasCommInterface fact strings the node would need for this application.
			Vector facts = getRequiredChanges(appID);
			if(!facts.isEmpty())
			{
		        // The task data carries the type "appChecking" and the required facts; scheduling
		        // happens only when at least one fact is needed. A scheduling failure is printed
		        // and the method still returns false.
		        Hashtable taskData = new Hashtable();
		        taskData.put("type", "appChecking");
		        taskData.put("facts", facts);
		        try{
		        	Activator.scheduler.schedule(0,29,appCheckingPeriod,taskData);
		        }catch (SchedulingException e) {
					e.printStackTrace();
		        }
			}
		}
		return result;
	}
	
	
	/**
	 * Asserts every clause of the application's profile and leaves them in place until removeApp
	 * or another retractProfile for this ID. Since assertz never checks for existing clauses, a
	 * second call adds each clause a second time.
	 */
	public void addApplication(short appID) {
		String appIDString = String.valueOf(appID);
		manager.loadProfile(appIDString);
	}
	

	/**
	 * Order matters: retractProfile and unregisterEvent both read the profile file (one to know
	 * which clauses to retract, the other to find event names), so the file may only be deleted
	 * after both. An exception in either earlier step skips the deletion.
	 */
	public void removeApp(short appID) {
		String appIDString = String.valueOf(appID);
		try{
			manager.retractProfile(appIDString);
			unregisterEvent(appIDString);
			manager.deleteProfile(appIDString);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only posts the unregister events; the application's clauses stay in the knowledge base and
	 * its file stays on disk.
	 */
	public void stopApp(short appID) {
		String appIDString = String.valueOf(appID);
		try{
			unregisterEvent(appIDString);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Returns true when every fact in the vector could be satisfied on this node. Facts are
	 * strings such as "hasUI(n1, display)"; each must contain '(' and, after its first comma, a
	 * ')', since the scans below stop only on those characters. The first fact with a predicate
	 * other than hasCommInterface or hasUI ends the check with the current result, so facts after
	 * it are not examined.
	 */
	public boolean canPerformReconf(Vector facts) { 
		boolean result = true;
		
		for (Iterator i = facts.iterator(); i.hasNext();) {
			String factToAdd = (String) i.next();
			String predicate="", requestedValue="";
			int j = 0;
			char c=factToAdd.charAt(j);
			while(c!='(')
			{
				predicate += c;
				j++;
				c=factToAdd.charAt(j);
			}
			// if the predicate is binary (has two arguments).
			if(factToAdd.indexOf(",") != -1){
				// Only the text after the first comma is read, so for "hasCommInterface(n1, wifi)"
				// the predicate is hasCommInterface and, after the leading space is dropped,
				// requestedValue is wifi.
				String[] parts = factToAdd.split(",");
				String part = parts[1];
				int k = 0;
				char g = part.charAt(k);
				while(g != ')')
				{
					requestedValue += g;
					k++;
					g = part.charAt(k);
				}
				while(requestedValue.startsWith(" ")){
					requestedValue = requestedValue.substring(1);
				}
				
				if(predicate.equalsIgnoreCase("hasCommInterface")){
					boolean isSupported = false;
					String currentValue = "";
					JIPQuery supports_query_results = null;
					try{
						// The node must list the requested interface among its
						// supportsCommInterface facts. On a match currentValue keeps that
						// interface's name, which is used in the coverage check below.
						supports_query_results = engine.openSynchronousQuery("?-supportsCommInterface(X,Y).");
						JIPTerm nextFact = supports_query_results.nextSolution();
						while(nextFact != null){
							currentValue = nextFact.getVariables()[1].toString();
							currentValue = currentValue.replaceAll("'", "");
							if(requestedValue.equalsIgnoreCase(currentValue) == true){
								isSupported = true;
								break;
							}
							nextFact = supports_query_results.nextSolution();
						}
						if(!isSupported){
							result = false;
							// Leaves the loop over facts, so the remaining facts are not examined
							// and false is returned.
							break;
						}
						// check whether this comm interface can be hold by some application
						JIPQuery requires_query_results = null;
						String current;
						// Every requiresCommRange fact in the knowledge base is considered,
						// whichever application asserted it; a range of none needs no interface.
						requires_query_results = engine.openSynchronousQuery("?-requiresCommRange(X,Y).");
						JIPTerm next = requires_query_results.nextSolution();
						while(next != null){
							current = next.getVariables()[1].toString();
							current = current.replaceAll("'", "");
							if(current.equalsIgnoreCase("none")){
								next = requires_query_results.nextSolution();
								continue;
							}
							// check whether the interface covers the required comm range
							JIPQuery covers_query_results = engine.openSynchronousQuery("?-coversRange(X," + current + ").");
							JIPTerm nextInterface = covers_query_results.nextSolution();
							boolean isCompatible = false;
							while(nextInterface != null){
								String compatibleInterface = nextInterface.getVariables()[0].toString();
								compatibleInterface = compatibleInterface.replaceAll("'", "");
								if(compatibleInterface.equalsIgnoreCase(currentValue)){
									isCompatible = true;
								}
								nextInterface = covers_query_results.nextSolution();
							}
							if(!isCompatible && !current.equalsIgnoreCase("none")){
								result = false;
								return result;
							}
							next = requires_query_results.nextSolution();
						}
					}catch(Exception e){
						e.printStackTrace();
					}	
				}else if(predicate.equalsIgnoreCase("hasUI")){
					boolean isSupported = false;
					String currentValue = "";
					JIPQuery supports_query_results = null;
					try{
						// Same pattern for user interfaces: the node must support the requested
						// one, and then every requiresUI fact in the knowledge base must name that
						// interface or none. One application requiring a different interface makes
						// the result false.
						supports_query_results = engine.openSynchronousQuery("?-supportsUI(X,Y).");
						JIPTerm nextFact = supports_query_results.nextSolution();
						while(nextFact != null){
							currentValue = nextFact.getVariables()[1].toString();
							currentValue = currentValue.replaceAll("'", "");
							if(requestedValue.equalsIgnoreCase(currentValue) == true){
								isSupported = true;
								break;
							}
							nextFact = supports_query_results.nextSolution();
						}
						if(!isSupported){
							result = false;
							break;
						}else{
							// check whether this user interface can be hold by some application
							JIPQuery requires_query_results = null;
							String current;
							requires_query_results = engine.openSynchronousQuery("?-requiresUI(X,Y).");
							JIPTerm next = requires_query_results.nextSolution();
							while(next != null){
								current = next.getVariables()[1].toString();
								current = current.replaceAll("'", "");
								if(requestedValue.equalsIgnoreCase(current) || current.equalsIgnoreCase("none")){
									next = requires_query_results.nextSolution();
									continue;
								}else{
									// every application must require the requested user interface or "none"
									result = false; 
									return result;
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}	
				}else{
					return result;
				}
			}else{
			  System.out.println("REASONER: error -- The reconfiguration predicate should not be unary!");
			}
			// Queries opened for this fact are closed before the next fact is parsed.
			engine.closeAllQueries();
		}
		return result;
	}
	
	
	/**
	 * Loads the application's profile, turns each of its UI and comm-range requirements into a
	 * fact string bound to this node, then retracts the profile. The returned vector is the input
	 * format canPerformReconf expects; it is empty when the application requires nothing.
	 */
	public Vector getRequiredChanges(short appID){
		Vector facts = new Vector();
		String appIDString = String.valueOf(appID);
		manager.loadProfile(appIDString);
		JIPQuery requiresUI_query_results = null;
		try{
			requiresUI_query_results = engine.openSynchronousQuery("?-requiresUI(" + appIDString + ",Y).");
			JIPTerm nextFact = requiresUI_query_results.nextSolution();
			String currentValue = "";
			while(nextFact != null){
				// The application ID is bound in the query, so the only variable is Y and index 0
				// holds its value; requiresUI(12, display) yields "hasUI(n1,display)" when the
				// node ID is n1.
				currentValue = nextFact.getVariables()[0].toString();
				currentValue = currentValue.replaceAll("'", "");
				String fact = "hasUI(" + getNodeID() + "," + currentValue + ")";	
				facts.add(fact);
				nextFact = requiresUI_query_results.nextSolution();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		JIPQuery requiresCI_query_results = null;
		try{
			requiresCI_query_results = engine.openSynchronousQuery("?-requiresCommRange(" + appIDString + ",Y).");
			JIPTerm nextFact = requiresCI_query_results.nextSolution();
			String currentValue = "";
			while(nextFact != null){
				currentValue = nextFact.getVariables()[0].toString();
				currentValue = currentValue.replaceAll("'", "");
	
				// Interfaces covering the range are collected and the fact added below carries the
				// first of them, or the range itself when none covers it. A range of none is also added.
				if(!currentValue.equalsIgnoreCase("none"))
				{
					JIPQuery covers_query_results = engine.openSynchronousQuery("?-coversRange(X," + currentValue + ").");
					JIPTerm nextInterface = covers_query_results.nextSolution();
					Vector compatibleInterfaces = new Vector();
					while(nextInterface != null){
						compatibleInterfaces.add(nextInterface.getVariables()[0].toString().replaceAll("'", ""));
						nextInterface = covers_query_results.nextSolution();
					}
					if(!compatibleInterfaces.isEmpty()){
						currentValue = (String) compatibleInterfaces.get(0);
					}
				}
				String fact = "hasCommInterface(" + getNodeID() + "," + currentValue + ")";	
				facts.add(fact);
				nextFact = requiresCI_query_results.nextSolution();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Runs even when a query above failed, so the profile asserted at the start is always
		// retracted.
		manager.retractProfile(appIDString);
		return facts;
	}
	
	
	/**
	 * Three cases depending on what the knowledge base already holds for this sensor: unknown
	 * sensors get hasSensor, hasActiveSensor, type and frequency asserted; known but inactive ones
	 * become active and get fresh type and frequency; active ones only get fresh type and
	 * frequency. The type is inserted as given while the ID is quoted. Only JIPRuntimeException is
	 * caught here.
	 */
	public void addSensor(String sid, String type, int frequency) {
		System.out.println("REASONER: addSensor(): sid= " + sid + " type= " + type);
		// Quoting makes IDs such as s-1 or S1 valid atoms instead of an expression or a variable,
		// and makes the same ID always produce the same quoted atom.
		sid = quoteAtom(sid);
		String hasSensorExpr = "hasSensor(" + nodeID + "," + sid + ")";
		String hasActiveSensorExpr = "hasActiveSensor(" + nodeID + "," + sid + ")";
		String typeExpr = "type(" + sid + "," + type + ")";
		String frequencyExpr = "frequency(" + sid + "," + frequency + ")";
		try{
			JIPQuery sid_result = engine.openSynchronousQuery("?-hasSensor(" + nodeID + "," + sid + ").");
			JIPTerm sensorID = sid_result.nextSolution();
			if(sensorID == null){
				// the sensor was not plugged before
				manager.addExpression(hasSensorExpr);
				manager.addExpression(hasActiveSensorExpr);
				manager.addExpression(typeExpr);
				manager.addExpression(frequencyExpr);
			}else{
				// the sensor was plugged before
				JIPQuery active_sid_result = engine.openSynchronousQuery("?-hasActiveSensor(" + nodeID + "," + sid + ").");
				JIPTerm active_sensorID = active_sid_result.nextSolution();
				if(active_sensorID == null){
					// the sensor was not active
					manager.addExpression(hasActiveSensorExpr);
					// retract the old type and frequency info.
					String oldTypeExpr = "type(" + sid + ",X)";
					// The type and frequency are retracted before the new ones are asserted, so
					// the sensor is not left with both the old and the new value.
					manager.retractExpression(oldTypeExpr);
					String oldFrequencyExpr = "frequency(" + sid + ",X)";
					manager.retractExpression(oldFrequencyExpr);
					// now give the new type and frequency info.
					manager.addExpression(typeExpr);
					manager.addExpression(frequencyExpr);
				}else{
					// the sensor was already active.
					// update the type and frequency info.
					System.out.println("REASONER: The sensor with ID " + sid + " is already active" +
							" and only its info (type and frequency) will be updated.");
					String oldTypeExpr = "type(" + sid + ",X)";
					manager.retractExpression(oldTypeExpr);
					String oldFrequencyExpr = "frequency(" + sid + ",X)";
					manager.retractExpression(oldFrequencyExpr);
					manager.addExpression(typeExpr);
					manager.addExpression(frequencyExpr);
				}
			}
		}catch(JIPRuntimeException e){
			System.out.println("REASONER: erroneous term in query: " + e.getTerm());
		}
	}
	
	
	public void removeSensor(String sid) {
		// Quoted the same way as in addSensor, so the retracted clauses match the atoms it
		// asserted.
		sid = quoteAtom(sid);
		String hasSensorExpr = "hasSensor(" + nodeID + "," + sid + ")";
		try{
			// The four facts that addSensor asserts for a new sensor are retracted, so adding it
			// again starts afresh.
			manager.retractExpression(hasSensorExpr);
			manager.retractExpression("hasActiveSensor(" + nodeID + "," + sid + ")");
			manager.retractExpression("type(" + sid + ",X)");
			manager.retractExpression("frequency(" + sid + ",X)");
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Reads the application's criticality and reporting period from the knowledge base, then scans
	 * its profile file for event rules written on one line as event(Name):-Body. For each rule it
	 * rewrites the body with real sensor names or types, picks network parameters from the
	 * criticality and posts a register event.
	 */
	public void registerEvents(short appID) {
		String appIDString = String.valueOf(appID);
		String criticalityValue = null;
		JIPQuery criticality_result = engine.openSynchronousQuery("?-criticality(" + appIDString + ",X).");
		JIPTerm criticality = criticality_result.nextSolution();
		JIPQuery reportingPeriod_result = engine.openSynchronousQuery("?-reportingPeriod(" + appIDString + ",X).");
		JIPTerm reportingPeriodTerm = reportingPeriod_result.nextSolution();
		Integer reportingPeriodValue = new Integer(0);
		if(criticality == null){	
			System.out.println("REASONER: There is no criticality defined for application: " + appIDString);
			// A missing criticality is treated as medium; the parameters chosen below follow from
			// that.
			criticalityValue = MEDIUM;
		}else{	
			criticalityValue = criticality.getVariables()[0].toString();
			System.out.println("REASONER: Criticality of application " + appIDString + ": " + criticalityValue);
		}
		if(reportingPeriodTerm == null){	
			System.out.println("REASONER: There is no reporting period defined for application: " + appIDString);
			reportingPeriodValue = new Integer(10); // Default 10 s
		}else{	
			// The reporting period must print as a plain integer; Integer.parseInt throws
			// otherwise, and this line is outside the try below.
			reportingPeriodValue = new Integer(Integer.parseInt(reportingPeriodTerm.getVariables()[0].toString()));
			System.out.println("REASONER: Reporting period of application " + appIDString + ": " + reportingPeriodValue.intValue());
		}
		try{
			BufferedReader in = new BufferedReader(new FileReader(profileDir + appIDString + profileExt));
			String line;
			while ((line = in.readLine()) != null) {
				// All spaces are removed first, so "event(alarm) :- t1@x." is recognised and the
				// name scan below starts at a fixed offset.
				line = line.replaceAll(" ", "");
				// 6 is the length of "event(", so the event name begins at this index.
				int i = 6;
				if(line.startsWith("event(") && line.indexOf(":-") != -1){
					String trigger = "";
					// First get the virtual sensor names from the rule and check the mapping to real names
					Vector virtualSensorNames = new Vector();
					List missingSensorTypes = new ArrayList();
					// Drops the head and the final character, normally the closing period: for
					// "event(alarm):-t1@x,'s2'=y." the trigger is "t1@x,'s2'=y".
					trigger = line.substring(line.indexOf(":-")+2, line.length()-1);
					String[] substrings = trigger.split(",");
					for(int p=0; p < substrings.length; p++){
						// Each condition contributes the text before its first backslash, @ or =,
						// checked in that order, as a virtual sensor name unless it starts with a
						// quote; in the example only t1 is collected, because 's2' is quoted.
						if(substrings[p].indexOf("\\") != -1){
							String[] newSubs = substrings[p].split("\\\\");
							if(newSubs[0].startsWith("'") == false){
								virtualSensorNames.add(newSubs[0]);
							}
						}else if(substrings[p].indexOf("@") != -1){
							String[] newSubs = substrings[p].split("@");
							if(newSubs[0].startsWith("'") == false){
								virtualSensorNames.add(newSubs[0]);
							}
						}else if(substrings[p].indexOf("=") != -1){
							String[] newSubs = substrings[p].split("=");
							if(newSubs[0].startsWith("'") == false){
								virtualSensorNames.add(newSubs[0]);
							}
						}
					}
					String virtualName = "";
					String realName = "";
					String type = "";
					for (Iterator p = virtualSensorNames.iterator(); p.hasNext();) {
						virtualName = (String) p.next();
						JIPQuery mapping_result = engine.openSynchronousQuery("?-mapping(" + appIDString + "," + virtualName + ",X).");
						JIPTerm mappingTerm = mapping_result.nextSolution();
						if(mappingTerm == null){
							// if there is no mapping, check if the type of that virtual sensor is defined
							JIPQuery type_result = engine.openSynchronousQuery("?-type(" + virtualName + ",X).");
							JIPTerm typeTerm = type_result.nextSolution();
							if(typeTerm != null){
								type = typeTerm.getVariables()[0].toString();
								missingSensorTypes.add(type);
								// replaceAll treats the name as a regex and also replaces it
								// inside longer words; every occurrence in the trigger becomes the
								// type, which is also reported in MissingSensorTypes.
								trigger = trigger.replaceAll(virtualName, type);
							}else{
								System.out.println("REASONER: error -- No type has been defined for virtual sensor: " + virtualName + " for application: " + appIDString);
							}
						}else{
							realName = mappingTerm.getVariables()[0].toString();
							// A mapped virtual name is replaced by the real sensor name in the
							// same way.
							trigger = trigger.replaceAll(virtualName, realName);
						}
					}
					// Quotes around real names are dropped so the posted trigger holds bare names.
					trigger = trigger.replaceAll("'","");	
					Integer hops = new Integer(0);
					Integer expirationTime = new Integer(0);
					Integer broadcastPeriod = new Integer(0);
					Integer periodicity = new Integer(0);
					String eventName = "";
					char c = line.charAt(i);
					while(c != ')'){
						eventName += c;
						i++;
						c = line.charAt(i);
					}
					// Criticality selects the hop count, expiration time, broadcast period and
					// per-sensor periodicity in milliseconds; high gives 10 hops, 80000, 10000 and
					// 1000, and any value other than high, medium, unknown or low gets the low
					// settings.
					if(criticalityValue.equalsIgnoreCase(HIGH)){
						hops = new Integer(10);
						expirationTime = new Integer(80000); // 80 sec
						broadcastPeriod = new Integer(10000); // 10 sec
						periodicity = new Integer(1000);	// 1 s
					}else if(criticalityValue.equalsIgnoreCase(MEDIUM) || criticalityValue.equalsIgnoreCase(UNKNOWN)){
						hops = new Integer(6);
						expirationTime = new Integer(60000); // 60 sec
						broadcastPeriod = new Integer(20000); // 20 sec
						periodicity = new Integer(3000);	// 3 s
					}else if(criticalityValue.equalsIgnoreCase(LOW)){
						hops = new Integer(3);
						expirationTime = new Integer(40000); // 40 sec
						broadcastPeriod = new Integer(30000); // 30 sec
						periodicity = new Integer(5000);	// 5 s
					}else{
						System.out.println("REASONER: The value " + criticalityValue + " is not proper for criticality.");
						hops = new Integer(3);
						expirationTime = new Integer(40000); // 40 sec
						broadcastPeriod = new Integer(30000); // 30 sec
						periodicity = new Integer(5000);	// 5 s
					}
					// Get the real sensor names of the application's mappings to be started for the registered event.
					Hashtable realSensors = new Hashtable();
					// Lists all of the application's mappings, not only those used in this rule,
					// and gives each real sensor the periodicity chosen above.
					JIPQuery mapping_result = engine.openSynchronousQuery("?-mapping(" + appIDString + "," + "Y,X).");
					JIPTerm mappingTerm = mapping_result.nextSolution();
					while(mappingTerm != null){
						realName = mappingTerm.getVariables()[1].toString();
						realName = realName.replaceAll("'","");
						realSensors.put(realName, periodicity);
						mappingTerm = mapping_result.nextSolution();
					}
					Dictionary d = new Hashtable();
					d.put("Trigger",trigger);
					d.put("MissingSensorTypes",missingSensorTypes);
					d.put("Criticality",criticalityValue);
					d.put("Hops",hops);
					d.put("ExpTime",expirationTime);
					d.put("BroadcastPeriod",broadcastPeriod);
					d.put("ReportingPeriod",reportingPeriodValue);
					d.put("SensorsToBeStarted",realSensors);
					// The Topic property and the event topic below differ only in the segment
					// after the prefix, app versus register; unregisterEvent posts the matching
					// unregister topic.
					d.put("Topic","ipac/app/" + appIDString + "/" + eventName);
					System.out.println("REASONER: trigger: " + trigger);
					System.out.println("REASONER: reportingPeriod: " + reportingPeriodValue);
					System.out.println("REASONER: missingSensorTypes: " + missingSensorTypes);
					System.out.println("REASONER: criticality: " + criticalityValue);
					System.out.println("REASONER: hops: " + hops);
					System.out.println("REASONER: expirationTime: " + expirationTime);
					System.out.println("REASONER: broadcastPeriod: " + broadcastPeriod);
					System.out.println("REASONER: SensorsToBeStarted: " + realSensors);
					System.out.println("REASONER: Topic: " + "ipac/app/" + appIDString + "/" + eventName);
					// Without an event admin the dictionary is built and printed but nothing is
					// posted.
					if(Activator.ea != null){
						Activator.ea.postEvent(new Event("ipac/register/" + appIDString + "/" + eventName,d));
						System.out.println("REASONER: event posted to be registered by the ECS!");
					}
				}
			}
			in.close();
			// Closes the queries opened for all rules at once after the file has been read.
			engine.closeAllQueries();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Posts one unregister event per event rule in the application's profile file; the file must
	 * still exist, which is why removeApp calls this before deleting it.
	 */
	public void unregisterEvent(String appID) {
		try{
			BufferedReader in = new BufferedReader(new FileReader(profileDir + appID + profileExt));
			String line;
			while ((line = in.readLine()) != null) {
				// Spaces are removed as in registerEvents, so the event name is the one it was
				// registered under. An empty dictionary is posted.
				line = line.replaceAll(" ", "");
				int i = 6;
				if(line.startsWith("event(") && line.indexOf(":-") != -1){
					String eventName = "";
					char c = line.charAt(i);
					while(c != ')'){
						eventName += c;
						i++;
						c = line.charAt(i);
					}
					if(Activator.ea != null){
						Dictionary d = new Hashtable();
						Activator.ea.postEvent(new Event("ipac/unregister/" + appID + "/" + eventName,d));
						System.out.println("REASONER: event posted to be unregistered by the ECS!");
					}
				}
			}
			in.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the first type of the sensor with its quotes stripped, or null when the sensor is
	 * not plugged on this node or has no type.
	 */
	public String getSensorTypeByID(String sid){
		sid = quoteAtom(sid);
		String sensorType = null;
		// first check whether that sensor is plugged on that node.
		JIPQuery sid_result = engine.openSynchronousQuery("?-hasSensor(" + nodeID + "," + sid + ").");
		JIPTerm sensorID = sid_result.nextSolution();
		if(sensorID == null){
			System.out.println("REASONER: There is no sensorID: " + sid + " defined for node: " + nodeID + "!");
		}else{
			JIPQuery type_result = engine.openSynchronousQuery("?-type(" + sid + ",X).");
			JIPTerm type = type_result.nextSolution();
			if(type == null){
				System.out.println("REASONER: There is no type defined for sensor: " + sid + "!");
			}else{
				sensorType = type.getVariables()[0].toString();
				sensorType = sensorType.replaceAll("'","");
			}
		}
		engine.closeAllQueries();
		return sensorType;
	}
	
	
	/**
	 * Collects the policy(P, A, B, Action) facts into two vectors of parsed terms P(A, B): element
	 * 0 holds those marked add, element 1 those marked remove, each without duplicates as judged
	 * by JIPTerm equality. For example policy(hasUI, n1, display, add) puts hasUI(n1,display) into
	 * element 0. The terms are only returned, not asserted or retracted here, and the policy facts
	 * are consumed.
	 */
	public Vector checkPolicy(){
		Vector changes = new Vector();
		String queryPolicy = "policy(X,Y,Z,W)";
		Vector termsToRetract = new Vector();
		Vector termsToAssert = new Vector();
		JIPQuery query_results = engine.openSynchronousQuery("?-" + queryPolicy + ".");
		JIPTerm policy = query_results.nextSolution();
		if(policy != null)
		{
			while(policy != null){
				// An action that is neither add nor remove is skipped; the comparison ignores
				// case.
				if(policy.getVariables()[3].toString().equalsIgnoreCase("add")){
					JIPTerm termToAssert = engine.m_termParser.parseTerm(policy.getVariables()[0] + "(" + policy.getVariables()[1] + "," + policy.getVariables()[2] + ")");
					if(termsToAssert.indexOf(termToAssert) == -1){
						termsToAssert.add(termToAssert);
					}				
				}
				if(policy.getVariables()[3].toString().equalsIgnoreCase("remove")){
					JIPTerm termToRetract = engine.m_termParser.parseTerm(policy.getVariables()[0] + "(" + policy.getVariables()[1] + "," + policy.getVariables()[2] + ")");
					if(termsToRetract.indexOf(termToRetract) == -1){
						termsToRetract.add(termToRetract);
					}
				}
				policy = query_results.nextSolution();
			}
		}
		// All the policy facts are retracted through the pattern once they have been read.
		while(manager.retractExpression(queryPolicy));
		engine.closeAllQueries();
		changes.add(termsToAssert);
		changes.add(termsToRetract);
		return changes;
	}
	
	
	/**
	 * Builds a two-argument pattern with the same functor, e.g. "hasUI(n1,display)" gives
	 * "hasUI(X,Y)", whatever the arity of the given term; the term must have an argument list,
	 * since the functor is cut at its first '('.
	 */
	public String getTermsToRetract(String termToAssert){
		JIPTerm assertTerm = engine.m_termParser.parseTerm(termToAssert);
		String assertTermString = assertTerm.toString();
		String predicate = assertTermString.substring(0, assertTermString.indexOf("("));
		String termsToRetract = predicate + "(X,Y)";
		return termsToRetract;
	}
	
	
	/**
	 * Turns each policyPA(M, A) fact into the string M(A), for example "restart(12)", returns
	 * those strings without duplicates and retracts all policyPA facts. An empty vector means no
	 * such facts were found.
	 */
	public Vector checkPolicyPA(){
		Vector changes = new Vector();
		String queryPolicyPA = "policyPA(X,Y)";
		Vector methodsToCall = new Vector();
		JIPQuery query_results = engine.openSynchronousQuery("?-" + queryPolicyPA + ".");
		JIPTerm policy = query_results.nextSolution();
		if(policy != null)
		{
			while(policy != null){
				JIPTerm termToAssert = engine.m_termParser.parseTerm(policy.getVariables()[0] + "(" + policy.getVariables()[1] + ")");
				if(methodsToCall.indexOf(termToAssert) == -1){
					methodsToCall.add(termToAssert);
				}	
				if(changes.indexOf(termToAssert.toString()) == -1){
					changes.add(termToAssert.toString());
				}
				policy = query_results.nextSolution();
			}
		}else{
			System.out.println("REASONER: There is no method to be called.");
		}
		while(manager.retractExpression(queryPolicyPA));
		engine.closeAllQueries();
		return changes;
	}
	
	
	/**
	 * True when any sensor plugged on this node has the given type; the type is inserted unquoted,
	 * so it must already be a valid atom.
	 */
	public boolean isSensorTypePlugged(String sensorType){
		boolean result = false;
		String hasSensorExpr = "hasSensor(" + nodeID + ",X)";
		String typeExpr = "type(X," + sensorType + ")";
		JIPQuery query_results = engine.openSynchronousQuery("?-" + hasSensorExpr + "," + typeExpr + ".");
		JIPTerm solution = query_results.nextSolution();
		if(solution == null){
			System.out.println("REASONER: No solutions were found.");
		}else{
			System.out.println("REASONER: solution: " + solution.getVariables()[0].toString());
			result = true;
		}
		engine.closeAllQueries();
		return result;
	}
	
	
	/**
	 * True when the quoted ID appears in a hasSensor fact for this node.
	 */
	public boolean isSensorIDPlugged(String sid){
		sid = quoteAtom(sid);
		boolean result = false;
		String hasSensorExpr = "hasSensor(" + nodeID + "," + sid + ")";
		JIPQuery query_results = engine.openSynchronousQuery("?-" + hasSensorExpr + ".");
		JIPTerm solution = query_results.nextSolution();
		if(solution == null){
			System.out.println("REASONER: No solutions were found.");
		}else{
			result = true;
		}
		engine.closeAllQueries();
		return result;
	}
	
	
	/**
	 * Returns "id" when the name is a sensor plugged on this node, otherwise "type" when a
	 * sensorType fact exists for it, otherwise null. The ID check comes first, so a name that is
	 * both yields "id".
	 */
	public String isSensorType(String sid){
		sid = quoteAtom(sid);
		String result = null;
		String hasSensorExpr = "hasSensor(" + nodeID + "," + sid + ")";
		String typeExpr = "sensorType(" + sid + ")";
		JIPQuery id_results = engine.openSynchronousQuery("?-" + hasSensorExpr + ".");
		JIPTerm id_solution = id_results.nextSolution();
		if(id_solution != null){
			result = "id";
			return result;
		}
		JIPQuery type_results = engine.openSynchronousQuery("?-" + typeExpr + ".");
		JIPTerm type_solution = type_results.nextSolution();
		if(type_solution != null){
			result = "type";
			return result;
		}
		engine.closeAllQueries();
		return result;
	}
	
	
	/**
	 * Delegates to updateExpression with the application ID as the profile name; failures are
	 * printed and the call returns normally.
	 */
	public void setupSettings(short appID, String predicate, List values){
		String appIDString = String.valueOf(appID);
		try{
			manager.updateExpression(appIDString, predicate, values);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Edits only the profile file: every match of virtualName, read as a regex, becomes the quoted
	 * real name. quoteReplacement keeps the backslashes quoteAtom adds, and any dollar sign,
	 * literal. The knowledge base is not reloaded here.
	 */
	public void replaceSensorName(short appID, String virtualName, String realName){
		String appIDString = String.valueOf(appID);
		realName = quoteAtom(realName);
		manager.replace(appIDString, virtualName, Matcher.quoteReplacement(realName));
	}
	
	
	/**
	 * Virtual and real names are paired by position, and the lists must be the same length;
	 * otherwise nothing is mapped. The profile is retracted and reloaded at the end in either case.
	 */
	public void mapsTo(short appID, List virtual, List real){
		String appIDString = String.valueOf(appID);
		if(virtual.size() == real.size()){
			String nextVirtual = "";
			String nextReal = "";
			// Both iterators advance together; the size check above ensures j has an element
			// whenever i does.
			for (Iterator j = real.iterator(), i = virtual.iterator(); i.hasNext();) {
				nextVirtual = (String) i.next();
				nextReal = (String) j.next();
				nextReal = quoteAtom(nextReal);
				try{
					JIPQuery mapping_results = engine.openSynchronousQuery("?-mapping(" + appIDString + "," + nextVirtual + ",Z).");
					JIPTerm mapping_solution = mapping_results.nextSolution();
					// An existing mapping is rewritten through updateExpression, which replaces
					// its clause in the file and reloads the profile; a new one is appended to the
					// file and asserted.
					if(mapping_solution != null){ // Update the name mapping
						List values = new ArrayList();
						values.add(nextVirtual);
						values.add(nextReal);
						manager.updateExpression(appIDString, "mapping", values);
					}else{// Add the new name mapping
						manager.addExpressionToProfile(appIDString, "mapping(" + appIDString + "," + nextVirtual + "," + nextReal + ")");
						manager.addExpression("mapping(" + appIDString + "," + nextVirtual + "," + nextReal + ")");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}else{
			System.out.println("REASONER: The number of virtual sensor names should be equal to the number of real sensor names!");
		}
		// Retracting and reloading makes the knowledge base match the rewritten file, whichever
		// branch ran for each pair.
		manager.retractProfile(appIDString);
		manager.loadProfile(appIDString);
		engine.closeAllQueries();
	}
	
	
	/**
	 * Returns the first real name mapped to the virtual name for this application with quotes
	 * stripped, or null when there is none; the virtual name is inserted unquoted.
	 */
	public String getRealName(short appID, String virtual){
		String appIDString = String.valueOf(appID);
		String real = null;
		JIPQuery real_results = engine.openSynchronousQuery("?-mapping(" + appIDString + "," + virtual + ",Z).");
		JIPTerm real_solution = real_results.nextSolution();
		if(real_solution != null){
			real = real_solution.getVariables()[0].toString();
			real = real.replaceAll("'","");
		}else{
			System.out.println("REASONER: No real name has been mapped with virtual name " + virtual);
		}
		return real;
	}
	
	
	/**
	 * The inverse lookup; the real name is quoted so it matches mappings written by mapsTo.
	 */
	public String getVirtualName(short appID, String real){
		String appIDString = String.valueOf(appID);
		String virtual = null;
		JIPQuery real_results = engine.openSynchronousQuery("?-mapping(" + appIDString + ",X," + quoteAtom(real) + ").");
		JIPTerm real_solution = real_results.nextSolution();
		if(real_solution != null){
			virtual = real_solution.getVariables()[0].toString();
			virtual = virtual.replaceAll("'","");
		}else{
			System.out.println("REASONER: No virtual name has been mapped with real name " + real);
		}
		return virtual;
	}
	
	
	/**
	 * Returns every supportsGroup value of the application with quotes stripped, in solution
	 * order; the list is empty when none exist.
	 */
	public List getSupportedGroups(short appID){
		String appIDString = String.valueOf(appID);
		List supportedGroups = new ArrayList();
		JIPQuery group_results = engine.openSynchronousQuery("?-supportsGroup(" + appIDString + ",X).");
		JIPTerm group_solution = group_results.nextSolution();
		while(group_solution != null){
			String group = group_solution.getVariables()[0].toString();
			group = group.replaceAll("'","");
			supportedGroups.add(group);
			group_solution = group_results.nextSolution();
		}
		return supportedGroups;
	}
	
	
	/**
	 * Replaces all supportsGroup clauses of the application's profile with one per given group.
	 */
	public void setGroups(short appID, List groups){
		setupSettings(appID, "group", groups);
	}
	
	
	public void setCriticality(short appID, String criticality){
		List crit = new ArrayList();
		// Quoted before it is written into the profile, so any text becomes a single atom.
		crit.add(quoteAtom(criticality));
		setupSettings(appID, "criticality", crit);
	}
	
	
	/**
	 * Parses the event rules of the application's profile the same way registerEvents does and
	 * maps each unquoted virtual sensor name to the list of all its type values. If the file
	 * cannot be read the map is returned as filled so far.
	 */
	public Hashtable getVirtualSensorNames(short appID){
		Hashtable sensors = new Hashtable();
		try{
			BufferedReader in = new BufferedReader(new FileReader(profileDir + appID + profileExt));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.replaceAll(" ", "");
				if(line.startsWith("event(") && line.indexOf(":-") != -1){
					// Get the virtual sensor names and their types
					line = line.substring(line.indexOf(":-")+2, line.length()-1);
					List virtualSensorNames = new ArrayList();
					String[] substrings = line.split(",");
					for(int p=0; p < substrings.length; p++){
						if(substrings[p].indexOf("\\") != -1){
							String[] newSubs = substrings[p].split("\\\\");
							if(newSubs[0].startsWith("'") == false){
								virtualSensorNames.add(newSubs[0]);
							}
						}else if(substrings[p].indexOf("@") != -1){
							String[] newSubs = substrings[p].split("@");
							if(newSubs[0].startsWith("'") == false){
								virtualSensorNames.add(newSubs[0]);
							}
						}else if(substrings[p].indexOf("=") != -1){
							String[] newSubs = substrings[p].split("=");
							if(newSubs[0].startsWith("'") == false){
								virtualSensorNames.add(newSubs[0]);
							}
						}
					}
					String virtualName = "";
					String type = "";
					for (Iterator p = virtualSensorNames.iterator(); p.hasNext();) {
						virtualName = (String) p.next();
						// check the type of that virtual sensor
						JIPQuery type_result = engine.openSynchronousQuery("?-type(" + virtualName + ",X).");
						JIPTerm type_solution = type_result.nextSolution();
						List typeList = new ArrayList();
						while(type_solution != null){
							type = type_solution.getVariables()[0].toString();
							type = type.replaceAll("'","");
							typeList.add(type);
							type_solution = type_result.nextSolution();
						}
						sensors.put(virtualName, typeList);
					}
					System.out.println("REASONER: list of virtual names: " + virtualSensorNames);
				}
			}
			in.close();
			engine.closeAllQueries();
			return sensors;
		}catch(IOException e){
			e.printStackTrace();
		}
		return sensors;
	}
	
	
	/**
	 * Maps each sensor plugged on this node, with quotes stripped, to the list of all its types;
	 * the name is re-wrapped in quotes for the type query so it matches the quoted atoms addSensor
	 * asserts.
	 */
	public Hashtable getRealSensorNames(){
		Hashtable sensors = new Hashtable();
		String sensor = "";
		String type = "";
		JIPQuery sensor_results = engine.openSynchronousQuery("?-hasSensor(" + nodeID + ",X).");
		JIPTerm sensor_solution = sensor_results.nextSolution();
		while(sensor_solution != null){
			sensor = sensor_solution.getVariables()[0].toString();
			sensor = sensor.replaceAll("'","");
			// check the type of that sensor
			JIPQuery type_results = engine.openSynchronousQuery("?-type('" + sensor + "',X).");
			JIPTerm type_solution = type_results.nextSolution();
			List typeList = new ArrayList();
			while(type_solution != null){
				type = type_solution.getVariables()[0].toString();
				type = type.replaceAll("'","");
				typeList.add(type);
				type_solution = type_results.nextSolution();
			}
			sensors.put(sensor, typeList);
			sensor_solution = sensor_results.nextSolution();
		}
		return sensors;
	}
	
	
	/**
	 * Parses and asserts the fact into the knowledge base only; no profile file is changed.
	 */
	public void insertFact(String fact) {
		manager.addExpression(fact);
	}
	
	
	/**
	 * Retracts one matching clause from the knowledge base only; no profile file is changed.
	 */
	public void retractFact(String fact) {
		manager.retractExpression(fact);
	}

		
	/**
	 * Only numberOfNeighbors and power are redirected to the node profile inside updateExpression;
	 * for other predicates the profile named after the node ID is used.
	 */
	public void updateNodeProfile(String predicate, List values){
		try {
			manager.updateExpression(nodeID, predicate, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Maps criticality to a priority string: high gives "3", medium or no criticality fact gives
	 * "2", low gives "1" and anything else, unknown included, gives "0".
	 */
	public String getPriority(short appID){
		String appIDString = String.valueOf(appID);
		String criticalityValue = null;
		JIPQuery criticality_result = engine.openSynchronousQuery("?-criticality(" + appIDString + ",X).");
		JIPTerm criticality = criticality_result.nextSolution();
		if(criticality == null){	
			System.out.println("REASONER: There is no criticality defined for application: " + appIDString);
			criticalityValue = MEDIUM;
		}else{	
			criticalityValue = criticality.getVariables()[0].toString();
		}
		int priority;
		if(criticalityValue.equalsIgnoreCase(HIGH)){
			priority = 3;
		}else if(criticalityValue.equalsIgnoreCase(MEDIUM)){
			priority = 2;
		}else if(criticalityValue.equalsIgnoreCase(LOW)){
			priority = 1;
		}else{
			priority = 0;
		}
		return String.valueOf(priority);
	}

	/**
	 * True as soon as one interface whose name starts with wlan or ra reports that it is on; false
	 * when none does or the enumeration is empty.
	 */
	public boolean isWifiActive() {
		boolean wifi = false;
		Enumeration interfaces = Activator.srccSrv.getIPACInterfaces();
		while(interfaces.hasMoreElements()){
			String ifc = (String) interfaces.nextElement();
			if(ifc.startsWith("wlan") || ifc.startsWith("ra")){
				if(Activator.srccSrv.interfaceIsOn(ifc)){
					wifi = true;
					break;
				}
			}
		}
		return wifi;
	}
	
	
	/**
	 * Same broadcast periods, in milliseconds, as registerEvents picks for each criticality,
	 * including the 30000 default for values it does not recognise.
	 */
	public int getBroadcastPeriod(String criticality) {
		int broadcastPeriod;
		if(criticality.equalsIgnoreCase(HIGH)){
			broadcastPeriod = 10000; // 10 sec
		}else if(criticality.equalsIgnoreCase(MEDIUM) || criticality.equalsIgnoreCase(UNKNOWN)){
			broadcastPeriod = 20000; // 20 sec
		}else if(criticality.equalsIgnoreCase(LOW)){
			broadcastPeriod = 30000; // 30 sec
		}else{
			System.out.println("REASONER: The value " + criticality + " is not proper for criticality.");
			broadcastPeriod = 30000; // 30 sec
		}
		return broadcastPeriod;
	}
	
	
	// write the given name as a single quoted Prolog atom
	private static String quoteAtom(String name){
		// One surrounding quote is removed at each end, so an already quoted name is not quoted
		// twice: "'s1'" and "s1" both give "'s1'".
		if(name.startsWith("'")){
			name = name.substring(1);
		}
		if(name.endsWith("'")){
			name = name.substring(0, name.length() - 1);
		}
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; a'b becomes 'a\'b'.
		return "'" + name.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
	
	
	
	
	// helper class for knowledge base interactions.
	public class KBUtils {
		
		// retract an expression from knowledge base
    	public boolean retractExpression(String expression){
    		// Each call removes at most one matching clause and reports whether one was found,
    		// which lets callers loop until it returns false; a parse error is not caught here.
    		JIPTerm term = engine.m_termParser.parseTerm(expression);
    		return engine.retract(term);
    	}
    	
    	
		// assert an expression to knowledge base
    	public void addExpression(String expression){
    		
    		try{
    			// Parse or assert errors are printed, so a malformed expression is skipped without
    			// failing the caller.
    			JIPTerm term = engine.m_termParser.parseTerm(expression);
    			engine.assertz(term);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
        }
    	
    	
    	// put an expression to a profile
    	public void addExpressionToProfile(String profile, String expression){
    		try{
    			// The clause gets its period and is appended on a new line; only the file changes,
    			// and the knowledge base sees it after the next loadProfile.
    			expression = expression + ".";
    			BufferedWriter out = new BufferedWriter(new FileWriter(profileDir + profile + profileExt,true));
    			out.write("\n" + expression);
    			out.close();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	
    	
    	// update the given predicate with given values
    	@SuppressWarnings("unchecked")
		public void updateExpression(String id, String predicate, List values) throws Exception{
    		
    		// Each branch retracts the profile before changing its file, because retractProfile
    		// retracts what the file lists at that moment; doing it later would leave the old
    		// clauses asserted. The file is then edited and loaded again.
    		if(predicate.equalsIgnoreCase("criticality")){
    			retractProfile(id);
    			deletePred(id,predicate);
    			String expression = predicate + "(" + id + "," + values.get(0) + ")";
    			addExpressionToProfile(id, expression);
    			loadProfile(id);
    		}else if(predicate.equalsIgnoreCase("mapping")){
    			retractProfile(id);
    			// Only the mapping clause of the given virtual name is deleted from the file; the
    			// application's other mappings stay.
    			replace(id, predicate + "\\( *" + id + " *, *" + values.get(0) + " *,.*?\\)\\.", "");
    			String expression = predicate + "(" + id + "," + values.get(0) + "," + values.get(1) + ")";
    			addExpressionToProfile(id, expression);
    			loadProfile(id);
    		}else if(predicate.equalsIgnoreCase("group")){
    			// The groups are the supportsGroup clauses that getSupportedGroups reads.
    			predicate = "supportsGroup";
    			retractProfile(id);
    			deletePred(id,predicate);
    			for (Iterator i = values.iterator(); i.hasNext();) {
					String expression = predicate + "(" + id + "," + (String) i.next() + ")";
	    			addExpressionToProfile(id, expression);
				}
    			loadProfile(id);
    		}else if(predicate.equalsIgnoreCase("numberOfNeighbors")){
    			// Neighbour count and power live in the node profile whatever ID was passed, and
    			// the value must be an Integer because of the cast below.
    			id = "node";
    			retractProfile(id);
    			deletePred(id,predicate);
    			String expression = predicate + "(" + nodeID + "," + ((Integer)values.get(0)).intValue() + ")";
    			addExpressionToProfile(id, expression);
    			loadProfile(id);
    		}else if(predicate.equalsIgnoreCase("power")){
    			id = "node";
    			retractProfile(id);
    			deletePred(id,predicate);
    			String expression = predicate + "(" + nodeID + "," + ((Integer)values.get(0)).intValue() + ")";
    			addExpressionToProfile(id, expression);
    			loadProfile(id);
    		}else{
    			System.out.println("REASONER: The given predicate to update should be either criticality or group");
    		}
    	}
    	
    	
    	// delete the given predicate with all its content from the given profile
    	public void deletePred(String profile, String predicate){
    		// Reads the whole file into one string and parses the same file with JIProlog; each
    		// clause whose head unifies with the predicate at one, two or three arguments is then
    		// cut out of the string by a pattern built from its printed form, and the string is
    		// written back.
    		try {
				BufferedReader in = new BufferedReader(new FileReader(profileDir + profile + profileExt));
				String str = "";
				String line;
				if ((line = in.readLine()) != null) {
					str = line;
					while ((line = in.readLine()) != null) {
						str = str + "\n" + line;
					}						
				}
				in.close();
				System.out.println();
				File file = new File(profileDir + profile + profileExt);
				FileInputStream fis = new FileInputStream (file);
				
				JIPTerm unifOneArg = engine.m_termParser.parseTerm(predicate + "(X)");
				JIPTerm unifTwoArg = engine.m_termParser.parseTerm(predicate + "(X,Y)");
				JIPTerm unifThreeArg = engine.m_termParser.parseTerm(predicate + "(X,Y,Z)");
				
				Enumeration en = engine.m_termParser.parseStream(fis,"profile");
				
				while (en.hasMoreElements()) {
					JIPTerm nextTerm= (JIPTerm)en.nextElement();
					
					// if the predicate takes one argument
					if ( nextTerm.unifiable(unifOneArg) ) {
						String s = nextTerm.toString();
						s = s + ".";
						// The clause is found by turning its printed form plus the final period
						// into a regex: brackets and the period are escaped and quotes removed,
						// then a quote is allowed at each edge of an argument, so the clause is cut
						// out whether the file holds its atoms quoted or not.
						s = s.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)").replaceAll("\\.", "\\\\.").replaceAll("'", "").replaceAll("\\\\[(,)]", "'?$0'?");
						str = str.replaceAll(s, "");
					}
					// if the predicate takes two arguments
					if ( nextTerm.unifiable(unifTwoArg) ) {
						String s = nextTerm.toString();
						s = s + ".";
						// Commas are escaped too, so for a printed hasUI(n1,display) the pattern
						// becomes hasUI'?\('?n1'?\,'?display'?\)'?\. before it is applied.
						s = s.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)").replaceAll("\\.", "\\\\.").replaceAll("'", "").replaceAll("\\,", "\\\\,").replaceAll("\\\\[(,)]", "'?$0'?");
						String s2 = s.replaceAll(" ", "");
						// The copy without spaces also removes a clause whose arguments appear in
						// the file without the spaces the printed form may contain.
						str = str.replaceAll(s, "").replaceAll(s2, "");
					}
					// if the predicate takes three arguments
					if ( nextTerm.unifiable(unifThreeArg) ) {
						String s = nextTerm.toString();
						s = s + ".";
						s = s.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)").replaceAll("\\.", "\\\\.").replaceAll("'", "").replaceAll("\\,", "\\\\,").replaceAll("\\\\[(,)]", "'?$0'?");
						String s2 = s.replaceAll(" ", "");
						str = str.replaceAll(s, "").replaceAll(s2, "");
					}	
				}
				fis.close();
				BufferedWriter out = new BufferedWriter(new FileWriter(profileDir + profile + profileExt,false));
				// A single pass collapses each pair of newlines, so the gaps left by removed
				// clauses shrink; three newlines in a row become two.
				str = str.replaceAll("\n\n","\n");
				out.write(str);
				out.close();
	    		
			}catch(IOException e){
				e.printStackTrace();
			}
    	}
		
		
		// load the given profile into knowledge base
		@SuppressWarnings("unchecked")
		public void loadProfile(String profile){
			
			// A missing file is reported by printing the exception.
			File profile_file = new File(profileDir + profile + profileExt);
			FileInputStream profile_fis = null;
			try{
				profile_fis = new FileInputStream(profile_file);
			}catch(Exception e){
				e.printStackTrace();
			}
			System.out.println("REASONER: Profile addition: " + profile + ".");
			// Clauses are asserted in file order, so the order of their solutions follows the
			// file.
			Enumeration en = engine.m_termParser.parseStream(profile_fis,profile);
			while(en.hasMoreElements()){
				JIPTerm nextTerm = (JIPTerm)en.nextElement();
				engine.assertz(nextTerm);
			}
			try{
				profile_fis.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
		
		// retract the given profile information from knowledge base
		public void retractProfile(String profile){
			// Retracts one clause per clause currently in the file; clauses asserted only into the
			// engine, or already removed from the file, are not touched.
			try{
				File file = new File(profileDir + profile + profileExt);
				FileInputStream fis = new FileInputStream(file);
				Enumeration en = engine.m_termParser.parseStream(fis,"profile");
				System.out.println("REASONER: Profile retraction: " + profile + ".");
				while(en.hasMoreElements()){
					JIPTerm nextTerm = (JIPTerm)en.nextElement();
					engine.retract(nextTerm);
				}
				fis.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		// delete the given profile
		public boolean deleteProfile(String profile){
			// Returns true only when a regular, writable file existed and was deleted; each
			// refusal is printed.
			String fileName = profileDir + profile + profileExt;
			File f = new File(fileName);
			// Make sure the file or directory exists and isn't write protected
			if (!f.exists()){
				System.out.println("REASONER: Deletion failed: no  file or directory with name " + fileName + '.');
				return false;
			}
			if (!f.canWrite()){
				System.out.println("REASONER: Deletion failed: " + fileName + " is in use or write protected.");
				return false;
			}
			// Attempt to delete it
			if(f.isFile()) {
				if (!f.delete()){
					System.out.println("REASONER: Deletion failed: " + fileName);
					return false;
				}else{
					System.out.println("REASONER: File: " + fileName + " was deleted successfully.");
					return true;
				}
			}else{
				System.out.println("REASONER: Deletion failed: " + fileName + " is a directory, not a file.");
				return false;
			}
		}
		
		
		// query the knowledge base with the given expression
		public Vector query(String query){
			// Returns the printed form of each solution in order, an empty vector for an empty
			// query or no solutions; the query text is wrapped as ?- query.
			Vector results = new Vector();
			if(query.equalsIgnoreCase("")){
				System.out.println("REASONER: The requested query was empty.");
			}else{
				JIPQuery query_results = engine.openSynchronousQuery("?-" + query + ".");
				JIPTerm solution = query_results.nextSolution();
				if(solution == null){
					System.out.println("REASONER: No solutions were found.");
				}else{
					while(solution != null){
						results.add(solution.toString());
						solution = query_results.nextSolution();
					}
				}
			}
			engine.closeAllQueries();
			return results;
		}
		
		
		// retract all the unary and binary predicates with the given name from the given profile
		public void retractPredFromProfile(String profile, String predicate){
			// Retracts from the knowledge base those clauses of the file whose head unifies with
			// the predicate with one or two arguments; the file itself is not changed.
			try {
				File file = new File(profileDir + profile + profileExt);
				FileInputStream fis = new FileInputStream (file);

				JIPTerm unifOneArg = engine.m_termParser.parseTerm(predicate + "(X)");
				JIPTerm unifTwoArg = engine.m_termParser.parseTerm(predicate + "(X,Y)");
				
				Enumeration en = engine.m_termParser.parseStream(fis,"profile");
				while (en.hasMoreElements()) {
					JIPTerm nextTerm= (JIPTerm)en.nextElement();
					// if the predicate takes one argument
					if ( nextTerm.unifiable(unifOneArg) ) {
						engine.retract(nextTerm);
					}
					// if the predicate takes two arguments
					else if ( nextTerm.unifiable(unifTwoArg) ) {
						engine.retract(nextTerm);
					}
				}
				fis.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		// retract the all the unary and binary predicates with the given name from knowledge base
		public void retractPred(String predicate){
			
			// Abolishes the predicate with one and with two arguments, removing all their clauses
			// whatever profile they came from.
			JIPTerm term1 = engine.m_termParser.parseTerm(predicate + "/1");
			JIPTerm term2 = engine.m_termParser.parseTerm(predicate + "/2");
			engine.abolish(term1);
			engine.abolish(term2);
		}
		
		
		// replace all occurrences of the first given String with the second given String from the given profile
		public void replace(String profile, String oldString, String newString){
			// oldString is a regular expression and newString a replacement string in which $ and
			// backslash are special. Each line is rejoined with a newline, so the rewritten file
			// ends with one, and the knowledge base is not reloaded.
			try{
				BufferedReader in = new BufferedReader(new FileReader(profileDir + profile + profileExt));
				String str = "";
				String line;
				while ((line = in.readLine()) != null) {
					str = str + line + "\n";
				}
				in.close();
	    		str = str.replaceAll(oldString, newString);
	    		BufferedWriter out = new BufferedWriter(new FileWriter(profileDir + profile + profileExt, false));
	    		out.write(str);
	    		out.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
}
