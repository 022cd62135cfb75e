package com.alvator.nautamessenger.Communication.Protocol.Requests;

import java.util.Map;

/**
 * Solicitud de comunicación del centro de mensajes
 */
public class MessengerRequest {
	
	/** Accion a ejecutar por el servidor */
	public final RequestActions.RequestAction Action;
	
	/** Parametros de la accion a enviar */
	public final Map<String, String> parameters;
	
	/**
	 * Constructor
	 * 
	 * @param _Action Accion a ejecutar
	 * @param _parameters Parametros de la accion
	 */
	public MessengerRequest(RequestActions.RequestAction _Action, Map<String , String > _parameters){
		parameters = _parameters;
		Action = _Action;
	}
}
