/*
 * A MailOperation subtype that redeclares run as abstract, leaving it to subclasses.
 */
package com.alvator.nautamessenger.Communication.MailCommunicator;

/**
 * Operación IMAP
 */
public abstract class IMAPOperation extends MailOperation {

	public abstract boolean run() throws Exception;
	
}
