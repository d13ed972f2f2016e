/*
 * Single-method contract that turns a session config and a listener into a realtime session, so a
 * lambda can implement it.
 */
package ai.obdanix.live;

public interface RequestHandler {

  RealtimeSession handle(SessionConfig request, ChatListener listener);
}
