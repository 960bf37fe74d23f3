/*
 * Applies a DelayedTextUpdateTask on the thread it is posted to: it switches the top bar to the
 * task's item, sets the label text, and then calls cancelCloseConfirm.
 */
package com.galvera.Galvera.view;

final class TextUpdateRunnable implements java.lang.Runnable {
	final DelayedTextUpdateTask task;

	TextUpdateRunnable(DelayedTextUpdateTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.overlay.setComponentState(task.buttonType);
		task.overlay.label.setText(task.text);
		task.overlay.cancelCloseConfirm();
	}
}
