package com.alvator.nautamessenger.Communication.MailCommunicator;

/**
 * Contiene todos los datos e configuración de conexión IMAP
 */
public class IMAPConnectionProperties {
	
	/** Servidor IMAP */
	public String IMAPServer;
	
	/** Usuario IMAP */
	public String IMAPUser;
	
	/** Clave de usuario */
	public String IMAPPassword;
	
	/** Indica si se usa SSL */
	public boolean IMAPSsl;
	
	/** Puerto IMAP */
	public int IMAPPort;
	
	/**
	 * Compara propiedades de conexión
	 * 
	 * @param obj Objeto a comparar
	 * 
	 * @return T = Objetos iguales; F = Objetos diferentes
	 */
	public boolean equals(IMAPConnectionProperties obj) {
		return obj != null && IMAPServer.equals(obj.IMAPServer)
				&& IMAPUser.equals(obj.IMAPUser)
				&& IMAPPassword.equals(obj.IMAPPassword)
				&& IMAPSsl == obj.IMAPSsl && IMAPPort == obj.IMAPPort;
	}
}
