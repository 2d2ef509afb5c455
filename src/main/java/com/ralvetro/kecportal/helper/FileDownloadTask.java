/*
 * execute returns at once, and download runs on the new thread. It opens the connection with 15
 * second connect and read timeouts and streams the body into dest in 8 KB chunks. Progress is
 * worked out from the Content-Length header, and the final 100 is reported only after the output
 * stream has been closed.
 */
package com.ralvetro.kecportal.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into the file dest on a new thread. The listener is called on that thread:
 * start, then onProgress with each new whole percent (100 once the file is complete), then
 * onComplete with dest; or onError when the download fails, and the partial file is removed.
 */
public class FileDownloadTask {

    public interface DownloadListener {

        void start();

        void onProgress(int percent);

        void onComplete(String path);

        void onError();
    }

    private final DownloadListener listener;
    private final String url;
    private final String dest;

    public FileDownloadTask(DownloadListener listener, String url, String dest) {
        this.listener = listener;
        this.url = url;
        this.dest = dest;
    }

    public void execute() {
        new Thread(this::download).start();
    }

    private void download() {
        listener.start();
        File file = new File(dest);
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status outside 2xx, e.g. 404 or 500, ends in onError before dest is touched.
            if (connection.getResponseCode() / 100 != 2) {
                listener.onError();
                return;
            }
            // This is -1 when the server sends no length. No intermediate progress is then
            // reported, only the final 100.
            int total = connection.getContentLength();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            int lastPercent = -1;
            // Set just before dest is opened: failures from here on delete dest, while earlier
            // failures leave any existing file in place.
            writing = true;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Capped at 99 so that 100 comes only after the file is closed, and done
                        // is a long so done * 100 cannot overflow. With total 20000, a first read
                        // of 8192 bytes gives 40.
                        int percent = (int) Math.min(99, done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(percent);
                        }
                    }
                }
            }
            listener.onProgress(100);
            listener.onComplete(dest);
        } catch (IOException e) {
            e.printStackTrace();
            if (writing) {
                file.delete();
            }
            listener.onError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
