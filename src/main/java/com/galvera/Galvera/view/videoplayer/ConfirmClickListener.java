/*
 * Dialog button listener that runs its action on click, whatever the dialog or button;
 * showConfirmDialog attaches it to the positive button.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

  final PlaybackAction action;
  final SessionPlayerView owner;
  
  ConfirmClickListener(SessionPlayerView owner, PlaybackAction action) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    action.execute();
  }
  
}
