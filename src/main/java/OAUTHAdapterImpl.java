/*
 * Serves each HTTP request of an OAuth authorization-code login. An Authorization request
 * redirects the browser to the chosen provider with a random state. The provider's callback brings
 * a code, which is exchanged for tokens; the user info endpoint is then queried, and all claims
 * are packed into one encoded string stored under a fresh UUID. The browser is then redirected to
 * the client URL, and a later UserInfo request with that UUID returns the string once. The static
 * tables requestdb and idTokenDB carry data between these steps, which run on different instances.
 */
import ch.infogrips.appserver.http.HTTPMessage;
import ch.infogrips.appserver.module.Request;
import ch.infogrips.util.CgiUtil;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Implementation for an OAUTH Adapter Service
**/

public class OAUTHAdapterImpl {

  // some HTTP string constants
  static final String QUERY_STRING = "Query-String";
  static final String USER_AGENT   = "User-Agent";
  static final String REFERER      = "Referer";

  static final String OAUTHREQUEST  = "OAUTHRequest";
  static final String OAUTHPROVIDER = "OAUTHProvider";

  /**
   * Maps the Base64 state, without URL encoding, to the provider name; AuthorizationRequest writes
   * it and ResponseSuccess reads it. Being static, it is shared by concurrent requests; 100 is
   * only the initial capacity.
   */
  private static Hashtable<String, String> requestdb = new Hashtable<String, String>( 100 );
  /**
   * Maps a UUID to the Base64 text built in ResponseSuccess; a UserInfo request removes the entry
   * it reads, so each UUID can be redeemed only once.
   */
  private static Hashtable<String, String> idTokenDB = new Hashtable<String, String>( 100 );

  /**
   * Set by execute; the private helpers read them, so they can only run after execute has started.
   */
  private Request   request = null;
  private Hashtable env     = null;
  private Hashtable params  = null;

  protected static final SecureRandom secureRandom = new SecureRandom();

  private void sendRedirect(String url, String user, String password) {

    // The response is written by hand with no body, and 303 makes the browser follow the Location
    // with a GET. The cookies last 10 seconds. The login-type and user cookies are added only when
    // a user is given, and the password cookie only when a password is given as well. The final
    // empty line ends the header block.
    String header =
        "HTTP/1.1 303 See Other\r\n" +
        "Location: " + url + "\r\n" +
        "Pragma: no-cache\r\n" ;

    if (user !=null) {
      header += "Set-Cookie: logintype=oauth; secure; max-age=10;\r\n";

      header += "Set-Cookie: geoshop_user=" + user + "; secure; HttpOnly; max-age=10;\r\n";

      if (password != null) {
        header += "Set-Cookie: geoshop_password=" + password + "; secure; HttpOnly; max-age=10;\r\n";
      }
    }

    header += "\r\n";
    OutputStream out = request.getOutputStream();
    try {
      out.write(header.getBytes());
      out.flush();
    } catch (Exception e) {}
  }

  private void sendRedirect(String url) {
    this.sendRedirect(url, null, null);
  }

  private void sendData(String data, String format) {
    try {
      OutputStream out = request.getOutputStream();
      byte[] buffer = data.getBytes();
      // The length is taken from the byte array, not from the string, so it matches what is
      // written even when characters take more than one byte.
      HTTPMessage.writeResponseHeader(out, 200, format, System.currentTimeMillis(), buffer.length);
      out.write(buffer);
      out.flush();
    } catch (Exception e) {}
  }

  private void sendText(String text) {
    this.sendData(text, ".txt");
  }

  /**
   * Sends an error text to the client and logs it.
   */
  private void sendError( String error ) {
    sendText( error );
    Log.error( error );
  }

  /**
   *  Return the base URL of the current request, like https://hostname:port
   */

  private String getRequestBaseURL() {

    String url = ConfigDB.getOption("HOST_URL");
    if( url != null ) return url;

    String protocol = (String)env.get("Request-Protocol");
    String host = (String)env.get("Host");
    return protocol + "://" + host;
  }

  private String getGeoShopRedirectUrl() {

    String baseUrl = this.getRequestBaseURL();
    String geoshopRedirectUrl = ConfigDB.getGeoShopRedirectUrl();

    // The "http" check also accepts "https" values. A relative value is joined to the base, so
    // base B with either "cb" or "/cb" gives "B/cb".
    if(geoshopRedirectUrl.startsWith("http")) return geoshopRedirectUrl;

    if(!geoshopRedirectUrl.startsWith("/")) baseUrl += "/";

    return  baseUrl + geoshopRedirectUrl;
  }

  public void execute(Request request) {

    this.request = request;
    this.env = request.getEnv();
    String referer = (String) request.getEnv().get( REFERER );
    if ( referer == null ) referer = "unknown";

    // When a body is present, parameters come from it alone and the query string is ignored. Each
    // byte becomes one char, and reading stops as soon as no more bytes are available.
    if (this.request.getInputStream() != null) {
      String raw = "";
      try {
        InputStream inputstream = this.request.getInputStream();
        do {
          int c = inputstream.read();
          if (c != -1) raw += (char) c;
        } while (inputstream.available() > 0);
      } catch (Exception e) {}
      params = CgiUtil.parseQueryString(raw);
    } else {
      params = request.getParams();
    }

    if (ConfigDB.logOAUTHRequests()) {
      String query = (String) env.get(QUERY_STRING);
      if (query != null) {
        query = "?" + query;
      } else {
        query = "";
      }

      Log.message("OAUTHAdapter message (raw) /" + env.get("URL") + query + " received. Referer: " + referer);
    }

    // requests
    String oauthrequest = (String) params.get(OAUTHREQUEST);
    // An OAUTHRequest of Authorization or UserInfo is handled first. Any other value falls through
    // to callback handling, where error is checked before code, so a callback carrying both is
    // treated as an error.
    if( oauthrequest != null ) {
      if( oauthrequest.equals( "Authorization" ) ) {
        String oauthprovider = (String) params.get(OAUTHPROVIDER);
        if( oauthprovider == null ) {
          sendError("missing OAUTHProvider");
          return;
        }
        AuthorizationRequest(oauthprovider);
        return;
      }

      if (oauthrequest.equals("UserInfo")) {
        String uid = (String) params.get("uid");

        // A missing uid and an unknown uid give the same answer, so a caller cannot tell them
        // apart.
        if( uid == null ) {
          sendError("invalid code");
          return;
        }

        if (!idTokenDB.containsKey(uid)) {
          sendError("invalid code");
          return;
        }

        String tokenResponse = idTokenDB.remove(uid);
        this.sendText(tokenResponse);
        return;
      }
    }

    // responses
    String responseError = (String) params.get("error");
    String responseCode  = (String) params.get("code");

    if (responseError != null) {
      ResponseError(responseError);
      return;
    }
    if (responseCode != null) {
      ResponseSuccess(responseCode, (String) params.get("state"));
      return;
    }

    // unsupported
    sendError("unsupported request: ");
  }

  private void AuthorizationRequest(String provider) {

    // 32 random bytes give 44 Base64 characters, one of them an "=" pad. The result is URL-encoded
    // because Base64 may contain "+", "/" and "="; the nonce is built the same way.
    byte[] stateBytes = new byte[32];
    secureRandom.nextBytes(stateBytes);
    String state = Codec.encodeUrl(Codec.encodeBase64(stateBytes));

    byte[] nonceBytes = new byte[32];
    secureRandom.nextBytes(nonceBytes);
    String nonce = Codec.encodeUrl(Codec.encodeBase64(nonceBytes));

    String request = ConfigDB.getIdpAuthorizationEndpoint(provider);

    // An empty endpoint means the name is not in ConfigDB.providers, either because it was never
    // configured or because it was rejected at start-up.
    if( request.equals("") ) {
      sendError("provider: " + provider + " not defined");
      return;
    }

    // Spaces become "+", so the default scope is sent as "openid+profile+email".
    request += "?scope="         + ConfigDB.getIdpAuthorizationScope(provider).replace(" ","+");
    request += "&response_type=code";
    request += "&redirect_uri="  + Codec.encodeUrl(this.getGeoShopRedirectUrl());
    request += "&state="         + state;
    request += "&nonce="         + nonce;
    request += "&client_id="     + ConfigDB.getIdpClientId(provider);

    // The state is recorded only after the redirect is written. It is stored as Base64 text before
    // URL encoding, so the callback's state parameter is matched in that form.
    sendRedirect(request);
    if (ConfigDB.logOAUTHRequests()) {
      Log.message("OAUTH Authentication redirected to " + request);
    }

    // add to requestdb, key is the state
    requestdb.put( Codec.encodeBase64(stateBytes), provider );
  }


  /**
   * OAUTH RESPONSE, ERROR
   */
  private void ResponseError(String response) {
    sendError("error in request: " + response);
  }


  /**
   * OAUTH RESPONSE, SUCCESS
   */
  private void ResponseSuccess(String code, String state) {
    if (state == null || !requestdb.containsKey(state)) {
      sendError("unknown state: " + state);
      return;
    }

    String provider = requestdb.get(state);

    try {
      // build token request
      String requestbody =  "grant_type=authorization_code";
      // redirect_uri comes from the same method as in the authorization redirect, since the token
      // endpoint compares it with the one used there. The client secret is added only when it is
      // not blank.
      requestbody          += "&code=" + Codec.encodeUrl(code);
      requestbody          += "&redirect_uri=" + Codec.encodeUrl(this.getGeoShopRedirectUrl());
      requestbody          += "&client_id="    + ConfigDB.getIdpClientId(provider);

      String clientSecret = ConfigDB.getIdpClientSecret(provider);
      if ( ! clientSecret.trim().equalsIgnoreCase("") )
        requestbody += "&client_secret=" + Codec.encodeUrl(clientSecret);

      HttpClient client = HttpClient.newHttpClient();

      HttpRequest tokenRequest = HttpRequest.newBuilder()
        .uri(new URI(ConfigDB.getIdpTokenEndpoint(provider)))
        .POST(HttpRequest.BodyPublishers.ofString(requestbody))
        .setHeader("Accept", "application/json")
        .setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        .build();

      HttpResponse<String> tokenResponse = client.send(tokenRequest, HttpResponse.BodyHandlers.ofString());
      
      Map<String, String> tokenResponseMap = new Gson().fromJson(tokenResponse.body(), Map.class);
      // raise a flag for any error
      if(tokenResponseMap.containsKey("error")) {
        sendError(
          "token response error" + "\r\n" +
          "error id: " + tokenResponseMap.get("error") + "\r\n" +
          "error description: " + tokenResponseMap.getOrDefault("error_description", "no description") + "\r\n"
        );
        return;
      }

      String tokenType   = tokenResponseMap.get("token_type");
      String idToken     = tokenResponseMap.get("id_token");
      String accessToken = tokenResponseMap.get("access_token");

      // decode the payload of the id_token
      String idTokenBody = idToken.split("\\.")[1];
      // A JWT is header.payload.signature, so element 1 is the Base64url payload. An access token
      // that is not a JWT fails in the inner try and leaves its content empty.
      String idTokenContent = new String(Codec.decodeJWT(idTokenBody), Codec.UTF8);
      String accessTokenContent = "";
      try {
        accessTokenContent = new String(Codec.decodeJWT(accessToken.split("\\.")[1]), Codec.UTF8);
      } catch(Exception e) {
      }
      

      Log.debug("id_token: " + idTokenContent);
      Log.debug("access_token: " + accessTokenContent);

      // send user info request
      HttpRequest userInfoRequest = HttpRequest.newBuilder()
        .uri(new URI(ConfigDB.getUserInfoEndpoint(provider)))
        .setHeader("Authorization", tokenType + " " + accessToken)
        .build();

      // The user info request uses the builder's default GET method; its header joins the token
      // type and the token, so "Bearer" and token t give "Bearer t".
      HttpResponse<String> userInfoResponse = client.send(userInfoRequest, HttpResponse.BodyHandlers.ofString());

      Map<String, Object> userInfoResponseMap = new Gson().fromJson(userInfoResponse.body(), Map.class);

      if(userInfoResponseMap.containsKey("error")) {
        sendError(
          "user info response error" + "\r\n" +
          "error id: " + userInfoResponseMap.get("error") + "\r\n" +
          "error description: " + userInfoResponseMap.getOrDefault("error_description", "no description") + "\r\n"
        );
        return;
      }


      String requestReferer = (String)env.get(REFERER);
      // The result is a comma-separated list of Base64(name):Base64(value) pairs. The Base64
      // alphabet contains neither "," nor ":", so the separators stay unambiguous, and a missing
      // header becomes an empty value. The finished list is Base64-encoded again and stored under
      // a random UUID, which the final redirect puts in the password cookie.
      String encodedresults = Codec.encodeBase64(REFERER) + ":" + Codec.encodeBase64(requestReferer);
      String user_agent = (String)env.get(USER_AGENT);
      encodedresults = encodedresults + "," + Codec.encodeBase64(USER_AGENT) + ":" + Codec.encodeBase64(user_agent);

      // Claims are merged in the order id token, access token, user info, so a key present in more
      // than one takes the user info value. A payload that is empty or fails to parse is skipped
      // by the catch.
      Map<String, Object> keyValues = new HashMap<>();
      try{
        Map<String, Object> idTokenMap = new Gson().fromJson(idTokenContent, Map.class);
        keyValues.putAll(idTokenMap);
      } catch(Exception e) {}
      try{
        Map<String, Object> accessTokenMap = new Gson().fromJson(accessTokenContent, Map.class);
        keyValues.putAll(accessTokenMap);
      } catch(Exception e) {}
      keyValues.putAll(userInfoResponseMap);
      // Gson reads JSON numbers into Map values as Double, so a claim of 5 is sent as "5.0";
      // nested objects and arrays are sent in their toString form.
      for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
        String key = entry.getKey();
        encodedresults = encodedresults + "," + Codec.encodeBase64(key) + ":" + Codec.encodeBase64(Objects.toString(entry.getValue(), null)); 
      }

      //generate URL Param
      String random = String.valueOf( UUID.randomUUID());

      // add to idTokenDB, key is the uid in the URL
      idTokenDB.put(random, Codec.encodeBase64(encodedresults));
      // bring user to GeoShop
      sendRedirect( ConfigDB.getGeoShopClientUrl(), "oauth", random );
    }
    catch (Exception ex) {
      sendError(  "internal error:" + ex.toString() );
      return;
    }
  }

}
