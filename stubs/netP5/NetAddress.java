/*
 * Stand-in for netP5's NetAddress, written from Volume's calls: where an OSC message goes.
 */
package netP5;

import java.net.InetSocketAddress;

public class NetAddress {

  public final InetSocketAddress address;

  public NetAddress(String host, int port) {
    address = new InetSocketAddress(host, port);
  }
}
