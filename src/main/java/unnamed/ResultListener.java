/*
 * Callback interface that receives a result as a token string together with its text.
 */
package unnamed;

public interface ResultListener {
    void onResult(String token, String text);
}
