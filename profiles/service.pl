% deploy(App,Node): the node can give the application the user interface and communication range
% it requires.
deploy(App,Node) :- node(Node),
	\+ (requiresUI(App,U), U \= none, \+ supportsUI(Node,U)),
	\+ (requiresCommRange(App,R), R \= none, \+ (supportsCommInterface(Node,I), coversRange(I,R))).
% deployNow(App,Node): it can start now, with the node's current interfaces and active sensors.
deployNow(App,Node) :- deploy(App,Node),
	\+ (requiresUI(App,U), U \= none, \+ hasUI(Node,U)),
	\+ (requiresCommRange(App,R), R \= none, \+ (hasCommInterface(Node,I), coversRange(I,R))),
	\+ (mapping(App,_,S), \+ hasActiveSensor(Node,S)).
