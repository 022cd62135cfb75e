package com.alvator.nautamessenger.Communication.MailCommunicator;

/**
 * Dirección de correo electrónico
 */
class MailAddress {
	
	/** Nombre de la dirección */
	String mName = null;
	
	/** Dirección de correo */
	String mAddress = null;
	
	/**
	 * Constructor
	 * 
	 * @param mailAddress Dirección de correo
	 */
	public MailAddress(String mailAddress){
		mAddress = mailAddress;
	}
	
	/**
	 * Constructor
	 * 
	 * @param mailAddress Dirección de correo
	 * @param name Nombre de la dirección
	 */
	public MailAddress(String mailAddress, String name){
		mAddress = mailAddress;
		mName = name;
	}
}
