/*
 * Gives static access to this module's options, which are read and written through the AppServer
 * in OAUTHAdapter.app under the module name. It also holds the table of identity providers that
 * passed validation at start-up. The provider getters look up one key of a registered provider and
 * return an empty string when the provider or the key is absent.
 */
import java.util.Hashtable;


  class ConfigDB {

    /**
     * Keyed by the provider's NAME value; filled only by OAUTHAdapter.testEnvironment, with one
     * entry per provider that passed all checks.
     */
    public static Hashtable<String, Hashtable<String,String>> providers = new Hashtable<String,Hashtable<String,String>>();

        public static void initialize() {

        }  // init

        public static String getOption( String par ) {
          return OAUTHAdapter.app.getOption( OAUTHAdapter.ModuleName, par );
        }

        public static String getOptionNVL( String par, String nvl ) {
          return OAUTHAdapter.app.getOptionNVL( OAUTHAdapter.ModuleName, par, nvl );
        }

        public static Hashtable getOptions() {
          return OAUTHAdapter.app.getOptions( OAUTHAdapter.ModuleName );
        }

        public static void setOption( String option, String value ) {
          OAUTHAdapter.app.setOption( OAUTHAdapter.ModuleName, option, value );
        }



    public static boolean getDebug() {
      String val = getOption( "DEBUG" );
      if ( val == null ) return false;
      // Only the exact text "ON" after trimming enables it; "on" or a missing option gives false.
      return val.trim().equals( "ON" );
    }

    public static boolean logOAUTHRequests(){

      String log = getOptionNVL("LOG_OAUTH_REQUESTS", "OFF");
      // Unlike getDebug, the value is not trimmed here, and the comparison is case-sensitive.
      if( log.equals("ON") ){return true;}

      return false;
    }

    public static String getGeoShopClientUrl() {
      return getOption("GEOSHOP_CLIENT_URL");
    }

    public static String getGeoShopRedirectUrl() {
      return getOption("GEOSHOP_REDIRECT_URL");
    }

    public static String getIdpPropertyValueByProvider(String provider, String key) {
      if ( ! providers.containsKey( provider ) )
        return "";
      
      // An unknown provider and a missing key both end as an empty string, so callers test for ""
      // rather than for null.
      return providers.get(provider).getOrDefault(key, "");
    }

    public static String getIdpClientId(String provider) {
      return getIdpPropertyValueByProvider(provider, "CLIENT_ID");
    }

    public static String getIdpClientSecret(String provider) {
      return getIdpPropertyValueByProvider(provider, "CLIENT_SECRET");
    }

    public static String getIdpAuthorizationEndpoint(String provider) {
      return getIdpPropertyValueByProvider(provider, "AUTHORIZATION_ENDPOINT");
    }

    public static String getIdpAuthorizationScope(String provider) {
      String scope = getIdpPropertyValueByProvider(provider, "AUTHORIZATION_SCOPE");
      return scope.equals("") ? "openid profile email" : scope;
    }

    public static String getIdpTokenEndpoint(String provider) {
      return getIdpPropertyValueByProvider(provider, "TOKEN_ENDPOINT");
    }

    public static String getUserInfoEndpoint(String provider) {
      return getIdpPropertyValueByProvider(provider, "USERINFO_ENDPOINT");

    }

  }
