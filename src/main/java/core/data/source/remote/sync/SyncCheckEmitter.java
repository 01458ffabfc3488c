/*
 * Emits exactly one Boolean and then completes on each subscription. It emits true after queuing a
 * lastActive update for the company user id saved in AppPreferences, and false when there is no
 * current UserObject or the saved id is null or empty. The work runs on whichever thread
 * subscribes, because no scheduler is set here.
 */
package core.data.source.remote.sync;

import com.elvotia.nanoapp.utils.AppPreferences;
import com.elvotia.nanoapp.utils.NanoApplication;
import com.parse.ParseObject;

import core.data.source.remote.model.CompanyUserObject;
import core.data.source.remote.model.UserObject;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.util.Date;

final class SyncCheckEmitter implements ObservableOnSubscribe<Boolean> {

    public static final SyncCheckEmitter INSTANCE = new SyncCheckEmitter();
    @Override
    public final void subscribe(ObservableEmitter<Boolean> emitter) {
        UserObject currentUser = UserObject.Companion.getCurrentUser();
        AppPreferences preferences = new AppPreferences(NanoApplication.Companion.getAppContext());
        String companyUserId = preferences.getCompanyUserId();

        if (currentUser != null && companyUserId != null && !companyUserId.isEmpty()) {
            //get a object here and set the parse id to the id we have saved here
            CompanyUserObject companyUser = ParseObject.createWithoutData(CompanyUserObject.class, companyUserId);
            companyUser.setLastActive(new Date());
            // saveEventually queues the save for later, so true means the update was queued, not
            // that it reached the server.
            companyUser.saveEventually();
            emitter.onNext(true);
        } else {
            emitter.onNext(false);
        }

        emitter.onComplete();
    }
}
