package uk.co.fenlafen.java.common.utils;

/**
 * Interface representing a Subject which can be notified and observed. 
 * 
 * <p>Observers will have to be attached to the Subject to be notified.
 * 
 * The Subject will have to take responsibility for calling {@link #notifyObservers()} or
 * {@link #notifyObservers(Object)}.  
 */
public interface ObservableSubject<T> extends ObservablePrivateSubject<T> {

	/**
	 * Notifies all Observers that this instance of the Subject
	 * has changed or updated somehow.  
	 */
	void notifyObservers();
	
	/**
	 * Notifies all Observers that this instance of the Subject
	 * has changed or updated somehow. The given <code>data</code> 
	 * is passed along to the notified Observer. 
	 */
	void notifyObservers(T data);
}
