/*
 * Stand-in for oscP5's OscMessage, written from Volume's calls: an address and its arguments.
 */
package oscP5;

import java.util.ArrayList;

public class OscMessage {

  String address;
  ArrayList<Object> arguments = new ArrayList<Object>();

  public OscMessage(String address) {
    this.address = address;
  }

  public void add(int value) {
    arguments.add(value);
  }

  public Number get(int index) {
    return (Number) arguments.get(index);
  }

  public boolean checkAddrPattern(String pattern) {
    return address.equals(pattern);
  }
}
