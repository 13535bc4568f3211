package com.common.thermalimage;

import android.util.Log;

import java.io.OutputStream;

public class ShellUtils {
    private static final String TAG = ShellUtils.class.getSimpleName();

    /**
     * Runs the command in a root shell (su) or a plain one (sh) and waits for it.
     *
     * @return the shell's exit code, or -1 if it could not be run
     */
    public static int execCommand(String command, boolean isRoot) {
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            try (OutputStream os = process.getOutputStream()) {
                // The command goes to the shell's standard input. The added exit ends the shell,
                // so waitFor returns.
                os.write((command + "\nexit\n").getBytes());
            }
            return process.waitFor();
        } catch (Exception e) {
            Log.e(TAG, "execCommand " + command, e);
            return -1;
        }
    }
}
