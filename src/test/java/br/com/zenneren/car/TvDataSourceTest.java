/*
 * Checks how TvDataSource turns an HTTP answer into the bytes and length that ExoPlayer asked for.
 * A Robolectric shadow sends TvTransport's network open through its resolver and connector seam to
 * a fake connection. That connection serves the status, body and advertised length kept in static
 * fields, which each read call sets first. The tests then compare the length returned by open and
 * the bytes read with the requested position and length.
 */
package br.com.zenneren.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** TvDataSource's skip and length over TvTransport's Resolver/Connector seam. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvDataSourceTest.PublicServer.class)
public class TvDataSourceTest {
  /**
   * Static because the shadow's fake connection has no other way to reach per-call values. read
   * sets all three before every open.
   */
  static int status;
  static String body;
  static long advertised;

  /** TvTransport's network open, sent through its seam to a public address answered here. */
  @Implements(className = "br.com.zenneren.car.TvTransport")
  public static class PublicServer {
    @Implementation
    protected static HttpURLConnection open(String value, long position, long length, boolean followCatalogRedirects) throws IOException {
      // Resolves every host to one fixed public address and answers with the fields above, so the
      // transport's address and catalog checks still run.
      return TvTransport.open(value, position, length, followCatalogRedirects, host -> new InetAddress[]{InetAddress.getByName("203.0.113.7")}, url -> new HttpURLConnection(url) {
        @Override public int getResponseCode() { return status; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
        @Override public long getContentLengthLong() { return advertised; }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public void connect() { }
      });
    }
  }

  private static String read(int code, String served, long length, long position, long wanted) throws Exception {
    status = code;
    body = served;
    advertised = length;
    String url = "http://tv.example/live/seg.ts";
    // TvSession accepts only catalog URLs, so the segment URL is put into the catalog first.
    TvCatalog.replace(Arrays.asList(url));
    TvDataSource source = new TvDataSource(new TvSession(url));
    DataSpec spec = new DataSpec(Uri.parse(url));
    // Sets DataSpec's position and length by reflection so each case can ask for any range.
    for (String[] field : new String[][]{{"position", String.valueOf(position)}, {"length", String.valueOf(wanted)}}) {
      java.lang.reflect.Field f = DataSpec.class.getDeclaredField(field[0]);
      f.setAccessible(true);
      f.setLong(spec, Long.parseLong(field[1]));
    }
    long remaining = source.open(spec);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A 4-byte buffer forces several reads, which exercises the source's running count of
    // remaining bytes.
    byte[] buffer = new byte[4];
    int n;
    while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) out.write(buffer, 0, n);
    source.close();
    return remaining + ":" + out.toString("UTF-8");
  }

  @Test public void aServerThatIgnoresTheRangeIsSkippedByHandAndItsLengthReduced() throws Exception {
    // A 200 response ignores the range: 3 bytes are skipped by hand and 10 is reduced to 7. A 206
    // is taken as is. A wanted length of 2 caps both the count and the bytes. An unknown length
    // stays -1, and a body shorter than the position ends in EOFException.
    assertEquals("7:3456789", read(200, "0123456789", 10, 3, C.LENGTH_UNSET));
    assertEquals("4:3456", read(206, "3456", 4, 3, C.LENGTH_UNSET));
    assertEquals("2:34", read(200, "0123456789", 10, 3, 2));
    assertEquals("-1:0123456789", read(200, "0123456789", -1, 0, C.LENGTH_UNSET));
    try { read(200, "01", 2, 3, C.LENGTH_UNSET); fail(); } catch (EOFException expected) { }
  }
}
