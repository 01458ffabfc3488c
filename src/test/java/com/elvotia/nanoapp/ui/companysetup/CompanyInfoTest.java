/*
 * Tests the group settings screen for an admin. setUp seeds a signed-in user with a new group,
 * opens CompanyInfoActivity and waits until the name field shows the server's name, so both tests
 * start from a loaded screen. Renaming trims the text and saves it to the Company and to
 * AppPreferences; archiving, after confirmation, marks the Company archived, clears the stored ids
 * and restarts at GroupsActivity in a new task.
 */
package com.elvotia.nanoapp.ui.companysetup;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.verifyuser.GroupsActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.parse.ParseUser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanyInfoTest {
    private AppPreferences preferences;
    private CompanyInfoActivity activity;
    private EditText name;

    @Before public void setUp() throws Exception {
        ParseUser.logOut();
        signUpWithGroup();
        preferences = new AppPreferences(app());
        String shown = get("Company", preferences.getCompanyId()).getString("name");
        activity = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        name = activity.findViewById(R.id.txtCompanyName);
        // The name loads asynchronously; without this wait a test could edit the field before the
        // load overwrites it.
        await(() -> shown.equals(name.getText().toString()));
    }

    @Test public void showsAndRenamesTheGroup() throws Exception {
        // Surrounding spaces are trimmed before saving, so both the server and the preferences end
        // up with "Renamed group".
        name.setText("  Renamed group ");
        activity.findViewById(R.id.btnSave).performClick();
        await(() -> "Updated successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Renamed group", get("Company", preferences.getCompanyId()).getString("name"));
        assertEquals("Renamed group", preferences.getCompanyName());

        // Text that is blank after trimming is refused with a dialog and nothing is saved; the
        // message is read at once because the check needs no server call.
        name.setText("  ");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("Please make sure you have provided a company name!", dialogMessage());
    }

    @Test public void archiveAfterConfirmingOpensGroups() throws Exception {
        String company = preferences.getCompanyId();
        shadowOf(activity).clickMenuItem(R.id.action_archive);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to archive this company? You cannot undo this!", dialogMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent groups = awaitStarted();
        assertEquals(GroupsActivity.class.getName(), groups.getComponent().getClassName());
        // Exactly these two flags, so the old back stack is cleared and GroupsActivity starts a
        // fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, groups.getFlags());
        assertEquals("archived", get("Company", company).getString("status"));
        assertNull(preferences.getCompanyId());
        assertNull(preferences.getCompanyUserId());
    }
}
