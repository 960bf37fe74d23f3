package com.galvera.Galvera.view;

/**
 * The Galvera screens that ActivityHelper.createIntent can start.
 */
public enum Screen
{
    SOCIAL,
    SHARING_MODAL,
    VIDEO_PLAYER,
    VIDEO_EDITOR,
    BROWSER,
    AUTH,
    ADD_CONNECTION,
    TEXT_INPUT;
}
