package org.fentera.app;

import java.util.Collections;
import java.util.Set;

/**
 * Wraps {@code window.open} so that a call always hands back a window-like object.
 *
 * <p>The native call is still made. Its result is returned when there is one.
 * When nothing is created, or the native call throws, a quiet stand-in window
 * object is returned instead, so players that expect an opener reference keep
 * working.
 */
public final class PopupShim {

    /** Origins this shim applies to. */
    public static final Set<String> ALLOWED_ORIGINS = Collections.singleton("*");

    /**
     * Page script that wraps {@code window.open}.
     * Idempotent; it never navigates and adds no network work of its own.
     */
    public static final String SCRIPT =
            "(function () {\n"
            + "  if (window.__sfyPopupShim) return;\n"
            + "  try { Object.defineProperty(window, \"__sfyPopupShim\", { value: true }); } catch (e) {}\n"
            + "  var nativeOpen = window.open;\n"
            + "  if (typeof nativeOpen !== \"function\") return;\n"
            + "  function noop() {}\n"
            + "  function standIn() {\n"
            + "    var win = {\n"
            + "      closed: false,\n"
            + "      opener: window,\n"
            + "      name: \"\",\n"
            + "      location: { href: \"about:blank\", assign: noop, replace: noop, reload: noop, toString: function () { return \"about:blank\"; } },\n"
            + "      document: { write: noop, writeln: noop, open: noop, close: noop, body: null },\n"
            + "      focus: noop,\n"
            + "      blur: noop,\n"
            + "      postMessage: noop,\n"
            + "      addEventListener: noop,\n"
            + "      removeEventListener: noop,\n"
            + "      close: function () { win.closed = true; }\n"
            + "    };\n"
            + "    return win;\n"
            + "  }\n"
            + "  var open = function open() {\n"
            + "    var win = null;\n"
            + "    try { win = nativeOpen.apply(window, arguments); } catch (e) {}\n"
            + "    return win || standIn();\n"
            + "  };\n"
            + "  try { Object.defineProperty(open, \"toString\", { value: function () { return \"function open() { [native code] }\"; } }); } catch (e) {}\n"
            + "  window.open = open;\n"
            + "})();";

    /**
     * Never instantiated; the class only holds the page script and its origin set, both read
     * statically.
     */
    private PopupShim() {
    }
}
