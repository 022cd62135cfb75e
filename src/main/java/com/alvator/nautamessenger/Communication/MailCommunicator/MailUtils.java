/*
 * Builds IMAP and SMTP connection settings from the app's default shared preferences, using string
 * resources as the preference keys. Each field is read on its own with a fallback for when the
 * preference is missing, and a new properties object is returned on every call. Ports are stored
 * as string preferences and parsed to int, so they are the only fields that can make these methods
 * throw.
 */
package com.alvator.nautamessenger.Communication.MailCommunicator;

import android.content.Context;
import android.preference.PreferenceManager;

import com.alvator.nautamessenger.R;

/**
 * Utilidades para correo electrónico
 */
public class MailUtils {
	
	/**
	 * Lee la configuración IMAP de las preferencias
	 * 
	 * @param ctx Contexto de la aplicación
	 * @return Propiedades de conexión IMAP
	 */
	public static IMAPConnectionProperties getImapSettingsFromPrefs(Context ctx){
		IMAPConnectionProperties settings = new IMAPConnectionProperties();
		settings.IMAPServer = PreferenceManager.getDefaultSharedPreferences(ctx).
				getString(ctx.getString(R.string.pref_mail_account_imap_address_key), ctx.getString(R.string.default_imap_server_address));
		// The port is kept as a string preference and parsed here. With nothing stored it becomes
		// 143, and a non-numeric stored value makes Integer.valueOf throw NumberFormatException
		// out of this method.
		settings.IMAPPort = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx).
				getString(ctx.getString(R.string.pref_mail_account_imap_port_key), "143"));
		// With no stored username or password, these fields become empty strings rather than null.
		settings.IMAPUser = PreferenceManager.getDefaultSharedPreferences(ctx).
				getString(ctx.getString(R.string.pref_mail_account_imap_username_key), "");
		settings.IMAPPassword = PreferenceManager.getDefaultSharedPreferences(ctx).
				getString(ctx.getString(R.string.pref_mail_account_imap_password_key), "");
		// SSL is off unless the preference has been set.
		settings.IMAPSsl = PreferenceManager.getDefaultSharedPreferences(ctx).
				getBoolean(ctx.getString(R.string.pref_mail_account_imap_use_ssl_key), false);
		return settings;
	}
	
	/**
	 * Lee la configuración SMTP de las preferencias
	 * 
	 * @param ctx Contexto de la aplicación
	 * @return Propiedades de conexión SMTP
	 */
	public static SMTPConnectionProperties getSmtpSettingsFromPrefs(Context ctx){
		SMTPConnectionProperties settings = new SMTPConnectionProperties();
		settings.SMTPServer = PreferenceManager.getDefaultSharedPreferences(ctx).
				getString(ctx.getString(R.string.pref_mail_account_smtp_address_key), ctx.getString(R.string.default_imap_server_address));
		// Parsed the same way as the IMAP port, defaulting to 25. A non-numeric stored value
		// throws NumberFormatException.
		settings.SMTPPort = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx).
				getString(ctx.getString(R.string.pref_mail_account_smtp_port_key), "25"));
		settings.SMTPUser = PreferenceManager.getDefaultSharedPreferences(ctx).
				getString(ctx.getString(R.string.pref_mail_account_smtp_username_key), "");
		settings.SMTPPassword = PreferenceManager.getDefaultSharedPreferences(ctx).
				getString(ctx.getString(R.string.pref_mail_account_smtp_password_key), "");
		settings.SMTPSsl = PreferenceManager.getDefaultSharedPreferences(ctx).
				getBoolean(ctx.getString(R.string.pref_mail_account_smtp_use_ssl_key), false);
		return settings;
	}
}
