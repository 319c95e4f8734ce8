package uk.co.fenlafen.java.common.utils;

import java.util.Observable;

/**
 * The notifiable half of a Subject: an Observable whose changed flag can be set from outside, so
 * that a class implementing {@link ObservablePrivateSubject} can keep one privately and notify
 * its observers through it.
 */
public class ObservableHelper<T> extends Observable implements ObservableSubject<T> {

	@Override
	public synchronized void setChanged() {
		super.setChanged();
	}

	@Override
	public synchronized void clearChanged() {
		super.clearChanged();
	}
}
