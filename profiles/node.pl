% This node: the user interfaces and communication interfaces it supports and has now, the range
% each interface covers, its neighbour count and its power.
node(n1).
supportsUI(n1,display).
supportsUI(n1,leds).
hasUI(n1,leds).
supportsCommInterface(n1,wifi).
supportsCommInterface(n1,zigbee).
hasCommInterface(n1,zigbee).
coversRange(wifi,long).
coversRange(wifi,short).
coversRange(zigbee,short).
numberOfNeighbors(n1,4).
power(n1,80).
