/*
 * Runs on the main thread after the confirmation times out: it restores the saved center mode and
 * label text, then clears confirmTimer.
 */
package com.galvera.Galvera.view;

final class ConfirmCloseRunnable implements Runnable {
    final ConfirmCloseTimerTask timerTask;
    
    ConfirmCloseRunnable(ConfirmCloseTimerTask timerTask) {
        this.timerTask = timerTask;
    }
    
    @Override
    public void run() {
        timerTask.owner.setComponentState(timerTask.previousState);
        timerTask.owner.centerLabel.setText(timerTask.previousText);
        timerTask.owner.cancelConfirm();
    }
}
