% policy(Pred,Node,Value,add|remove): the fact Pred(Node,Value) that the node's state calls to add
% or remove.
policy(hasCommInterface,N,wifi,add) :- numberOfNeighbors(N,K), K < 3.
policy(hasCommInterface,N,zigbee,remove) :- numberOfNeighbors(N,K), K < 3.
policy(hasUI,N,display,remove) :- power(N,P), P < 20.
