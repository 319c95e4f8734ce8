/*
 * Callback pair for a task that either delivers a typed result or reports that it was cancelled.
 */
package com.briravo.clarityn.fragments;

public interface TaskResultListener<Result>
{
	void gotTaskResult(Result result);
	void gotTaskCancelled();
}
