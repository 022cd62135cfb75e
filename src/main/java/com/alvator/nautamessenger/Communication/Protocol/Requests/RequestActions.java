package com.alvator.nautamessenger.Communication.Protocol.Requests;

/**
 * Clase de tipos de acciones a ejecutar
 */
public class RequestActions {
	
	/**
	 * Enumerador de acciones
	 */
	public enum RequestAction {
		
		/** Solicitud de inicio de sesion */
		ACTION_LOGIN,
		
		/** Solicitud de regitro de usuario */
		ACTION_CREATE_USER,
		
		/** Solicitud de envio de mensaje */
		ACTION_SEND_MESSAGE,
		
		/** Solicitud de contar la cantidad de mensajes */
		ACTION_GET_MESSAGES_COUNT,
		
		/** Solicitud de obtener los mensajes */
		ACTION_GET_MESSAGES,
		
		/** Solicitud sincronizar contactos */
		ACTION_SYNC_CONTACTS,
		
		/** Solicitud de obtener los contactos no sincronizados */
		ACTION_GET_UNSYNCED_CONTACTS,
		
		/** Solicitud de descarga de archivo */
		ACTION_DOWNLOAD_FILE,
		
		/** Solicitud de enviar un archivo */
		ACTION_UPLOAD_FILE,
		
		/** Solicitud de borrar cuenta */
		ACTION_DELETE_ACCOUNT,
		
		/** Solicitud de verificar numero telefonico */
		ACTION_VERIFY_PHONE,
		
		/** Segunda variante de solicitud de inicio de sesion */
		ACTION_LOGIN2
	}
}
