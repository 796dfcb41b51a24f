// Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), API only.
// The phone supplies the real package; under MicroEmulator no sms:// connection opens,
// so the payment gate never sends and answers unpaid.
package javax.wireless.messaging;

/**
 * This interface is empty here, while the JSR-120 Message declares getAddress, setAddress and
 * getTimestamp.
 */
public interface Message {
}
