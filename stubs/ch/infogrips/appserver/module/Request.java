// Stand-in for the application server that loads this module: one HTTP request as a module sees it.
package ch.infogrips.appserver.module;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class Request {

  private final Hashtable env;
  private final Hashtable params;
  private final InputStream in;
  private final OutputStream out;

  /**
   * @param in the body of a POST, null for a GET
   * @param out the connection: the module writes whole HTTP responses to it
   */
  public Request( Hashtable env, Hashtable params, InputStream in, OutputStream out ) {
    this.env = env;
    this.params = params;
    this.in = in;
    this.out = out;
  }

  public Hashtable getEnv() {
    return env;
  }

  public Hashtable getParams() {
    return params;
  }

  public InputStream getInputStream() {
    return in;
  }

  public OutputStream getOutputStream() {
    return out;
  }
}
