/*
 * Stand-in for the platform's SRCC service interface, with the members the reasoner calls.
 */
package eu.draroto.srcc;

import java.util.Enumeration;

public interface SRCC {

	/**
	 * @return Enumeration of the names of the node's network interfaces
	 */
	Enumeration getIPACInterfaces();

	/**
	 * @param name network interface name
	 * @return true if that interface is on
	 */
	boolean interfaceIsOn(String name);
}
