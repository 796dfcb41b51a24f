// Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), API only.
// Nothing implements it here: Connector.open("sms://...") fails under the host before any of it runs.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The JSR-120 interface also has binary and multipart types, a two-argument newMessage, receive
 * and listener methods, and none of them are in this stub.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
