/*
 * Remembers, for each WebView, which JavaScript interfaces are attached under which names, so they
 * can be re-attached after navigation. A static map leads from each WebView to its own
 * name-to-object map. addInterface and removeInterface keep that map and the WebView in step, and
 * restoreInterfaces replays every remembered entry. Empty inner maps are dropped, so a WebView
 * with nothing registered has no entry.
 */
package com.galvera.Galvera.view;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("NewApi")
public final class JavascriptInterfaceRegistry
{

    /**
     * Created on the first getInterfaceMap call and shared by every WebView in the process;
     * entries stay until removeInterface empties them.
     */
    private static HashMap interfaces =  null;

    /**
     * Creates any missing map, unlike findInterfaceMap, which only looks and returns null.
     */
    private static HashMap getInterfaceMap(WebView webView)
    {
        if (interfaces == null)
        {
            interfaces = new HashMap();
        }
        if (interfaces.get(webView) == null)
        {
            HashMap interfaceMap = new HashMap();
            interfaces.put(webView, interfaceMap);
            return interfaceMap;
        }
        return (HashMap) interfaces.get(webView);
    }

    private static HashMap findInterfaceMap(WebView webView)
    {
        if (interfaces == null || interfaces.get(webView) == null)
        {
            return null;
        }
        return (HashMap) interfaces.get(webView);
    }

    public static void addInterface(WebView webView, Object javascriptInterface, String interfaceName)
    {
        if (webView == null)
        {
            return;
        }
        // Removing first replaces any earlier object under this name; because that also clears the
        // map entry, the put below always runs.
        removeInterface(webView, interfaceName);
        HashMap interfaceMap = getInterfaceMap(webView);


        if (interfaceMap.get(interfaceName) == null)
        {
            interfaceMap.put(interfaceName, javascriptInterface);
        }
        webView.addJavascriptInterface(javascriptInterface, interfaceName);
    }

    public static void removeInterface(WebView webView, String interfaceName)
    {
        if (webView == null)
        {
            return;
        }
        HashMap interfaceMap = findInterfaceMap(webView);
        Object javascriptInterface = null;
        if (interfaceMap != null)
        {
            javascriptInterface = interfaceMap.get(interfaceName);
        }

        // Names never added through addInterface are left attached to the WebView.
        if (javascriptInterface != null)
        {
            interfaceMap = getInterfaceMap(webView);
            if (interfaceMap != null && interfaceMap.get(interfaceName) != null)
            {
                interfaceMap.remove(interfaceName);
            }

            webView.removeJavascriptInterface(interfaceName);
        }
        // Drops the WebView's entry once its last name is gone.
        if (findInterfaceMap(webView) != null)
        {
            HashMap keys = findInterfaceMap(webView);
            if (keys != null && keys.isEmpty() == true)
            {
                interfaces.remove(webView);
            }
        }
    }

    public static void restoreInterfaces(WebView webView)
    {
        if (webView == null)
        {
            return;
        }

        HashMap interfaceMap = findInterfaceMap(webView);

        if (interfaceMap == null)
        {
            return;
        }
        // Re-adds every remembered object; the loop ends once the iterator runs out.
        Iterator iterator = interfaceMap.keySet().iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            String interfaceName = (String) iterator.next();
            webView.addJavascriptInterface(interfaceMap.get(interfaceName), interfaceName);
        } while (true);
    }


}
