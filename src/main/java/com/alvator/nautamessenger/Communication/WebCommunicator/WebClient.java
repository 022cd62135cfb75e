/*
 * Sends a MessengerRequest as JSON over a plain TCP socket on a background AsyncTask and reports
 * the outcome to a CommunicatorListener. setConnectionData must be called before sendRequest,
 * because the task reads ip and port only when it runs. Non-text messages send a JSON header line
 * followed by the file bytes. Downloads send JSON, then read an 8-byte ASCII size followed by the
 * file. Other requests read a JSON MessengerResponse until the server closes the stream. Every
 * result is sent through publishProgress, so onProgressUpdate calls the listener on the UI thread.
 */
package com.alvator.nautamessenger.Communication.WebCommunicator;

import android.content.Context;
import android.os.AsyncTask;

import com.alvator.nautamessenger.Communication.CommunicationProgress;
import com.alvator.nautamessenger.Communication.Communicator;
import com.alvator.nautamessenger.Communication.CommunicatorListener;
import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.alvator.nautamessenger.NMUtils;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cliente WEB del centro de mensajes de Nauta Messenger
 */
public class WebClient extends Communicator {
	
	/** IP del servidor */
	private String ip;
	
	/** Puerto del servidor */
	private int port;
	
	/**
	 * Objeto que contiene el contexto de la aplicación
	 */
	private final Context context;
	
	/**
	 * Constructor
	 * 
	 * @param ctx Contexto de la aplicación
	 */
	public WebClient(Context ctx) {
		// Keeps the application context rather than the caller's, so the client does not hold an
		// activity. This context is later passed to onMessageReceived.
		this.context = ctx.getApplicationContext();
	}
	
	/**
	 * Inicializa la conexión
	 * 
	 * @param ip_address IP del servidor
	 * @param port_number Puerto del servidor
	 */
	public void setConnectionData(String ip_address, int port_number){
		ip = ip_address;
		port = port_number;
	}
	
	/**
	 * Envía una solicitud del comunicador al servidor
	 * 
	 * @param request Solicitud a enviar
	 * @param listener Oyente de la recepción
	 */
	@Override
	public AsyncTask<Void,CommunicationProgress, Void> sendRequest(MessengerRequest request, CommunicatorListener listener) {
		// Every call starts a new task. The returned AsyncTask lets callers cancel, and the
		// download loop checks for that.
		return new SendMessageTask(new RequestData(request, listener)).execute(new Void[0]);
	}
	
	/**
	 * Tarea as&iacute;ncrona de envío de datos al servidor
	 */
	private class SendMessageTask extends AsyncTask<Void, CommunicationProgress, Void> {
		
		/** Información de la solicitud */
		RequestData request;

		/**
		 * Constructor
		 * 
		 * @param requestData Información de la solicitud
		 */
		SendMessageTask(RequestData requestData) {
			request = requestData;
		}
		
		/**
		 * Operación en segundo plano
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Opens a new socket for each request, so connection failures surface in the outer
				// catch as a communication error.
				Socket socket = new Socket(ip, port);
				OutputStream outStream = socket.getOutputStream();
				PrintWriter writer = null;
				Gson gson = new Gson();
				if(request.request.Action == RequestActions.RequestAction.ACTION_SEND_MESSAGE){
					String type = request.request.parameters.get("msgtype");
					// A send-message request without msgtype returns here without any listener
					// callback.
					if(type == null)
						return null;
					if(!type.equals("text")){
						// Cabecera JSON terminada en salto de línea seguida del contenido del adjunto
						String attName = request.request.parameters.get("body");
						// For non-text messages, body holds the local file path. Its length is
						// added as attsize before serializing, so the header announces the byte
						// count.
						long attSize = new File(attName).length();
						request.request.parameters.put("attsize", String.valueOf(attSize));
						FileInputStream fis = new FileInputStream(attName);
						BufferedInputStream reader = new BufferedInputStream(fis);
						byte[] buff = new byte[1024];
						Charset cs = Charset.forName("utf-8");
						// The header is encoded as UTF-8 and written as raw bytes. The trailing
						// newline separates it from the binary data that follows.
						ByteBuffer bb = cs.encode(gson.toJson(request.request)+"\n");
						byte[] array = new byte[bb.remaining()];
						bb.get(array, 0, array.length);
						outStream.write(array);
						int size = 0;
						// Copies the file in chunks of up to 1024 bytes until read returns -1.
						while((size = reader.read(buff, 0, 1024) )> 0){
							outStream.write(buff, 0, size);
							outStream.flush();
						}
						reader.close();
						// Shutting down output gives the server end-of-stream while the socket
						// stays readable for the response.
						socket.shutdownOutput();
					}else{
						// Text messages carry no trailing newline. The server sees the end of the
						// request only through shutdownOutput.
						writer = new PrintWriter(outStream);
						writer.print(gson.toJson(request.request));
						writer.flush();
						socket.shutdownOutput();
					}
				}else if(request.request.Action == RequestActions.RequestAction.ACTION_DOWNLOAD_FILE){
					writer = new PrintWriter(outStream);
					writer.print(gson.toJson(request.request));
					writer.flush();
					socket.shutdownOutput();
					byte[] buff = new byte[1024];
					BufferedInputStream reader = new BufferedInputStream(socket.getInputStream());
					// Los primeros 8 bytes contienen el tamaño del archivo en ASCII
					if(reader.read(buff, 0, 8) < 8){							
						// A first read shorter than 8 bytes is reported as a communication error.
						publishProgress(new CommunicationProgress(request.request, "Fallo al obtener el tamaño del archivo"));
						socket.close();
						return null;
					}
					// For example, "00012345" parses to 12345. rd counts the bytes still expected.
					int length = Integer.valueOf(Charset.forName("US-ASCII").decode(ByteBuffer.wrap(buff, 0, 8)).toString()),
						size = 0,
						rd = length;
					try{
						String mFilePath = "";
						// The file name comes from filetype and a timestamp. An unknown filetype
						// leaves the path empty, so FileOutputStream throws and the inner catch
						// reports the error.
						if(request.request.parameters.get("filetype").equals("audio"))
							mFilePath = NMUtils.getAudioDir() + "DOWN_".concat(new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()).concat(".mp3"));
						else if(request.request.parameters.get("filetype").equals("video"))
							mFilePath = NMUtils.getVideoDir() + "DOWN_".concat(new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()).concat(".3gp"));
						else if(request.request.parameters.get("filetype").equals("image"))
							mFilePath = NMUtils.getImagesDir() + "DOWN_".concat(new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()).concat(".jpg"));
						FileOutputStream fos = new FileOutputStream(new File(mFilePath));						
						do{
							// Never asks for more than rd bytes, so nothing past the file is
							// consumed.
							size = reader.read(buff, 0, rd > 1024 ? 1024 : rd);
							// Once rd reaches 0, the next read asks for 0 bytes and returns 0. A
							// completed download therefore leaves here, with the last progress
							// value at 360.
							if(size <= 0) {
								fos.close();
								socket.close();
								return null;
							}
							fos.write(buff, 0, size);
							rd -= size;
							// Progress runs from 0 to 360. For example, with length 2048, after
							// 1024 bytes it is 1024*360/2048 = 180. Long arithmetic avoids
							// overflow beyond about 5.9 million bytes.
							long progress = ((long)(length-rd)) * 360 / (long)length;
							publishProgress(new CommunicationProgress(request.request, progress, mFilePath));
						}while(!isCancelled());
						fos.close();
						socket.close();
						publishProgress(new CommunicationProgress(request.request, "La solicitud fue cancelada"));
						return null;
					}catch(Exception e){
						// After reporting, control falls through to the shared response reading
						// below.
						publishProgress(new CommunicationProgress(request.request, e.getMessage()));
					}
				}else{
					writer = new PrintWriter(outStream);
					writer.print(gson.toJson(request.request));
					writer.flush();
					socket.shutdownOutput();
				}
				BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				StringBuilder total = new StringBuilder();
				// Lines are joined without separators until the server closes its side.
				for (String line; (line = r.readLine()) != null; ) {
				    total.append(line);
				}
				// An empty reply makes Gson return null, so resp.success throws and the outer
				// catch reports a communication error.
				MessengerResponse resp = gson.fromJson(total.toString(), MessengerResponse.class);
				if(resp.success){
					publishProgress(new CommunicationProgress(resp, null));
				}else{
					publishProgress(new CommunicationProgress(resp));
				}
				socket.close();
				if(writer != null)
					writer.close();
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(new CommunicationProgress(request.request, e.getMessage()));
			}
			return null;
		}
		
		/**
		 * Notificación de progreso del envío
		 */
		@Override
		protected void onProgressUpdate(CommunicationProgress... values) {
			super.onProgressUpdate(values);
			// Each publishProgress call passes a single value, so only the first is inspected.
			switch(values[0].getType()){
			case ON_MESSAGE_RECEIVED:
				request.listener.onMessageReceived(context, values[0].getResponse(), values[0].getMailResponseUid());
				break;
			case ON_ERROR_MESSAGE_RECEIVED:
				request.listener.onErrorMessageReceived(values[0].getErrorResponse());
				break;
			case ON_COMMUNICATION_ERROR:
				request.listener.onCommunicationError(values[0].getRequest(), "Connection error: " + values[0].getError());
				break;
			case ON_TRANSFER_PROGRESS:
				request.listener.onTransferProgress(values[0].getRequest(), values[0].getProgress(), values[0].getFilename());
				break;
			}
		}
		
	}

	/**
	 * Información de la solicitud
	 */
	private class RequestData {
		
		/** Información de la solicitud */
		final MessengerRequest request;
		
		/** Escuchador del envío */
		final CommunicatorListener listener;

		/**
		 * Constructor
		 * 
		 * @param r Información de la solicitud
		 * @param l Escuchador del envío
		 */
		RequestData(MessengerRequest r, CommunicatorListener l) {
			request = r;
			listener = l;
		}
		
		/**
		 * Devuelve la información de la solicitud
		 * 
		 * @return Información de la solicitud
		 */
		public MessengerRequest getRequest() {
			return request;
		}
		
	}
}
