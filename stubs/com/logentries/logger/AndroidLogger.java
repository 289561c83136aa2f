/*
 * Stand-in for the logentries live logger (not served here): it keeps the lines it is given in
 * logentries.log under the app's files folder instead of sending them to the service.
 */
package com.logentries.logger;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AndroidLogger {
    final File file;

    AndroidLogger(File file) {
        this.file = file;
    }

    public static AndroidLogger createInstance(Context context, boolean useHttpPost, boolean useSsl,
                                               boolean isUsingDataHub, String dataHubAddress, int dataHubPort,
                                               String token, boolean logHostName) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IOException("a log token is required");
        }
        return new AndroidLogger(new File(context.getFilesDir(), "logentries.log"));
    }

    public synchronized void log(String message) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(message + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
