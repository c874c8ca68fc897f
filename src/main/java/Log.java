/*
 * Static logging helpers: each message gets two spaces of indent per nesting level and goes to a
 * shared Logger, to standard error, or, for debug, to the Logger only while ConfigDB reports debug
 * on; setLogger swaps the Logger for all later calls.
 */
import java.util.logging.Logger;

/**
 * Logging front of the module: writes to the logger that the AppServer hands in,
 * indented by the nesting level.
 */

public class Log {

  private static Logger logger = Logger.getLogger( OAUTHAdapter.LogID );
  /**
   * Shared by every caller; increments and decrements must pair up, as a negative level makes
   * String.repeat throw.
   */
  private static int nestLevel = 0;

  public static void setLogger( Logger l ) {
    logger = l;
  }

  public static void incNestLevel() {
    nestLevel++;
  }

  public static void decNestLevel() {
    nestLevel--;
  }

  private static String indent( String s ) {
    return "  ".repeat( nestLevel ) + s;
  }

  public static void message( String s ) {
    logger.info( indent( s ) );
  }

  public static void error( String s ) {
    logger.severe( indent( s ) );
  }

  public static void syserr( String s ) {
    System.err.println( indent( s ) );
  }

  /**
   * written only with option DEBUG=ON
   */
  public static void debug( String s ) {
    if ( ConfigDB.getDebug() ) logger.info( indent( "debug: " + s ) );
  }
}
