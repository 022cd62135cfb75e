package com.alvator.nautamessenger.Communication.Protocol;

/**
 * Clase con informacion constante del protocolo
 */
public final class Constants {
	
	/** Tipo de un mensaje de texto del bloque JSON */
	public static final String message_type_text = "text";
	
	/** Tipo de un mensaje de imagen del bloque JSON */
	public static final String message_type_image = "image";
	
	/** Tipo de un mensaje de video del bloque JSON */
	public static final String message_type_video = "video";
	
	/** Tipo de un mensaje de audio del bloque JSON */
	public static final String message_type_audio = "audio";

	/** Tipo de mensaje del bloque JSON */
	public static final String param_message_type = "msgtype";
	
	/** Marca de tiempo del mensaje del bloque JSON */
	public static final String param_message_time_stamp = "timestamp";
	
	/** El usuario que recibe el mensaje del bloque JSON */
	public static final String param_to = "to";
	
	/** El usuario que envia el mensaje del bloque JSON */
	public static final String param_from = "from";
	
	/** Cuerpo del mensaje del bloque JSON */
	public static final String param_body = "body";
	
	/** Previsualizacion del cuerpo del mensaje del bloque JSON */
	public static final String param_preview = "preview";
	
	/** Identificacion del mensaje del bloque JSON */
	public static final String param_messageid = "messageid";
	
	/** Datos del mensaje del bloque JSON */
	public static final String param_c_data = "c_data";
	
	/** Login para el protocolo de correo del bloque JSON */
	public static final String param_login = "login";
	
	/** Clave para el protocolo de correo del bloque JSON */
	public static final String param_password = "password";
	
	/** Identificador de parte del mensaje del bloque JSON */
	public static final String param_partid = "partid";
	
	/** Mensaje(?) de una lista de contactos no sincronizados del bloque JSON */
	public static final String param_single_unsynced_contact = "unsynced_contacts";

	/** Lista de contactos no sincronizados del bloque JSON */
	public static final String param_unsynced_contacts_with_cap_s = "unsynced_contactS";
	
	/** Lista de contactos no sincronizados (por correo electronico) del bloque JSON */
	public static final String param_unsynced_contacts_mails = "unsynced_contacts_mails";

	
	/** Token de autenticacion del bloque JSON */
	public static final String param_auth_token = "auth_token";
	
	/** Hash de seguridad del bloque JSON */
	public static final String param_security_hash = "security_hash";
	
	/** Tamano del archivo del bloque JSON */
	public static final String param_file_size = "filesize";
	
	/** Datos de usuario de la instruccion de Usuario autorizado del bloque JSON */
	public static final String request_user_auth = "user_auth";
	
	/** Comando de usuario de la instruccion de usuario autorizado del bloque JSON */
	public static final String param_user = "user";
	
	/** Lista de contactos del bloque JSON */
	public static final String param_contacts = "contacts";
	
	/** Correo electronico del bloque JSON */
	public static final String param_mail = "mail";
	
	/** Numero telefonico del bloque JSON */
	public static final String param_phone = "phone";
	
	/** Nombre con el que se registra el usuario en el bloque JSON */
	public static final String param_nautauser = "nautauser";
	
	/** Pais del bloque JSON */
	public static final String param_country = "country";
	
	/** Mensaje enviado del bloque JSON */
	public static final String param_sent_message = "sended_message";
	
	/** Mensaje no sincronizado del bloque JSON */
	public static final String param_unsynced_contacts = "unsynced_contacts";
	
	/** Sincronizacion de contactos por primera vez(?) del bloque JSON */
	public static final String param_first_sync = "firstsync";
	
	/** Tipo de archivo del bloque JSON */
	public static final String param_filetype = "filetype";
	
	/** Comando de idle del bloque JSON */
	public static final String param_idle_r_type = "r_type";
	
	/** Nombre de archivo del bloque JSON */
	public static final String param_filename = "filename";
	
	/** Key para no mostrar el mensaje de sincronizacion */
	public static final String dontshowsyncmessage = "dontshowsyncmessage";

	/** Key para valor de contactos del usuario sincronizados */
	public static final String pref_hassynccontacts = "hassynccontacts";
	
	/** Key para UUID */
	public static final String pref_synccontactsuuid = "synccontactsuuid";
}
