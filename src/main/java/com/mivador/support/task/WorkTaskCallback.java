/*
 * Hooks for a task's start, completion, and success or TaskException failure.
 */
package com.mivador.support.task;

public interface  WorkTaskCallback {

	void onPrepareStart();
	void onCompleted();
	
	void onSuccess(Object responseObj);
	void onFailure(TaskException taskRuntimeException);
}
