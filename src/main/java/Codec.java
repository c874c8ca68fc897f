/*
 * Converts between text forms: URL encoding and decoding in UTF-8, Base64 encoding of bytes or
 * strings, Base64 and Base64url decoding for JSON Web Token segments, and raw deflate compression
 * with matching inflation. All methods are static and keep no state. The URL and compression
 * methods log failures and return null or an empty array instead of throwing, while the Base64
 * decoders let their exceptions reach the caller.
 */
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
 * <b>Codec implements the following conversions</b>
 * <UL>
 * <LI> encodeUrl, decodeUrl
 * <LI> encodeBase64, decodeBase64, decodeJWT
 * <LI> compress, decompress
 * </UL>
 */

public class Codec
{
  public static final String UTF8 = StandardCharsets.UTF_8.toString();


  public static String encodeUrl(String s)
  {
    try {
      return URLEncoder.encode(s, UTF8);
    }
    catch (Exception e) {
      Log.error("urlEncode: " + e.toString());
      return null;
    }
  }

  public static String decodeUrl(String s)
  {
    try {
      return URLDecoder.decode(s, UTF8);
    }
    catch (Exception e) {
      Log.error("urlDecode: " + e.toString());
      return null;
    }
  }

  public static String encodeBase64(byte[] b)
  {
	return new String(Base64.getEncoder().encode(b));
  }

  public static String encodeBase64(String s) {
	  // A null string gives an empty result, so callers can encode absent header values without a
	  // check; other strings are turned into bytes with the platform default charset.
	  if ( s == null ) return "";
      return new String(Base64.getEncoder().encode(s.getBytes()));
  }

  /**
   * Decoding a Base64url encoded part of a JSON Web Token.
   *
   * @param par the Base64 encoding
   * @return a byte array
   */
  public static byte[] decodeJWT(String par) {
    // Base64url uses "-" and "_" and drops padding, so the standard alphabet and padding are
    // restored first: a 22-character segment gets "==" to reach 24, and a length leaving remainder
    // 1 can never be valid Base64.
    par = par.replace('-', '+').replace('_', '/');
    switch (par.length() % 4) {
      case 0:
        break;
      case 2:
        par += "==";
        break;
      case 3:
        par += "=";
        break;
      default:
        throw new IllegalArgumentException("illegal base64 string");
    }
    return decodeBase64(par);
  }

  /**
   * Decoding a byte sequence encoded in Base64.
   *
   * @param par the Base64 encoding
   * @return a byte array
   */
  public static byte[] decodeBase64(String par) {
    return Base64.getDecoder().decode(par);
  }

  public static byte[] compress(String what) {
    try {

      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Level 8 with nowrap set to true writes raw deflate with no header or checksum, so the
      // output can only be read by an Inflater that is also created with nowrap set to true, as in
      // decompress.
      Deflater d = new Deflater(8, true);
      DeflaterOutputStream z = new DeflaterOutputStream(b, d);
      z.write(what.getBytes(UTF8));
      z.finish();
      d.end();
      return b.toByteArray();

    }
    catch (Exception e) {
      Log.error("unable to compress " + e);
      return new byte[0];
    }
  }

  public static String decompress(byte[] what) {
    Inflater decompresser = new Inflater(true);
    try {

      decompresser.setInput(what);
      // Each inflate call fills at most this 1024-byte buffer, so the 150-call limit caps the
      // output at 153,600 bytes.
      byte[] result = new byte[1024];
      ByteArrayOutputStream results = new ByteArrayOutputStream();
      long counter = 0;
      // at most 150 chunks are inflated
      while (decompresser.finished() == false && counter < 150) {
        int resultLength = decompresser.inflate(result);
        counter++;
        results.write(result, 0, resultLength);
      }
      return results.toString(UTF8);

    } catch (Exception e) {
      Log.error("unable to decompress " + e);
    } finally {
      decompresser.end();
    }
    return null;
  }
}
