/*
 * Media3 data source that fetches stream bytes through a TvSession, so each request passes the
 * session's catalog and origin checks. open() gets the connection, skips to the requested position
 * when the server ignored the Range header, and works out how many bytes remain. read() serves
 * bytes capped by that count. close() releases the stream and connection, and it reports the
 * transfer end only after a successful open.
 */
package br.com.zenneren.car;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** DataSource que revalida cada requisição/redirecionamento antes de transferir bytes. */
final class TvDataSource extends BaseDataSource {
    private final TvSession session;
    private InputStream input;
    private HttpURLConnection connection;
    private long remaining;
    private boolean opened;

    /**
     * super(true) marks the source as network-backed for transfer listeners.
     */
    TvDataSource(TvSession session) { super(true); this.session = session; }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        try {
            connection = session.open(dataSpec.uri.toString(), dataSpec.position, dataSpec.length);
            input = connection.getInputStream();
            // A 200 reply means the Range header was ignored and the body starts at byte 0, so the
            // requested position is skipped locally. A 206 reply already starts there.
            long skip = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? dataSpec.position : 0;
            while (skip > 0) {
                long skipped = input.skip(skip);
                // skip() may return 0 without being at the end, so one byte is read to make
                // progress or to detect end of stream.
                if (skipped == 0) {
                    if (input.read() == -1) throw new EOFException();
                    skipped = 1;
                }
                skip -= skipped;
            }
            remaining = dataSpec.length;
            if (remaining == C.LENGTH_UNSET) {
                long advertised = connection.getContentLengthLong();
                // A full 200 body has to subtract the skipped bytes: Content-Length 10_000 at
                // position 4_000 leaves 6_000. An unknown length stays C.LENGTH_UNSET, and read()
                // then reads until the stream ends.
                remaining = advertised < 0 ? C.LENGTH_UNSET :
                        advertised - (connection.getResponseCode() == HttpURLConnection.HTTP_OK ? dataSpec.position : 0);
            }
            opened = true;
            transferStarted(dataSpec);
            return remaining;
        } catch (IOException e) {
            // This releases the partial connection. No transferEnded is sent, because opened is
            // still false.
            close();
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        // A value of 0 means the requested length has been fully served. A negative value (unset)
        // skips both the cap and the countdown below.
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int read = input.read(buffer, offset, remaining >= 0 ? (int) Math.min(length, remaining) : length);
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (remaining > 0) remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }
    @Override public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override public void close() throws IOException {
        try { if (input != null) input.close(); } finally {
            input = null;
            if (connection != null) connection.disconnect();
            connection = null;
            // The flag pairs transferEnded with transferStarted exactly once, even if close runs
            // twice.
            if (opened) { opened = false; transferEnded(); }
        }
    }
}
