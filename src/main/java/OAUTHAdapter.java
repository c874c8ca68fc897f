/*
 * Entry point that the AppServer loads. init keeps the server in the static app field, installs
 * the logger, and validates the configuration. Only after that does it register the module for GET
 * and POST requests under ModuleName. Validation also fills ConfigDB.providers, the table every
 * later request uses to find an identity provider. Each incoming request is handed to a fresh
 * OAUTHAdapterImpl, so per-request fields are never shared.
 */
import ch.infogrips.appserver.module.AppServer;
import ch.infogrips.appserver.module.Request;
import ch.infogrips.appserver.module.RequestServer;

import java.util.Hashtable;
import java.util.List;

/**
 * OAuth Adapter for GeoShop<br>
 */


public class OAUTHAdapter implements RequestServer {

  // module name, version and log prefix
  public static  String ModuleName = "OAUTHAdapter";
  public static  final String ModuleVersion = "2025.0a";
  public static final String LogID = "OAU";
  /**
   * Set in init; every ConfigDB option getter goes through it, so those getters work only after
   * init has assigned it.
   */
  public static AppServer app;

  /**
   * called by the AppServer
   */
  @Override
  public void init( AppServer main ) {
    // Must be assigned before initialize, because the configuration checks read options through
    // ConfigDB and therefore through this field.
    app = main;
    Log.setLogger( main.getLogger( LogID ) );
    initialize();
    main.registerHttpGETServer(this, ModuleName);
    main.registerHttpPOSTServer(this, ModuleName);
  }

  /**
   * called by the AppServer
   */
  @Override
  public void terminate() {
  }

  /**
   * return the name of the server
   */
  @Override
  public String getName() {
    return ModuleName;
  }

  @Override
  public String getVersion() {
    return ModuleVersion;
  }

  /**
   * The load order of this module
   */
  @Override
  public int getLoadOrder() {
    return 2;
  }

  @Override
  public void execute( Request r ) {
    // A new instance per request keeps the request, environment and parameter fields of one call
    // apart from concurrent calls; only the static tables are shared.
    new OAUTHAdapterImpl().execute( r );
  }

  /**
   * Checks the configuration and registers the valid identity providers
   */
  private static void testEnvironment() {
    Log.incNestLevel();

    // GEOSHOP_CLIENT_URL is needed as address for the client page where to send the final response
    String geoshop_clienturl = ConfigDB.getGeoShopClientUrl();
    // A missing URL is only logged; start-up continues and the module is still registered.
    if( geoshop_clienturl == null ) {
      Log.error("GeoShop Client URL has to be defined");
    } else {
      Log.message("GeoShop Client URL is " + geoshop_clienturl);
    }

    // GEOSHOP_REDIRECT_URL is needed as address for the GEOSHOP to send the IdPs response to
    String geoshop_redirecturl = ConfigDB.getGeoShopRedirectUrl();
    if( geoshop_redirecturl == null ) {
      Log.error("GeoShop Redirect URL has to be defined");
    } else {
      Log.message("GeoShop Redirect URL is " + geoshop_redirecturl);
    }

    // a list of at least one identity provider is needed
    Hashtable options = ConfigDB.getOptions();
    // The IDENTITY_PROVIDER option is expected to be a list whose entries are maps of string keys
    // to string values.
    if( !options.containsKey("IDENTITY_PROVIDER")) {
      Log.error("List IDENTITY_PROVIDER has to be defined");
    } else {
      List identityProvider = (List) options.get("IDENTITY_PROVIDER");
      if (identityProvider == null) {
        Log.error("List IDENTITY_PROVIDER should be of type: LIST");
      }

      if (identityProvider.size() == 0) {
        Log.error("List IDENTITY_PROVIDER should not be empty");
      }

      // Every required key is checked even after one has failed, so a single start-up log shows
      // all the gaps of an entry. CLIENT_SECRET and AUTHORIZATION_SCOPE are not required here. An
      // empty secret is left out of the token request, and an empty scope falls back to a default.
      for (int i=0; i<identityProvider.size(); i++) {
        Hashtable<String, String> entry = (Hashtable) identityProvider.get(i);
        boolean isValid = true;

        if (entry == null) {
          isValid = false;
          Log.error("List IDENTITY_PROVIDER at index: " + i + " should be of type: MAP");
        }

        String idp_name = entry.get("NAME");
        if( idp_name == null ) {
          isValid = false;
          Log.error("IDENTITY_PROVIDER.NAME at index: " + i + " has to be defined");
        } else {
          Log.message("IDENTITY_PROVIDER.NAME at index: " + i + " is " + idp_name);
        }

        String idp_clientid = entry.get("CLIENT_ID");
        if( idp_clientid == null ) {
          isValid = false;
          Log.error("IDENTITY_PROVIDER.CLIENT_ID at index: " + i + " has to be defined");
        } else {
          Log.message("IDENTITY_PROVIDER.CLIENT_ID at index: " + i + " is " + idp_clientid);
        }

        String idp_authurl = entry.get("AUTHORIZATION_ENDPOINT");
        if( idp_authurl == null ) {
          isValid = false;
          Log.error("IDENTITY_PROVIDER.AUTHORIZATION_ENDPOINT at index: " + i + " has to be defined");
        } else {
          Log.message("IDENTITY_PROVIDER.AUTHORIZATION_ENDPOINT at index: " + i + " is " + idp_authurl);
        }

        String idp_tokenurl = entry.get("TOKEN_ENDPOINT");
        if( idp_tokenurl == null ) {
          isValid = false;
          Log.error("IDENTITY_PROVIDER.TOKEN_ENDPOINT at index: " + i + " has to be defined");
        } else {
          Log.message("IDENTITY_PROVIDER.TOKEN_ENDPOINT at index: " + i + " is " + idp_tokenurl);
        }

        String idp_userinfourl = entry.get("USERINFO_ENDPOINT");
        if( idp_userinfourl == null ) {
          isValid = false;
          Log.error("IDENTITY_PROVIDER.USERINFO_ENDPOINT at index: " + i + " has to be defined");
        } else {
          Log.message("IDENTITY_PROVIDER.USERINFO_ENDPOINT at index: " + i + " is " + idp_userinfourl);
        }

        if(isValid){
          // Stored under its NAME, so when two valid entries share a name, only the later one is
          // kept.
          ConfigDB.providers.put(idp_name, entry);
        }
      }
    }

    Log.decNestLevel();
  }


  /**
   * Initialize
   */
  private static void initialize() {
    try {
      ConfigDB.initialize();
      Log.message( "testing environment ..." );
      testEnvironment();
    }
    catch (Exception e) {
      // Any exception from the checks is written to the system error log and goes no further, so
      // init still registers the module.
      Log.syserr(e.toString());
    }
  }


}
