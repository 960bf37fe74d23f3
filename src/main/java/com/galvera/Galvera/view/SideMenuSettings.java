package com.galvera.Galvera.view;

/**
 * Whether the side menu is locked closed. A locked menu is not docked beside the content on
 * large landscape screens.
 */
final class SideMenuSettings
{
    private static boolean sideMenuLocked = false;

    static boolean isSideMenuLocked()
    {
        return sideMenuLocked;
    }
}
