package com.galvera.Galvera.data;

/**
 * An email the web app asks to send (EXT_send_mail): recipients, subject and body, and the cc and
 * bcc recipients. MailIntents turns it into a send intent; a null field is left out.
 */
public final class MailMessage {
	public String mailto;
	public String subject;
	public String body;
	public String cc;
	public String bcc;

	public MailMessage(String mailto, String subject, String body) {
		this(mailto, subject, body, null, null);
	}

	public MailMessage(String mailto, String subject, String body, String cc, String bcc) {
		this.mailto = mailto;
		this.subject = subject;
		this.body = body;
		this.cc = cc;
		this.bcc = bcc;
	}
}
