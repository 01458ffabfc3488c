package core.data.source.local.repository;

import com.elvotia.nanoapp.localdata.offlinedata.LogRecord;
import com.elvotia.nanoapp.localdata.offlinedata.LogRecordDao;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Eager singleton; getInstance and Companion.getRepository return the same object.
 */
public final class LocalLogRepository extends BaseDatabaseOps {

    private static final LocalLogRepository instance = new LocalLogRepository();

    public static final LocalLogRepository getInstance() {
        return instance;
    }

    public static final Companion Companion = new Companion();

    public final static class Companion {
        private Companion() {
        }
        public final LocalLogRepository getRepository() {
            return getInstance();
        }
    }

    public final Observable<Boolean> insertLogRecord(final LogRecord logRecord) {
        // The DAO is looked up when this method is called, not when the callback below runs.
        final LogRecordDao logRecordDao = getDatabase().logRecordDao();
        // The insert sits inside the callback given to Observable.create, so it runs only when that callback
        // is invoked, not when this method returns.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {

            @Override
            public final void subscribe(ObservableEmitter<Boolean> emitter) {
                // An exception from the insert or from the debug log goes to emitter.onError instead of
                // being thrown, and a failed insert is never logged.
                try {
                    logRecordDao.insert(logRecord);
                    logDatabaseOp("Inserted a [local] [LogRecord] item: ", logRecord);
                    emitter.onNext(true);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
