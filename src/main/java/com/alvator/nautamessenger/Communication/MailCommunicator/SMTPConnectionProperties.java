package com.alvator.nautamessenger.Communication.MailCommunicator;

/**
 * Propiedades de conexión SMTP
 */
public class SMTPConnectionProperties {

	/** Servidor SMTP */
	public String SMTPServer;

	/** Usuario SMTP */
	public String SMTPUser;

	/** Contraseña de la cuenta */
	public String SMTPPassword;

	/** Puerto SMTP */
	public int SMTPPort;

	/** Indica si se usa SSL */
	public boolean SMTPSsl;

	/** Dirección de desde donde enviaremos */
	public String SMTPFrom;

	/** Dirección de quién recibirá el mensaje */
	public String SMTPTo;

	/**
	 * Constructor
	 */
	public SMTPConnectionProperties(){}

	/**
	 * Constructor
	 * 
	 * @param from Dirección donde se envió
	 * @param to Dirección adonde enviaremos
	 * @param username Nombre de la cuenta
	 * @param password Contraseña de la cuenta
	 * @param smptServer Servidor SMTP
	 * @param port Puerto SMTP
	 * @param ssl Tipo de transmisión (T = Segura; F = Nó)
	 */
	public SMTPConnectionProperties(
			String from, String to, String username, String password,
			String smptServer, int port, boolean ssl) {
		super();
		this.SMTPServer = smptServer;
		this.SMTPUser = username;
		this.SMTPFrom = from;
		this.SMTPTo = to;
		this.SMTPPassword = password;
		this.SMTPSsl = ssl;
		this.SMTPPort = port;
	}
}
