// Stand-in for the application server that loads this module: its options, logger and registry of
// request servers, and a main that loads one module and serves its HTTP requests on localhost.
package ch.infogrips.appserver.module;

import ch.infogrips.appserver.http.HTTPMessage;
import ch.infogrips.util.CgiUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AppServer {

  private final Hashtable<String, Hashtable> options;
  private final Hashtable<String, RequestServer> getServers = new Hashtable<>();
  private final Hashtable<String, RequestServer> postServers = new Hashtable<>();

  /**
   * @param configFile JSON, one object of options per module name
   */
  public AppServer( String configFile ) throws IOException {
    options = (Hashtable) toOption( JsonParser.parseString( Files.readString( Path.of( configFile ) ) ) );
  }

  // objects become Hashtables, arrays Lists, values Strings
  private static Object toOption( JsonElement e ) {
    if ( e.isJsonObject() ) {
      Hashtable<String, Object> t = new Hashtable<>();
      for ( Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet() ) t.put( m.getKey(), toOption( m.getValue() ) );
      return t;
    }
    if ( e.isJsonArray() ) {
      List<Object> l = new ArrayList<>();
      for ( JsonElement x : e.getAsJsonArray() ) l.add( toOption( x ) );
      return l;
    }
    return e.getAsString();
  }

  public Logger getLogger( String name ) {
    return Logger.getLogger( name );
  }

  public void registerHttpGETServer( RequestServer server, String name ) {
    getServers.put( name, server );
  }

  public void registerHttpPOSTServer( RequestServer server, String name ) {
    postServers.put( name, server );
  }

  public Hashtable getOptions( String module ) {
    return options.computeIfAbsent( module, m -> new Hashtable() );
  }

  public String getOption( String module, String name ) {
    return (String) getOptions( module ).get( name );
  }

  public String getOptionNVL( String module, String name, String nvl ) {
    String value = getOption( module, name );
    return value == null ? nvl : value;
  }

  public void setOption( String module, String name, String value ) {
    getOptions( module ).put( name, value );
  }

  /**
   * usage: AppServer config.json ModuleClass port
   */
  public static void main( String[] args ) throws Exception {
    AppServer app = new AppServer( args[0] );
    ( (RequestServer) Class.forName( args[1] ).getDeclaredConstructor().newInstance() ).init( app );
    try ( ServerSocket server = new ServerSocket( Integer.parseInt( args[2] ), 50, InetAddress.getLoopbackAddress() ) ) {
      app.getLogger( "AppServer" ).info( "serving on http://localhost:" + args[2] + "/" );
      while ( true ) {
        try ( Socket s = server.accept() ) {
          app.serve( s );
        } catch ( Exception e ) {
          app.getLogger( "AppServer" ).warning( e.toString() );
        }
      }
    }
  }

  // the first path segment picks the server registered for the method
  private void serve( Socket s ) throws IOException {
    InputStream in = new BufferedInputStream( s.getInputStream() );
    String[] line = readLine( in ).split( " " );
    Hashtable<String, String> env = new Hashtable<>();
    for ( String h = readLine( in ); !h.isEmpty(); h = readLine( in ) ) {
      int i = h.indexOf( ':' );
      env.put( h.substring( 0, i ).trim(), h.substring( i + 1 ).trim() );
    }
    String[] target = line[1].substring( 1 ).split( "\\?", 2 );
    env.put( "Request-Protocol", "http" );
    env.put( "URL", target[0] );
    if ( target.length > 1 ) env.put( "Query-String", target[1] );

    boolean post = line[0].equals( "POST" );
    InputStream body = post ? new ByteArrayInputStream( in.readNBytes( Integer.parseInt( env.getOrDefault( "Content-Length", "0" ) ) ) ) : null;
    RequestServer server = ( post ? postServers : getServers ).get( target[0].split( "/" )[0] );
    if ( server == null ) {
      HTTPMessage.writeResponseHeader( s.getOutputStream(), 404, ".txt", System.currentTimeMillis(), 0 );
      return;
    }
    server.execute( new Request( env, CgiUtil.parseQueryString( target.length > 1 ? target[1] : "" ), body, s.getOutputStream() ) );
  }

  private static String readLine( InputStream in ) throws IOException {
    StringBuilder b = new StringBuilder();
    for ( int c = in.read(); c != '\n' && c != -1; c = in.read() ) {
      if ( c != '\r' ) b.append( (char) c );
    }
    return b.toString();
  }
}
