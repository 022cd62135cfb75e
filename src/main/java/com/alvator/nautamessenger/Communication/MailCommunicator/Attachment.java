package com.alvator.nautamessenger.Communication.MailCommunicator;

/**
 * Archivo adjunto
 */
class Attachment {
	
	/**
	 * Contructor
	 * 
	 * @param path Ruta del Archivo
	 * @param msgType Tipo de contenido
	 */
	public Attachment(String path, String msgType) {
		mPath = path;
		mMsgType = msgType;
		
	}

	/** Ruta al archivo */
	final String mPath;
	
	/** Tipo de archivo */
	final String mMsgType;
}
