/*
 * Holds process-wide settings in static fields: a nested set of mail server connection parameters,
 * a flag for whether mail transport is in use, and the auth token. Every accessor reads or writes
 * a static field directly, so any caller in the process sees the last value set. Nothing is
 * validated or synchronized, and values stay null, false or 0 until set.
 */
package com.alvator.nautamessenger;

public class NMConstants
{
	/**
	 * All twelve fields are static, so every ConnectionConfiguration instance shares one set of
	 * values; a setter called through any reference changes what every getter returns.
	 */
	public static class ConnectionConfiguration {

		static private String SMTPServerAddress;
		static private String IMAPServerAddress;
		static private String InternetAddress;
		static private String SMTPUserName;
		static private String IMAPUserName;
		static private String SMTPPassword;
		static private String IMAPPassword;
		static private boolean SMTPUseSSL;
		static private boolean IMAPUseSSL;
		static private int SMTPPort;
		static private int IMAPPort;
		static private int InternetPort;
		public static String getSMTPServerAddress(){
			return SMTPServerAddress;
		}
		public static void setSMTPServerAddress(String value){
			 SMTPServerAddress = value;
		}
		public static String getIMAPServerAddress(){
			return IMAPServerAddress;
		}
		public static void setIMAPServerAddress(String value){
			IMAPServerAddress = value;
		}
		public static String getInternetAddress(){
			return InternetAddress;
		}
		public static void setInternetAddress(String value){
			InternetAddress = value;
		}
		public static String getSMTPUserName(){
			return SMTPUserName;
		}
		public static void setSMTPUserName(String value){
			SMTPUserName = value;
		}
		public static String getIMAPUserName(){
			return IMAPUserName;
		}
		public static void setIMAPUserName(String value){
			IMAPUserName = value;
		}
		public static String getSMTPPassword(){
			return SMTPPassword;
		}
		public static void setSMTPPassword(String value){
			SMTPPassword = value;
		}
		public static String getIMAPPassword(){
			return IMAPPassword;
		}
		public static void setIMAPPassword(String value){
			IMAPPassword = value;
		}
		public static boolean isSMTPUseSSL(){
			return SMTPUseSSL;
		}
		public static void setSMTPUseSSL(boolean value){
			SMTPUseSSL = value;
		}
		public static boolean isIMAPUseSSL(){
			return IMAPUseSSL;
		}
		public static void setIMAPUseSSL(boolean value){
			IMAPUseSSL = value;
		}

		public static int getSMTPPort(){
			return SMTPPort;
		}
		public static void setSMTPPort(int value){
			SMTPPort = value;
		}
		public static int getIMAPPort(){
			return IMAPPort;
		}
		public static void setIMAPPort(int value){
			IMAPPort = value;
		}

		public static int getInternetPort()
		{
			return InternetPort;
		}
		public static void setInternetPort(int value)
		{
			InternetPort = value;
		}

	}
	/**
	 * Null until setConnectionConfiguration runs; because the nested fields are static, which
	 * instance is held does not change what its getters return.
	 */
	private static ConnectionConfiguration connectionConfiguration;
	private static boolean usingMail = false;
	/**
	 * The idle service fills this from stored preferences on create and on each start, and stops
	 * itself when the stored value is empty.
	 */
	private static String authToken = null;

	public static boolean isUsingMail(){
		return usingMail;
	}
	public static String getAuthToken(){
		return authToken;
	}
	public static void setAuthToken(String value){
		authToken = value;
	}
	public static void setUsingMail(boolean value){
		usingMail = value;
	}
	public static ConnectionConfiguration getConnectionConfiguration(){
		return connectionConfiguration;
	}
	public static void setConnectionConfiguration(ConnectionConfiguration value){
		connectionConfiguration = value;
	}


}
