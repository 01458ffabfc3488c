/*
 * Base for local repositories that supplies the app-wide NanoDatabase from NanoApplication and a
 * debug logger tagged with the runtime subclass's name.
 */
package core.data.source.local.repository;

import com.elvotia.nanoapp.localdata.offlinedata.NanoDatabase;
import com.elvotia.nanoapp.utils.AppLogger;
import com.elvotia.nanoapp.utils.CommonUtils;
import com.elvotia.nanoapp.utils.NanoApplication;

public abstract class BaseDatabaseOps {

    private final NanoDatabase database = NanoApplication.Companion.getDatabase();

    protected final NanoDatabase getDatabase() {
        return this.database;
    }

    private String tagName;
    
    protected final void logDatabaseOp(String message, Object object) {
        // The tag reads, for example, "LocalLogRepository | database-ops", and the object is
        // appended to the message as JSON.
        AppLogger.Companion.logDebug(tagName + " | database-ops", message + CommonUtils.instance.toJson(object));
    }
    
    public BaseDatabaseOps() {
        this.tagName = getClass().getSimpleName();
    }
}
