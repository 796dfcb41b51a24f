/*
 * Supplies a fixed confirmation message and flag string; its thread body does nothing.
 */
package yc.payutil;

public class DoPay extends Thread {

    public static String getNotice() {
        return "确认激活，即开始游戏，让您的手机充满个性、与众不同，仅需2元，客服电话：12300000000";
    }

    public static String getFlag() {
        return "1";
    }

    public void run() {
    }

}
