package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility functions for working with streams.
 * 
 */
public final class StreamHandling {

    private static final String TAG = StreamHandling.class.toString();

    private StreamHandling() {
        // Hide constructor for static class
    }

    /**
     * Writes the data from a stream into another stream
     * 
     * @param context
     *            The context, used to retrieve Resources
     * @param out
     *            The output stream to write to
     * @param in
     *            The input stream to read from
     * @return The number of bytes written to the output stream
     */
    public static long writeData(Context context, OutputStream out, InputStream in) throws IOException {
        // 8 KiB is used both for the buffered stream and for the copy buffer.
        final int BUFFER_SIZE = 8 * 1024;
        byte[] buff = new byte[BUFFER_SIZE];
        int size;
        InputStream bis = new BufferedInputStream(in, BUFFER_SIZE);
        int dataSize = 0;
        // Both streams are closed in every case, including when the copy fails, so the caller must
        // not reuse out.
        try {
            while ((size = bis.read(buff)) != -1) {
                out.write(buff, 0, size);
                dataSize += size;
            }
            out.flush();
        } catch (IOException ex) {
            Log.d(TAG, context.getString(R.string.log_error_writing_data));
            // Rethrown after logging so the caller still sees the failure.
            throw ex;
        } finally {
            bis.close();
            if (out != null) {
                out.close();
            }
        }
        return dataSize;
    }

    /**
     * Reads all data from a stream and returns the read data as a string.
     * Will also close the stream.
     * 
     * @param is The stream to get data from
     * @return The data from the stream
     * @throws IOException
     */
    public static String getContent(InputStream is) throws IOException {
        // A null stream gives null instead of throwing.
        if (is == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int b = is.read(); b != -1; b = is.read()) {
                baos.write(b);
            }
            // The bytes are decoded with the platform default charset.
            return new String(baos.toByteArray());
        } finally {
            // The stream is closed even if reading throws.
            is.close();
        }
    }

    /**
     * Closes a stream, used for clean coding purposes
     */
    public static void closeInputStream(InputStream is, Context context) {
        assert is != null;

        // A failure to close is only logged, never thrown.
        try {
            is.close();
        } catch (IOException e) {
            Log.w(TAG, context.getString(R.string.log_warn_closing_stream));
        }
    }

}
