package permissions.tools;

/**
 * The answer of the tips dialog: true when the user agreed.
 */
public interface ITipsResultCallback {

    void onResult(boolean isAgreed);

}
