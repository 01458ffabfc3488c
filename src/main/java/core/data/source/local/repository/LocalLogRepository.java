package core.data.source.local.repository;

import com.elvotia.nanoapp.localdata.offlinedata.LogRecord;
import com.elvotia.nanoapp.localdata.offlinedata.LogRecordDao;

import g.a.a.b.c_2;
import g.a.a.b.d_2;
import g.a.a.b.e_2;

import i.x.d.i_2;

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

    public final c_2<Boolean> insertLogRecord(final LogRecord logRecord) {
        i_2.d(logRecord, "logRecord");
        // The DAO is looked up when this method is called, not when the callback below runs.
        final LogRecordDao logRecordDao = getDatabase().logRecordDao();
        // The insert sits inside the callback given to c_2.c, so it runs only when that callback
        // is invoked, not when this method returns.
        c_2 observable = c_2.c(new e_2<Boolean>() {

            @Override
            public final void a(d_2<Boolean> emitter) {
                // An exception from the insert or from the debug log goes to emitter.b instead of
                // being thrown, and a failed insert is never logged.
                try {
                    logRecordDao.insert(logRecord);
                    logDatabaseOp("Inserted a [local] [LogRecord] item: ", logRecord);
                    emitter.c(true);
                    emitter.a();
                } catch (Exception e) {
                    emitter.b(e);
                }
            }
        }).i(g.a.a.h.a.a()).d(g.a.a.a.b.b_2.b());
        i_2.c(observable, "Observable.create(Observ\u2026dSchedulers.mainThread())");
        return observable;
    }
}
