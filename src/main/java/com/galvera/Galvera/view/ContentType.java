/*
 * Modes a web view runs in; GalveraWebViewClient chooses its loading rules by them.
 */
package com.galvera.Galvera.view;

public enum ContentType
{
    SOCIAL, AUTH, BROWSER
}
