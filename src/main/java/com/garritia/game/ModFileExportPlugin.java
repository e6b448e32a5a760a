/*
 * Capacitor plugin that saves text sent from the web layer as a .rvmod file in the app's files
 * area. writeRvmod checks the call, turns the requested name into a safe file name, and writes the
 * content as UTF-8 into an rvmods subfolder. It then resolves with the path and byte count; any
 * failure rejects the call instead of throwing.
 */
package com.garritia.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "ModFileExport")
public class ModFileExportPlugin extends Plugin {
    private static final String TAG = "ModFileExport";
    private static final String EXPORT_DIR_NAME = "rvmods";

    @PluginMethod
    public void writeRvmod(PluginCall call) {
        // fileName may be missing, in which case a default name is used; content that is missing
        // or empty is rejected.
        String fileName = sanitizeFileName(call.getString("fileName"));
        String content = call.getString("content");
        if (TextUtils.isEmpty(content)) {
            call.reject("content is required");
            return;
        }

        Context context = getContext();
        if (context == null) {
            call.reject("Android context is not available");
            return;
        }

        try {
            // App-specific external storage is used first, and the internal files directory when
            // that is unavailable.
            File root = context.getExternalFilesDir(null);
            if (root == null) {
                root = context.getFilesDir();
            }
            if (root == null) {
                call.reject("Game data directory is not available");
                return;
            }

            File directory = new File(root, EXPORT_DIR_NAME);
            // mkdirs is tried only when nothing exists at this path. An existing plain file with
            // this name fails the isDirectory check.
            if (!directory.exists() && !directory.mkdirs()) {
                call.reject("Failed to create rvmod export directory");
                return;
            }
            if (!directory.isDirectory()) {
                call.reject("rvmod export path is not a directory");
                return;
            }

            File target = new File(directory, fileName);
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            // The file is opened in overwrite mode, so saving the same name again replaces the
            // earlier file.
            try (FileOutputStream stream = new FileOutputStream(target, false)) {
                stream.write(bytes);
                stream.flush();
            }

            String displayPath = target.getAbsolutePath();
            JSObject result = new JSObject();
            result.put("saved", true);
            result.put("fileName", fileName);
            result.put("path", displayPath);
            result.put("displayPath", displayPath);
            result.put("bytes", bytes.length);
            call.resolve(result);
        } catch (Throwable error) {
            Log.e(TAG, "writeRvmod failed", error);
            call.reject("Write rvmod failed: " + safeMessage(error), toException(error));
        }
    }

    /**
     * Example: "  my/mod: v2  " trims to "my/mod: v2". Each run of forbidden characters becomes
     * "_", giving "my_mod_ v2", and then ".rvmod" is appended. Leading dots are removed, so "..."
     * ends up as the default name. The extension check ignores case.
     */
    private String sanitizeFileName(String value) {
        String trimmed = value == null ? "" : value.trim();
        String fallback = "mod_export.rvmod";
        String name = trimmed.isEmpty() ? fallback : trimmed;
        name = name.replaceAll("[\\\\/:*?\"<>|]+", "_");
        name = name.replaceAll("\\s+", " ");
        name = name.replaceAll("^\\.+", "");
        if (name.isEmpty()) {
            name = fallback;
        }
        if (!name.toLowerCase().endsWith(".rvmod")) {
            name = name + ".rvmod";
        }
        return name;
    }

    private String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isEmpty() ? error.toString() : message;
    }

    private Exception toException(Throwable error) {
        if (error instanceof Exception) {
            return (Exception) error;
        }
        return new Exception(error);
    }
}
