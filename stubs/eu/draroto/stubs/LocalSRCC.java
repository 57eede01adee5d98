/*
 * Stand-in for the platform's SRCC: answers from this machine's network interfaces.
 */
package eu.draroto.stubs;

import eu.draroto.srcc.SRCC;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class LocalSRCC implements SRCC {

	public Enumeration getIPACInterfaces(){
		Vector names = new Vector();
		try{
			for (Iterator i = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); i.hasNext();) {
				names.add(((NetworkInterface) i.next()).getName());
			}
		}catch(SocketException e){
			e.printStackTrace();
		}
		return names.elements();
	}

	public boolean interfaceIsOn(String name){
		try{
			NetworkInterface ifc = NetworkInterface.getByName(name);
			return ifc != null && ifc.isUp();
		}catch(SocketException e){
			e.printStackTrace();
			return false;
		}
	}
}
