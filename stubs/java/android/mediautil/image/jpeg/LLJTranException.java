// Stand-in for MediaUtil's LLJTranException.
package android.mediautil.image.jpeg;

public class LLJTranException extends Exception {
    public LLJTranException(String message) {
        super(message);
    }
}
