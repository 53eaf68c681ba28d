package org.fentera.app;

import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Hands the web layer an opaque device identifier plus the device model and OS version.
 *
 * The raw {@code ANDROID_ID} is never sent; only a SHA-256 hash of it, namespaced by package.
 * Never throws to JS.
 */
@CapacitorPlugin(name = "SportzfyDevice")
public class DeviceIdPlugin extends Plugin {

    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject out = new JSObject();
        String id = hashedAndroidId();
        // With no id, the key is left out rather than sent empty.
        if (id != null) out.put("id", id);
        out.put("model", deviceModel());
        out.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        call.resolve(out);
    }

    /**
     * Hex SHA-256 of "package:ANDROID_ID", or {@code null} when no id is available.
     */
    private String hashedAndroidId() {
        try {
            String raw = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A blank id is treated as absent.
            if (raw == null || raw.trim().isEmpty()) return null;
            // Namespace by package so the same device maps differently per app.
            String seed = getContext().getPackageName() + ":" + raw.trim();
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            // A byte formats as unsigned, so -1 gives "ff". The 32 digest bytes yield 64 hex
            // characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // No identity rather than a fake one.
            return null;
        }
    }

    private static String deviceModel() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // With no maker, the model is returned as is, possibly empty.
        if (maker.isEmpty()) return model;
        String label = maker.substring(0, 1).toUpperCase(Locale.ROOT) + maker.substring(1);
        // Avoids repeating the maker: "samsung" with model "SAMSUNG SM-X" becomes "Samsung SM-X",
        // while "Google" with "Pixel 7" becomes "Google Pixel 7".
        if (model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))) {
            return label + model.substring(maker.length());
        }
        return model.isEmpty() ? label : label + " " + model;
    }
}
