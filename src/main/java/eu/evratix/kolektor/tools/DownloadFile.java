/*
 * Downloads the file at the first URL argument on a background thread and saves it as the app name
 * plus ".apk". It goes to the external download folder when external storage is mounted, otherwise
 * to the app's cache directory. Progress is published as a percentage only when the server reports
 * a content length. The task returns null on success or cancellation and an error text otherwise,
 * and any partial file is removed.
 */
package eu.evratix.kolektor.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import eu.evratix.kolektor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile extends AsyncTask<String, Integer, String> {

    private Context mContext;

    /**
     * The context is used only for the app name string and the cache directory.
     */
    public DownloadFile(Context context) {
        this.mContext = context;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        File file = null;
        boolean complete = false;

        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();

            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            String externalStorageDirectory = Environment.getExternalStorageState();
            String name = mContext.getString(R.string.app_name) + ".apk";

            if (externalStorageDirectory.equals(Environment.MEDIA_MOUNTED)) {
                input = connection.getInputStream();
                String path = Environment.getExternalStorageDirectory() + "/download";
                file = new File(path, name);
                output = new FileOutputStream(file);
            } else {
                // no external storage, download into the cache directory
                input = connection.getInputStream();
                String path = mContext.getCacheDir().toString();
                file = new File(path, name);
                output = new FileOutputStream(file);
            }

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // total is a long, so total * 100 cannot overflow int arithmetic on large files. For
            // example, 50000 of 200000 bytes publishes 25.
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            complete = true;
        } catch (Exception e) {
            // Any failure, including a malformed URL or an I/O error, is reported as the
            // exception's text instead of being thrown out of the background thread.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            // remove an incomplete download so it is never taken as the full file
            if (!complete && file != null)
                file.delete();

            if (connection != null)
                connection.disconnect();
        }


        // Null marks success, the same result a cancelled download returns.
        return null;
    }

}
