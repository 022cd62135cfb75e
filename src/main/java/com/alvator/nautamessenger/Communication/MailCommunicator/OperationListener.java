package com.alvator.nautamessenger.Communication.MailCommunicator;

/**
 * Interfaz de escuchador de operaciones
 */
public interface OperationListener {
	
	/**
	 * Este método se llama antes de que la operación
	 * es puesta en cola para la ejecución.
	 */
	public void onEnqueue();
	
	/**
	 * Este método es llamado cuando la operación comienza a ejecutarse.
	 */
	public void onStart();
	
	/**
	 * Este método se llama cuando la operación es exitosa.
	 * 
	 * @param result Indica si el método fue ejecutado
	 */
	public void onSuccess(boolean result);
	
	/**	
	 * Este método se llama cuando la operación falla.
	 * 
	 * @param exception Excepción que causa el error.
	 */
	public void onFail(Exception exception);

}
