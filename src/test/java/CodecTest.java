/*
 * JUnit checks of Codec: URL and Base64 round trips, compress and decompress, decoding of JWT
 * segments, and how bad input yields null or an empty array while a message goes to the module's
 * logger.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class CodecTest {

  @Test
  void encodesAndDecodes() {
    // Form encoding: the space becomes '+', and ä becomes its two UTF-8 bytes %C3%A4.
    assertEquals( "a+b%26c%3D%C3%A4", Codec.encodeUrl( "a b&c=ä" ) );
    assertEquals( "a b&c=ä", Codec.decodeUrl( "a+b%26c%3D%C3%A4" ) );
    assertEquals( "aGk=", Codec.encodeBase64( "hi" ) );
    assertEquals( "aGk=", Codec.encodeBase64( "hi".getBytes() ) );
    assertEquals( "hi", new String( Codec.decodeBase64( "aGk=" ) ) );
    // Non-ASCII text repeated 700 times must come back unchanged through compress and decompress.
    String s = "x" + "ä".repeat( 700 );
    assertEquals( s, Codec.decompress( Codec.compress( s ) ) );
  }

  @Test
  void decodesPartsOfJWT() {
    assertArrayEquals( "hi=".getBytes(), Codec.decodeJWT( "aGk9" ) );
    // JWT segments carry no Base64 padding, so "aQ" without "==" must still give its one byte.
    assertArrayEquals( "i".getBytes(), Codec.decodeJWT( "aQ" ) );
    // '-' and '_' are the URL-safe letters for 62 and 63, so the bits 111110 111111 111100 give
    // 0xfb 0xff.
    assertArrayEquals( new byte[] { (byte) 0xfb, (byte) 0xff }, Codec.decodeJWT( "-_8" ) );
    // Five letters leave one letter over, which holds no whole byte, so decoding must throw.
    assertThrows( IllegalArgumentException.class, () -> Codec.decodeJWT( "aGk9a" ) );
  }

  @Test
  void logsBadInput() {
    StringBuilder log = new StringBuilder();
    Handler handler = new Handler() {
      public void publish( LogRecord r ) { log.append( r.getMessage() ).append( "\n" ); }
      public void flush() {}
      public void close() {}
    };
    // Log writes to the logger of this name unless setLogger has replaced it, so this handler sees
    // Codec's messages.
    Logger.getLogger( OAUTHAdapter.LogID ).addHandler( handler );
    assertNull( Codec.decodeUrl( "%zz" ) );
    assertNull( Codec.decompress( new byte[] { (byte) 0xff } ) );
    assertArrayEquals( new byte[0], Codec.compress( null ) );
    Logger.getLogger( OAUTHAdapter.LogID ).removeHandler( handler );
    // One line per bad input, in the order of the calls.
    assertTrue( log.toString().matches( "urlDecode: .*\nunable to decompress .*\nunable to compress .*\n" ), log.toString() );
  }
}
