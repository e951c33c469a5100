package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Automatically catches all uncaught exceptions and logs these to a local file, which can later be sent to the
 * server with sendPendingMessages.
 * 
 */
public class ReaderExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = ReaderExceptionHandler.class.toString();

    private String localPath;

    /**
     * Captured at construction, before this handler is installed as the default. Installing first
     * would make this field point back to this handler, so uncaughtException would call itself.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    public ReaderExceptionHandler(String localPath) {
        this.localPath = localPath;
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final String currentTime = DateHelper.getCurrentTimeString();
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // Stack traces thrown within the same second get the same name and overwrite each other.
        String filename = currentTime + ".stacktrace";

        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }
        // Always delegated after writing, so the platform's normal crash handling still runs.
        defaultUEH.uncaughtException(t, e);
    }

    private void writeToFile(String currentStacktrace, String filename) {
        // localPath is a format string whose placeholder receives the file name. Formatting it
        // with "" elsewhere gives the directory.
        String localPath2FileName = String.format(localPath, filename);
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(localPath2FileName));
            bos.write(currentStacktrace);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            Log.w(TAG, "Error writing data to file '" + localPath2FileName + "'", e);
        }
    }

    /**
     * Sends the stored exceptions to the server.
     * After each transfer attempt the local file is deleted.
     * 
     * @param localPath The path where the files are located
     * @param errorUrl The Url the error is send to
     * @param deviceInformation The client device information
     * @param version The application version
     */
    public static void sendPendingMessages(String localPath, String errorUrl, String deviceInformation, String version) {

        // Each file is deleted after sendToServer returns, whether or not the post succeeded. A
        // file that cannot be read is kept. With a null errorUrl, nothing is sent and all files
        // are kept. The network call blocks, so this should run off the UI thread.
        final File path = new File(String.format(localPath, ""));
        if (path.listFiles() != null) {
            for (File file : path.listFiles()) {
                if (errorUrl != null) {
                    try {
                        // Send the content to the server
                        String errorMessage = StreamHandling.getContent(new FileInputStream(file));
                        sendToServer(errorMessage, deviceInformation, version, errorUrl);
                        // Delete file after transfer to server
                        if (!file.delete()) {
                            Log.w(TAG, "Error deleting file '" + file.getName() + "'");
                        }
                    } catch (IOException ex) {
                        Log.w(TAG, "Error reading file '" + file.getName() + "'", ex);
                    }
                }
            }
        }

    }

    private static boolean sendToServer(String exceptionMessage, String deviceInformation, String version, String errorUrl) {
        boolean success = true;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(errorUrl);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("version", version));
        nvps.add(new BasicNameValuePair("deviceInformation", deviceInformation));
        nvps.add(new BasicNameValuePair("errorMessage", exceptionMessage));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            // The response is neither read nor checked. Only an IOException marks the send as
            // failed.
            httpclient.execute(httpPost);
        } catch (IOException e) {
            Log.w(TAG, "Error sending data to '" + errorUrl + "'", e);
            success = false;
        }
        return success;
    }

    public static void setExceptionHandler(Context context) {
        File cacheDirectory = context.getCacheDir();
        String localPath = cacheDirectory.getAbsolutePath() + context.getString(R.string.local_error);
        File pathDeprecated = new File(String.format(localPath, ""));
        boolean debug = context.getResources().getBoolean(R.bool.debug);
        // If the directory can neither be found nor created, no handler is installed.
        if (debug) {
            // If debug is active then and only then use the custom exception handler.
            // The exception handler is declared but not used when debug is turned off
            if (pathDeprecated.exists() || pathDeprecated.mkdirs()) {
                ReaderExceptionHandler logUnhandledException = new ReaderExceptionHandler(localPath);
                Thread.setDefaultUncaughtExceptionHandler(logUnhandledException);
            }
        }
    }

}
