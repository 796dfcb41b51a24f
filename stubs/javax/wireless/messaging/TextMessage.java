// Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), API only.
package javax.wireless.messaging;

/**
 * This stub has no getPayloadText, which the JSR-120 TextMessage declares.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
