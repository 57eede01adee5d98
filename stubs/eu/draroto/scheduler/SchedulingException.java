/*
 * Stand-in for the platform's scheduling error.
 */
package eu.draroto.scheduler;

public class SchedulingException extends Exception {

	public SchedulingException(String message){
		super(message);
	}
}
