/**
 * Stand-in for the phone's SMS side, which MicroEmulator can't give: registering and renewing by SMS
 * create it by this name (Class.forName("id")) and hand it the number and the text. It sends nothing;
 * it prints the message it was asked to send.
 */
public class id implements unnamed.ResultListener {
    public void onResult(String number, String text) {
        System.out.println("SMS to " + number + ": " + text);
    }
}
