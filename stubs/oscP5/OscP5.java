/*
 * Stand-in for the oscP5 library, which no registry serves, written from Volume's calls. It listens
 * on a UDP port and hands every OSC message to the parent's oscEvent(OscMessage), and it sends
 * messages; javaosc does the OSC wire format and the UDP.
 */
package oscP5;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCMessageEvent;
import com.illposed.osc.OSCSerializeException;
import com.illposed.osc.messageselector.JavaRegexAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

import netP5.NetAddress;

public class OscP5 {

  Object parent;
  Method oscEvent;
  HashMap<NetAddress, OSCPortOut> senders = new HashMap<NetAddress, OSCPortOut>();

  public OscP5(Object parent, int port) {
    this.parent = parent;
    try {
      oscEvent = parent.getClass().getMethod("oscEvent", OscMessage.class);
      OSCPortIn in = new OSCPortIn(port);
      in.getDispatcher().addListener(new JavaRegexAddressMessageSelector(".*"), this::receive);
      in.startListening();
    } catch (ReflectiveOperationException | IOException e) {
      throw new RuntimeException("cannot listen for OSC on port " + port, e);
    }
  }

  void receive(OSCMessageEvent event) {
    OscMessage message = new OscMessage(event.getMessage().getAddress());
    message.arguments.addAll(event.getMessage().getArguments());
    try {
      oscEvent.invoke(parent, message);
    } catch (ReflectiveOperationException e) {
      e.printStackTrace();
    }
  }

  public void send(OscMessage message, NetAddress remote) {
    try {
      OSCPortOut out = senders.get(remote);
      if (out == null) {
        out = new OSCPortOut(remote.address);
        senders.put(remote, out);
      }
      out.send(new OSCMessage(message.address, message.arguments));
    } catch (IOException | OSCSerializeException e) {
      throw new RuntimeException("cannot send " + message.address, e);
    }
  }
}
