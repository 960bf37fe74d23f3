/*
 * Builds a send intent with MIME type message/rfc822 from a MailMessage, for handing a prepared
 * mail to another app.
 */
package com.galvera.Galvera.communication.sharing;

import android.content.Intent;

import com.galvera.Galvera.data.MailMessage;

public final class ShareIntentBuilder 
{
    /**
     * Only non-null fields are copied into the matching standard extras (EMAIL, SUBJECT, TEXT, CC,
     * BCC); a null field leaves that extra unset, and a null MailMessage throws.
     */
    public static Intent createShareIntent(final MailMessage shareParams) {
        final Intent intent = new Intent("android.intent.action.SEND");
        if (shareParams.mailto != null) {
            intent.putExtra("android.intent.extra.EMAIL", shareParams.mailto);
        }
        if (shareParams.subject != null) {
            intent.putExtra("android.intent.extra.SUBJECT", shareParams.subject);
        }
        if (shareParams.body != null) {
            intent.putExtra("android.intent.extra.TEXT", shareParams.body);
        }
        if (shareParams.cc != null) {
            intent.putExtra("android.intent.extra.CC", shareParams.cc);
        }
        if (shareParams.bcc != null) {
            intent.putExtra("android.intent.extra.BCC", shareParams.bcc);
        }
        intent.setType("message/rfc822");
        return intent;
    }
}
