// Stand-in for the application server that loads this module: writes the header of an HTTP response.
package ch.infogrips.appserver.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class HTTPMessage {

  /**
   * status line, Content-Type from the format (".txt" is text/plain), Date, Content-Length and a blank line
   */
  public static void writeResponseHeader( OutputStream out, int status, String format, long time, int length ) throws IOException {
    String header =
        "HTTP/1.1 " + status + " \r\n" +
        "Content-Type: " + URLConnection.guessContentTypeFromName( format ) + "\r\n" +
        "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format( Instant.ofEpochMilli( time ).atOffset( ZoneOffset.UTC ) ) + "\r\n" +
        "Content-Length: " + length + "\r\n\r\n";
    out.write( header.getBytes() );
  }
}
