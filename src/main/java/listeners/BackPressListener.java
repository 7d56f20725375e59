package listeners;

/**
 * Receives the back key of the PIN screen while a step fragment is shown.
 */
public interface BackPressListener {
    void onBackPressed();
}
