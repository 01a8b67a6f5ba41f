/* Stand-in for the JSR 120 API (not served by any registry): only what Main calls. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    /**
     * JSR 120 also has a newMessage overload taking an address.
     */
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
