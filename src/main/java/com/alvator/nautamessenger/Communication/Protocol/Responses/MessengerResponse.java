package com.alvator.nautamessenger.Communication.Protocol.Responses;

import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;

import java.util.Map;

/**
 * Respuesta recibida por el comunicador de mensajes
 */
public class MessengerResponse {

	/** Indica si la operacion dio resultado */
	public final boolean success;
	
	/** Codigo de error */
	public final int errorcode;
	
	/** Mensaje de error */
	public final String errorstring;
	
	/** Parametros de la respuesta */
	public final Map<String, String> parameters;

	/** Accion realizada por el servidor */
	public RequestActions.RequestAction action;
	
	/**
	 * Constructor
	 * 
	 * @param Success Indica el Exito de la operacion
	 * @param ErrorCode Codigo del Error
	 * @param ErrorString Descripcion del Error
	 * @param Parameters Parametros de la respuesta
	 * @param currentAction Accion realizada por el servidor
	 */
	public MessengerResponse(boolean Success, int ErrorCode, String ErrorString, Map<String , String > Parameters, RequestActions.RequestAction currentAction){
		success = Success;
		errorcode = ErrorCode;
		errorstring = ErrorString;
		parameters = Parameters;
		action = currentAction;
	}
}
