/*
 * Hands out one shared checker, through getInstance or Companion.getChecker, whose
 * checkSyncPending wraps SyncCheckEmitter in an Observable.
 */
package core.data.source.remote.sync;

import io.reactivex.rxjava3.core.Observable;

public final class SyncStatusChecker {

    private static final SyncStatusChecker instance = new SyncStatusChecker();

    public static final SyncStatusChecker getInstance() {
        return instance;
    }

    public static final Companion Companion = new Companion();

    public final static class Companion {
        private Companion() {
            // Empty construction to prevent outside instantiation of a Utility Type
        }

        public final SyncStatusChecker getChecker() {
            return getInstance();
        }
    }

    /**
     * Nothing runs until a subscription, and each subscription runs the emitter again, so every
     * subscriber may queue its own lastActive update.
     */
    public final Observable<Boolean> checkSyncPending() {
        return Observable.create(SyncCheckEmitter.INSTANCE);
    }
}
