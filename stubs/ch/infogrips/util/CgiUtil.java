// Stand-in for the application server that loads this module: parses CGI parameters.
package ch.infogrips.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class CgiUtil {

  /**
   * the name=value pairs of a query string or form body, URL-decoded
   */
  public static Hashtable parseQueryString( String s ) {
    Hashtable<String, String> params = new Hashtable<>();
    for ( String pair : s.split( "&" ) ) {
      int i = pair.indexOf( '=' );
      if ( i > 0 ) {
        params.put( URLDecoder.decode( pair.substring( 0, i ), StandardCharsets.UTF_8 ),
                    URLDecoder.decode( pair.substring( i + 1 ), StandardCharsets.UTF_8 ) );
      }
    }
    return params;
  }
}
