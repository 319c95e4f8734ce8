package uk.co.fenlafen.java.common.utils;

import java.util.Observer;

/**
 * Interface representing a Subject which can be observed
 * but the notification capability remains private. This allows
 * the Subject to be always responsible for notifying observers. 
 * 
 * <p>Observers will have to be attached to the Subject to be notified.
 */
public interface ObservablePrivateSubject<T> {

	/**
	 * Records an Observer as attached to this Subject 
	 */
	void addObserver(Observer o);
	
	/**
	 * Stops the notification of an Observer by this Subject 
	 */
	void deleteObserver(Observer o);
	
	/**
	 * Removes all Observers from this binding. 
	 */
	void deleteObservers();
}
