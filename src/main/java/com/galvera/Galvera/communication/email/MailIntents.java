/*
 * Builds an ACTION_SEND intent from a MailMessage. Each non-null field is copied into the matching
 * standard email extra, and the type is set to message/rfc822 so that mail apps are offered.
 */
package com.galvera.Galvera.communication.email;

import android.content.Intent;

import com.galvera.Galvera.data.MailMessage;

public final class MailIntents {

	public static Intent createEmailIntent(MailMessage mailMessage) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		// A null field is left out rather than added as a null extra, so the receiving app sees it
		// as absent.
		if (mailMessage.mailto != null) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, mailMessage.mailto);
		}

		if (mailMessage.subject != null) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailMessage.subject);
		}

		if (mailMessage.body != null) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, mailMessage.body);
		}

		if (mailMessage.cc != null) {
			emailIntent.putExtra(Intent.EXTRA_CC, mailMessage.cc);
		}

		if (mailMessage.bcc != null) {
			emailIntent.putExtra(Intent.EXTRA_BCC, mailMessage.bcc);
		}

		emailIntent.setType("message/rfc822");

		return emailIntent;
	}
}
