package com.mivorio.dev651113.app788390;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public class FileFetcher
{
    public interface ProgressListener
    {
        /**
         * The size of the answer, -1 when the server does not tell it. Called before
         * getBufferSize.
         */
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * Called after each read with the bytes fetched so far. Returns true if the operation has
         * been cancelled.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * The body goes into a ".part" file beside destination, which takes the destination's name only
     * when complete: an error or a cancel leaves no partial file behind. A cancel returns normally.
     *
     * @param acceptHeader          sent as the Accept header; may be null
     * @param unacceptableMimeTypes MIME types refused with an IOException; may be null
     */
    public static void fetch(String fromUri, File destination, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // Throws for an HTTP error status
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + " at " + fromUri);
            }

            listener.setTotalBytes(connection.getContentLength());
            File partFile = new File(destination.getPath() + ".part");
            try
            {
                boolean cancelled = false;
                OutputStream out = new FileOutputStream(partFile);
                try
                {
                    byte[] buffer = new byte[listener.getBufferSize()];
                    long progressBytes = 0;
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        cancelled = listener.onProgress(progressBytes);
                    }
                }
                finally
                {
                    out.close();
                }
                if (!cancelled && !partFile.renameTo(destination))
                    throw new IOException("Unable to write " + destination);
            }
            finally
            {
                // Gone after a complete fetch; the partial file of an error or a cancel
                partFile.delete();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
