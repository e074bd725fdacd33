/*
 * Stand-in for the SMS payment library's listener (a billing service, not served by
 * any registry): the two callbacks the game implements.
 */
package app.sms;

public interface SmsListener {
    void onSendSuccess(int code);

    void onSendFailure(int code);
}
