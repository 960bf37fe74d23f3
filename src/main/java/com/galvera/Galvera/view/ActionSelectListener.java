package com.galvera.Galvera.view;

/**
 * Told which button of an action list dialog was chosen.
 */
public interface ActionSelectListener {
    void onIndexClicked(int index);
}
