/* Stand-in for the JSR 120 API (not served by any registry): only what Main calls. */
package javax.wireless.messaging;

/**
 * JSR 120 also has getPayloadText, absent here.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
