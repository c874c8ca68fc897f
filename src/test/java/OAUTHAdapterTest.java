/*
 * Integration tests that load the OAUTHAdapter module through the AppServer with
 * config/OAUTHAdapter.json, its identity providers pointed at an in-process MockOAuth2Server.
 * Before init, each test starts the mock provider, rewrites the provider URLs and clears
 * ConfigDB.providers. execute builds a Request as the AppServer would and returns the raw HTTP
 * response, which location, uid and body pick apart. A sign-in follows the module's redirect to
 * the provider, takes the callback query from the provider's Location header and feeds it back to
 * the module; the uid cookie it sets then fetches the packed user info.
 */
import static org.junit.jupiter.api.Assertions.*;

import ch.infogrips.appserver.module.AppServer;
import ch.infogrips.appserver.module.Request;
import ch.infogrips.util.CgiUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The module as the AppServer joins it, on config/OAUTHAdapter.json, against an OpenID provider in-process.
 */
class OAUTHAdapterTest {

  MockOAuth2Server idp = new MockOAuth2Server();
  OAUTHAdapter adapter = new OAUTHAdapter();
  AppServer app;
  List identityProvider;
  /**
   * Holds LEVEL:message lines from logHandler; tests search it, and some reset it.
   */
  String log = "";
  Handler logHandler = new Handler() {
    public void publish( LogRecord r ) { log += r.getLevel() + ":" + r.getMessage() + "\n"; }
    public void flush() {}
    public void close() {}
  };

  @BeforeEach
  void load() throws Exception {
    idp.start();
    Logger.getLogger( OAUTHAdapter.LogID ).addHandler( logHandler );
    app = new AppServer( "config/OAUTHAdapter.json" );
    // The stored list itself, so changes made to its entries before init reach the module.
    identityProvider = (List) app.getOptions( "OAUTHAdapter" ).get( "IDENTITY_PROVIDER" );
    for ( Object entry : identityProvider ) {
      ( (Hashtable<String, String>) entry ).replaceAll( ( k, v ) -> v.replace( "http://localhost:8081/", idp.baseUrl().toString() ) );
    }
    // The provider table is static, so without this, entries from an earlier test would remain and
    // break the key-set checks.
    ConfigDB.providers.clear();
  }

  @AfterEach
  void stop() {
    Logger.getLogger( OAUTHAdapter.LogID ).removeHandler( logHandler );
    idp.shutdown();
  }

  String execute( String query, String body ) {
    Hashtable<String, String> env = new Hashtable<>( Map.of( "Request-Protocol", "http", "Host", "localhost:8080",
        "URL", "OAUTHAdapter", "Referer", "http://localhost:8080/GeoShop", "User-Agent", "test" ) );
    if ( query != null ) env.put( "Query-String", query );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A null body makes a GET. With a body, the params stay empty, so the module must read the
    // form from the input stream.
    adapter.execute( new Request( env, CgiUtil.parseQueryString( query == null ? "" : query ),
        body == null ? null : new ByteArrayInputStream( body.getBytes() ), out ) );
    return out.toString();
  }

  static String location( String response ) {
    // The Location value up to its CR; a response without a Location header comes back whole,
    // since replaceAll then matches nothing.
    return response.replaceAll( "(?s).*\r\nLocation: ([^\r]*).*", "$1" );
  }

  static String uid( String response ) {
    // The uid is the value of the geoshop_password cookie, up to its first semicolon.
    return response.replaceAll( "(?s).*\r\nSet-Cookie: geoshop_password=([^;]*);.*", "$1" );
  }

  static String body( String response ) {
    return response.substring( response.indexOf( "\r\n\r\n" ) + 4 );
  }

  String authorization( String provider ) {
    return location( execute( "OAUTHRequest=Authorization&OAUTHProvider=" + provider, null ) );
  }

  Map<String, String> authorizationParams( String provider ) {
    return CgiUtil.parseQueryString( URI.create( authorization( provider ) ).getRawQuery() );
  }

  /** authorization at the provider, whose authorize answers at once; returns the query of the callback */
  String authorize( String provider ) throws Exception {
    // HttpClient follows no redirects by default, so the provider's answer stays a redirect whose
    // Location carries code and state.
    HttpResponse<String> callback = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder( URI.create( authorization( provider ) ) ).build(), HttpResponse.BodyHandlers.ofString() );
    return URI.create( callback.headers().firstValue( "Location" ).get() ).getRawQuery();
  }

  String signIn( String provider ) throws Exception {
    return execute( authorize( provider ), null );
  }

  /** the packed text of UserInfo: base64 of "base64(key):base64(value),..." */
  static Map<String, String> unpack( String text ) {
    Map<String, String> claims = new HashMap<>();
    // Base64 has no ',' or ':', so the splits are unambiguous; limit -1 keeps an empty value,
    // which decodes to "".
    for ( String pair : new String( Base64.getDecoder().decode( text ) ).split( "," ) ) {
      String[] kv = pair.split( ":", -1 );
      claims.put( new String( Base64.getDecoder().decode( kv[0] ) ), new String( Base64.getDecoder().decode( kv[1] ) ) );
    }
    return claims;
  }

  @Test
  void loadsTheModule() {
    adapter.init( app );
    // The two leading spaces show that init logs at nesting level 1.
    assertTrue( log.contains( "INFO:  GeoShop Client URL is http://localhost:8080/GeoShop\n" ), log );
    assertTrue( log.contains( "INFO:  GeoShop Redirect URL is /OAUTHAdapter\n" ), log );
    assertTrue( log.contains( "INFO:  IDENTITY_PROVIDER.NAME at index: 1 is other\n" ), log );
    assertEquals( Set.of( "default", "other" ), ConfigDB.providers.keySet() );
    assertEquals( "unsupported request: ", body( execute( null, null ) ) );
  }

  @Test
  void rejectsIncompleteProviders() {
    // Each copy of the first provider lacks one required key and gets its own NAME, landing at
    // indexes 2 to 6; for NAME itself the removal undoes the put.
    List<String> required = List.of( "NAME", "CLIENT_ID", "AUTHORIZATION_ENDPOINT", "TOKEN_ENDPOINT", "USERINFO_ENDPOINT" );
    for ( String key : required ) {
      Hashtable<String, String> entry = new Hashtable<>( (Hashtable) identityProvider.get( 0 ) );
      entry.put( "NAME", "lacks " + key );
      entry.remove( key );
      identityProvider.add( entry );
    }
    adapter.init( app );
    // No broken copy is registered; only the two providers from the config remain.
    assertEquals( Set.of( "default", "other" ), ConfigDB.providers.keySet() );
    for ( int i = 0; i < required.size(); i++ ) {
      assertTrue( log.contains( "SEVERE:  IDENTITY_PROVIDER." + required.get( i ) + " at index: " + ( i + 2 ) + " has to be defined\n" ), log );
    }
  }

  @Test
  void redirectsToTheProvider() {
    adapter.init( app );
    String response = execute( "OAUTHRequest=Authorization&OAUTHProvider=default", null );
    assertTrue( response.startsWith( "HTTP/1.1 303 " ), response );
    assertTrue( location( response ).startsWith( idp.authorizationEndpointUrl( "default" ) + "?" ) );
    Map<String, String> params = CgiUtil.parseQueryString( URI.create( location( response ) ).getRawQuery() );
    assertEquals( "openid profile email", params.get( "scope" ) );
    assertEquals( "code", params.get( "response_type" ) );
    assertEquals( "http://localhost:8080/OAUTHAdapter", params.get( "redirect_uri" ) );
    assertEquals( "geoshop", params.get( "client_id" ) );
    assertNotNull( params.get( "state" ) );
    assertNotNull( params.get( "nonce" ) );
  }

  @Test
  void authorizationFollowsTheSettings() {
    // HOST_URL replaces the scheme and host of the request in the redirect_uri.
    app.setOption( "OAUTHAdapter", "HOST_URL", "https://shop.example" );
    adapter.init( app );
    Map<String, String> params = authorizationParams( "other" );
    assertEquals( "openid profile", params.get( "scope" ) );
    assertEquals( "https://shop.example/OAUTHAdapter", params.get( "redirect_uri" ) );
    // Options changed after init still take effect, so they are read per request: a relative
    // redirect URL is joined to HOST_URL, while the absolute one below is used as it stands.
    app.setOption( "OAUTHAdapter", "GEOSHOP_REDIRECT_URL", "OAUTHAdapter" );
    assertEquals( "https://shop.example/OAUTHAdapter", authorizationParams( "other" ).get( "redirect_uri" ) );
    app.setOption( "OAUTHAdapter", "GEOSHOP_REDIRECT_URL", "https://login.example/OAUTHAdapter" );
    assertEquals( "https://login.example/OAUTHAdapter", authorizationParams( "other" ).get( "redirect_uri" ) );
  }

  @Test
  void authorizationErrors() {
    adapter.init( app );
    assertEquals( "missing OAUTHProvider", body( execute( "OAUTHRequest=Authorization", null ) ) );
    assertEquals( "provider: nope not defined", body( execute( "OAUTHRequest=Authorization&OAUTHProvider=nope", null ) ) );
  }

  @Test
  void signsInAtTheProvider() throws Exception {
    adapter.init( app );
    String response = signIn( "default" );
    assertTrue( response.startsWith( "HTTP/1.1 303 " ), response );
    assertEquals( "http://localhost:8080/GeoShop", location( response ) );
    assertTrue( response.contains( "\r\nSet-Cookie: logintype=oauth;" ), response );
    assertTrue( response.contains( "\r\nSet-Cookie: geoshop_user=oauth;" ), response );
    assertTrue( uid( response ).matches( "[-0-9a-f]{36}" ), response );
  }

  @Test
  void sendsTheClientSecretOnlyWhereSet() throws Exception {
    ( (Hashtable) identityProvider.get( 0 ) ).put( "CLIENT_SECRET", "s+c&r=t" );
    // Only the first provider gets a secret, with characters that must be URL-encoded in the token
    // form.
    adapter.init( app );
    for ( String provider : List.of( "default", "other" ) ) {
      signIn( provider );
      // The mock records the authorize, token and user info requests in that order; the first and
      // third are dropped so the token request can be read.
      idp.takeRequest();
      String tokenRequest = idp.takeRequest().getBody().readUtf8();
      // The form decodes back to the raw secret, and "other" sends no client_secret at all.
      assertEquals( provider.equals( "default" ) ? "s+c&r=t" : null, CgiUtil.parseQueryString( tokenRequest ).get( "client_secret" ), tokenRequest );
      idp.takeRequest();
    }
  }

  @Test
  void callbackErrors() throws Exception {
    // the user info endpoint of another issuer refuses the token
    ( (Hashtable) identityProvider.get( 0 ) ).put( "USERINFO_ENDPOINT", idp.userInfoUrl( "other" ).toString() );
    // the revocation endpoint answers the token request with an error
    ( (Hashtable) identityProvider.get( 1 ) ).put( "TOKEN_ENDPOINT", idp.revocationEndpointUrl( "other" ).toString() );
    adapter.init( app );
    // A callback carrying error is answered with its value; no state is needed.
    assertEquals( "error in request: access_denied", body( execute( "error=access_denied", null ) ) );
    assertEquals( "unknown state: nope", body( execute( "code=c&state=nope", null ) ) );
    // A token from issuer default is refused at the user info endpoint of issuer other, and the
    // module passes on the error id and description.
    assertTrue( body( signIn( "default" ) ).startsWith( "user info response error\r\nerror id: invalid_token\r\nerror description: jwt iss claim" ) );
    // Here the token request itself fails, so the error comes from the token response.
    assertEquals( "token response error\r\nerror id: unsupported_token_type\r\nerror description: unsupported token type: null\r\n", body( signIn( "other" ) ) );
  }

  @Test
  void handsOverTheUserInfoOnce() throws Exception {
    // Port 0 takes a free port; this server gives a user info whose picture is JSON null.
    HttpServer userInfo = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
    userInfo.createContext( "/", x -> {
      byte[] b = "{\"sub\":\"user\",\"picture\":null}".getBytes();
      x.sendResponseHeaders( 200, b.length );
      x.getResponseBody().write( b );
      x.close();
    } );
    userInfo.start();
    ( (Hashtable) identityProvider.get( 1 ) ).put( "USERINFO_ENDPOINT", "http://localhost:" + userInfo.getAddress().getPort() + "/" );
    adapter.init( app );
    // Provider default still uses the mock's user info; the plain server serves only other.
    String uid = uid( signIn( "default" ) );
    // The packed claims mix request headers (Referer, User-Agent) with claims of the provider,
    // such as iss and nonce.
    Map<String, String> claims = unpack( body( execute( "OAUTHRequest=UserInfo&uid=" + uid, null ) ) );
    assertEquals( "http://localhost:8080/GeoShop", claims.get( "Referer" ) );
    assertEquals( "test", claims.get( "User-Agent" ) );
    assertEquals( idp.issuerUrl( "default" ).toString(), claims.get( "iss" ) );
    assertNotNull( claims.get( "nonce" ) );
    // The same uid fails the second time, so the info is handed out only once.
    assertEquals( "invalid code", body( execute( "OAUTHRequest=UserInfo&uid=" + uid, null ) ) );

    // the user info of "other" has a claim without value
    uid = uid( signIn( "other" ) );
    // Stopping the server before the UserInfo request shows the claims were fetched during
    // sign-in.
    userInfo.stop( 0 );
    claims = unpack( body( execute( null, "OAUTHRequest=UserInfo&uid=" + uid ) ) );
    assertEquals( idp.issuerUrl( "other" ).toString(), claims.get( "iss" ) );
    assertEquals( "user", claims.get( "sub" ) );
    // A null claim comes back as an empty string.
    assertEquals( "", claims.get( "picture" ) );
    assertEquals( "invalid code", body( execute( null, "OAUTHRequest=UserInfo&uid=" + uid ) ) );
  }

  @Test
  void userInfoNeedsAKnownUid() {
    adapter.init( app );
    assertEquals( "invalid code", body( execute( "OAUTHRequest=UserInfo", null ) ) );
    assertEquals( "invalid code", body( execute( "OAUTHRequest=UserInfo&uid=nope", null ) ) );
  }

  @Test
  void refusesOtherRequests() {
    adapter.init( app );
    // The body names no request, even though one was given.
    assertEquals( "unsupported request: ", body( execute( "OAUTHRequest=Logout", null ) ) );
  }

  @Test
  void logsRequestsAndTokens() throws Exception {
    app.setOption( "OAUTHAdapter", "DEBUG", "ON" );
    adapter.init( app );
    signIn( "default" );
    // With LOG_OAUTH_REQUESTS left unset, each request is logged with its Referer at nesting level
    // 0.
    assertTrue( log.contains( "INFO:OAUTHAdapter message (raw) /OAUTHAdapter?OAUTHRequest=Authorization&OAUTHProvider=default received. Referer: http://localhost:8080/GeoShop\n" ), log );
    assertTrue( log.contains( "INFO:OAUTH Authentication redirected to " + idp.authorizationEndpointUrl( "default" ) + "?" ), log );
    assertTrue( log.matches( "(?s).*INFO:debug: id_token: \\{[^\n]*\"nonce\".*" ), log );
    assertTrue( log.matches( "(?s).*INFO:debug: access_token: \\{[^\n]*\"sub\".*" ), log );

    // With both switches off, the whole sign-in logs nothing at all.
    app.setOption( "OAUTHAdapter", "LOG_OAUTH_REQUESTS", "OFF" );
    app.setOption( "OAUTHAdapter", "DEBUG", "OFF" );
    log = "";
    signIn( "default" );
    assertEquals( "", log );
  }
}
