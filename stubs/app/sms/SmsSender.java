/*
 * Stand-in for the SMS payment library's sender (a billing service, not served by any
 * registry). No message is sent: every request answers unpaid through onSendFailure.
 * Only a test's own call may set paid, to take the paid path.
 */
package app.sms;

public class SmsSender {
    public static boolean paid;

    private final SmsListener listener;

    public SmsSender(SmsListener listener) {
        this.listener = listener;
    }

    public void send(int code) {
        if (paid) {
            listener.onSendSuccess(code);
        } else {
            listener.onSendFailure(code);
        }
    }

    public void startPay(int code) {
        send(code);
    }
}
