package listeners;

/**
 * Told when a lock screen has been passed or the lock has been reset.
 */
public interface LockStateListener {
    void onAppUnlocked();

    void onLockReset();
}
