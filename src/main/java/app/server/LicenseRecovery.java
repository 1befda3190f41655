/*
 * Process-wide singleton that writes or removes the reVerifyString key in the private app.license
 * preferences file.
 */
package app.server;

import android.content.Context;

/**
 * Keeps the last reVerifyString a license server sent, in shared preferences.
 */
public final class LicenseRecovery {
    private static final LicenseRecovery INSTANCE = new LicenseRecovery();

    private LicenseRecovery() {
    }

    public static LicenseRecovery getInstance() {
        return INSTANCE;
    }

    public void store(Context context, String reVerifyString) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no failure is reported to the caller.
        context.getSharedPreferences("app.license", Context.MODE_PRIVATE).edit()
                .putString("reVerifyString", reVerifyString).apply();
    }

    public void clear(Context context) {
        context.getSharedPreferences("app.license", Context.MODE_PRIVATE).edit()
                .remove("reVerifyString").apply();
    }
}
