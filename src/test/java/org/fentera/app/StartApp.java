/*
 * Launches the app's main activity under Robolectric and prints what it wired up: the bridge's app
 * URL, the class behind each of four named plugins, and the WebView's user-agent string. It
 * asserts nothing and only prints.
 */
package org.fentera.app;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, as the README says: {@code mvn -q test -Dtest=StartApp}. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity app = Host.launch().get();
        Bridge bridge = app.getBridge();
        System.out.println("Launched " + app.getLocalClassName() + " with the bridge at " + bridge.getAppUrl());
        // Looks each plugin up by the name it is registered under, then prints the simple class
        // name of its instance.
        for (String plugin : new String[] {"SplashAd", "SportzfyPlayer", "SportzfyDevice", "ExternalLink"}) {
            System.out.println("  plugin " + plugin + ": " + bridge.getPlugin(plugin).getInstance().getClass().getSimpleName());
        }
        System.out.println("  user agent: " + bridge.getWebView().getSettings().getUserAgentString());
    }
}
