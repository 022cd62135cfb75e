package com.alvator.nautamessenger.Communication.MailCommunicator;

/**
 * Operación de envío del centro de mensajería
 */
abstract class MailOperation {

	/**
	 * Devuelve el oyente de la operación. 
	 * Si es null crea una instancia con la clase
	 * de implementación base.
	 * 
	 * @return Referencia al escuchador de la operación
	 */
	public OperationListener getListener() {
		if (mListener == null) {
			return new BasicOperationListener();
		}
		return mListener;
	}

	
	/**
	 * Configura el escuchador de la operación
	 * 
	 * @param listener Escuchador de la operación
	 */
	public void setListener(OperationListener listener) {
		mListener = listener;
	}

	
	/** Escuchador de operación */
	private OperationListener mListener;

	/**
	 * Método que ejecuta la operación
	 * 
	 * @return True = La operación se realizó con Éxito; False = La operación falló
	 * @throws Exception Excepción ante un Error
	 */
	public abstract boolean run() throws Exception;
	
}
