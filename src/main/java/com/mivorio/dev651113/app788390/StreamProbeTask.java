package com.mivorio.dev651113.app788390;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks a live stream's server for its SHOUTcast v1 status page, /7.html on the stream's host and
 * port, whose body is one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class StreamProbeTask extends TrackInfoTask<String, DownloadResult>
{
    /**
     * Hears how a probe ended, on the main thread: on failure onError with the stream URL and a
     * code (-1 server not reached or not read, -2 HTTP error status, -3 no status line), then
     * always onResult, with DownloadResult.empty() when there is no result.
     */
    interface DownloadListener
    {
        void onResult(DownloadResult result);

        void onError(String url, int code);
    }

    static final int UNREACHABLE = -1;
    static final int HTTP_ERROR = -2;
    static final int NOT_STATUS_PAGE = -3;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    StreamProbeTask(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    DownloadResult probe(String streamUrl)
    {
        url = streamUrl;
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(streamUrl);
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast v1 server sends the status page only to a browser, others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return fail(HTTP_ERROR);
            }
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
            {
                for (String line; (line = reader.readLine()) != null; )
                {
                    page.append(line);
                }
            }
            String lower = page.toString().toLowerCase(Locale.US);
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>");
            if (start < 0 || end < start)
            {
                return fail(NOT_STATUS_PAGE);
            }
            // The song title is the rest of the line, commas and all
            String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
            return fields.length == 7 ? new DownloadResult(fields) : fail(NOT_STATUS_PAGE);
        }
        catch (NumberFormatException e)
        {
            return fail(NOT_STATUS_PAGE);
        }
        catch (IOException e)
        {
            return fail(UNREACHABLE);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private DownloadResult fail(int code)
    {
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(DownloadResult result)
    {
        if (result == null)
        {
            listener.onError(url, errorCode);
            result = DownloadResult.empty();
        }
        listener.onResult(result);
    }
}
