/*
 * Provides an OperationListener whose four callbacks do nothing, so subclasses override only the
 * events they care about.
 */
package com.alvator.nautamessenger.Communication.MailCommunicator;

/**
 * Implementación base de oyente de operación
 */
public class BasicOperationListener implements OperationListener {

	@Override
	public void onEnqueue() {}

	@Override
	public void onStart() {}

	@Override
	public void onSuccess(boolean cancelled) {}

	@Override
	public void onFail(Exception exception) {}

}
