// Stand-in for the application server that loads this module: the interface of a module that serves requests.
package ch.infogrips.appserver.module;

public interface RequestServer {

  void init( AppServer main );

  void terminate();

  String getName();

  String getVersion();

  int getLoadOrder();

  void execute( Request r );
}
