/*
 * Lets the signed-in user set a new password. Tapping Save trims both fields and compares them,
 * and only on a match calls savePassword. savePassword stages the password and a passwordVerified
 * flag on the current Parse user, then saves in the background. While the save runs, a progress
 * overlay is shown. On success the user gets a confirmation and is sent to sign in; on failure an
 * error dialog appears and the screen stays open. Views are looked up through a per-activity
 * cache, and the toolbar's up arrow acts as back.
 */
package com.elvotia.nanoapp.ui.verifyuser;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.common.BaseActivity;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;

public final class ChangePasswordActivity extends BaseActivity {
    /**
     * Created on the first lookup. Maps each view id, boxed as an Integer, to the view found for
     * it.
     */
    private HashMap _$_findViewCache;
    /**
     * Written by both the click handler and savePassword, always with the trimmed text of the
     * confirm field.
     */
    private String confirmPassword;
    /**
     * Holds the trimmed new-password text, which savePassword passes to setPassword.
     */
    private String newPassword;

    /**
     * Re-reads and trims both fields instead of using the values the click handler stored, then
     * saves the new password with passwordVerified set. It does not compare the two fields itself,
     * so callers must check that they match first, as the Save button does. If the current user is
     * null, it throws.
     */
    private final void savePassword() {
        boolean isBlank;
        EditText newPasswordField = (EditText) _$_findCachedViewById(R.id.txtNewPassword);
        String newText = newPasswordField.getText().toString();
        // trim whitespace and control characters from both ends
        int end = newText.length() - 1;
        int start = 0;
        boolean startFound = false;
        // Example: for " ab " the end index starts at 3 and the front index at 0, which is blank,
        // so the front moves to 1. 'a' stops the front scan, and the trailing blank moves the end
        // to 2. The result is subSequence(1, 3) = "ab". For empty or all-blank text, start ends at
        // end + 1, which yields "".
        while (start <= end) {
            // The front character is tested until a non-blank is found, then the back one. Any
            // char with code 32 or below counts as blank, which matches String.trim.
            if (newText.charAt(startFound ? end : start) <= ' ') {
                isBlank = true;
            } else {
                isBlank = false;
            }
            if (!startFound) {
                if (!isBlank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else if (!isBlank) {
                break;
            } else {
                end--;
            }
        }
        // The end bound is end + 1 because subSequence excludes its end index.
        this.newPassword = newText.subSequence(start, end + 1).toString();
        EditText confirmPasswordField = (EditText) _$_findCachedViewById(R.id.txtConfirmNewPassword);
        String confirmText = confirmPasswordField.getText().toString();
        int confirmEnd = confirmText.length() - 1;
        int confirmStart = 0;
        boolean confirmStartFound = false;
        while (confirmStart <= confirmEnd) {
            if (confirmText.charAt(confirmStartFound ? confirmEnd : confirmStart) <= ' ') {
                isBlank = true;
            } else {
                isBlank = false;
            }
            if (!confirmStartFound) {
                if (!isBlank) {
                    confirmStartFound = true;
                } else {
                    confirmStart++;
                }
            } else if (!isBlank) {
                break;
            } else {
                confirmEnd--;
            }
        }
        this.confirmPassword = confirmText.subSequence(confirmStart, confirmEnd + 1).toString();
        // setPassword and put below only change the local user object; nothing reaches the server
        // until saveInBackground.
        ParseUser currentUser = getCurrentUser();
        currentUser.setPassword(this.newPassword);
        currentUser.put("passwordVerified", Boolean.TRUE);
        View progressBar = _$_findCachedViewById(R.id.llProgressBar);
        // The callback always hides the bar again, whether the save worked or failed.
        progressBar.setVisibility(View.VISIBLE);
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public final void done(ParseException exception) {
                // The view is fetched again through the cache, which returns the same instance
                // shown before the save.
                View progressView = ChangePasswordActivity.this._$_findCachedViewById(R.id.llProgressBar);
                progressView.setVisibility(View.GONE);
                if (exception == null) {
                    ChangePasswordActivity.this.showDialog("Success!", "Password saved successfully. Please login again to finalize changes!");
                    // Sign-in is opened right after the dialog is shown, so the user logs in again
                    // with the new password.
                    ChangePasswordActivity.this.redirectToSignIn();
                } else {
                    // The fields are not cleared, so Save can be tapped again with the same text.
                    ChangePasswordActivity.this.showErrorDialog("There was an error changing the password. Please try again!");
                }
            }
        });
    }

    @Override // com.elvotia.nanoapp.ui.common.BaseActivity
    protected int getLayoutId() {
        return R.layout.activity_change_password;
    }

    /**
     * A cache hit returns at once. On a miss, findViewById is called and its result is stored even
     * if it is null. A stored null reads as a miss, so that lookup repeats on the next call.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View foundView = findViewById(id);
        this._$_findViewCache.put(Integer.valueOf(id), foundView);
        return foundView;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // All view lookups in this method come after super.onCreate returns.
        super.onCreate(bundle);
        ((Button) _$_findCachedViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                boolean isBlank;
                char current;
                EditText newPasswordField = (EditText) ChangePasswordActivity.this._$_findCachedViewById(R.id.txtNewPassword);
                String newText = newPasswordField.getText().toString();
                // trim whitespace and control characters from both ends
                int end = newText.length() - 1;
                int start = 0;
                boolean startFound = false;
                while (start <= end) {
                    if (!startFound) {
                        current = newText.charAt(start);
                    } else {
                        current = newText.charAt(end);
                    }
                    if (current <= ' ') {
                        isBlank = true;
                    } else {
                        isBlank = false;
                    }
                    if (!startFound) {
                        if (!isBlank) {
                            startFound = true;
                        } else {
                            start++;
                        }
                    } else if (!isBlank) {
                        break;
                    } else {
                        end--;
                    }
                }
                ChangePasswordActivity.this.newPassword = newText.subSequence(start, end + 1).toString();
                EditText confirmPasswordField = (EditText) ChangePasswordActivity.this._$_findCachedViewById(R.id.txtConfirmNewPassword);
                String confirmText = confirmPasswordField.getText().toString();
                int confirmEnd = confirmText.length() - 1;
                int confirmStart = 0;
                boolean confirmStartFound = false;
                // Example: "\tx\n" gives confirmStart 1 and confirmEnd 1, so the stored confirm
                // text is "x".
                while (confirmStart <= confirmEnd) {
                    if (!confirmStartFound) {
                        current = confirmText.charAt(confirmStart);
                    } else {
                        current = confirmText.charAt(confirmEnd);
                    }
                    if (current <= ' ') {
                        isBlank = true;
                    } else {
                        isBlank = false;
                    }
                    if (!confirmStartFound) {
                        if (!isBlank) {
                            confirmStartFound = true;
                        } else {
                            confirmStart++;
                        }
                    } else if (!isBlank) {
                        break;
                    } else {
                        confirmEnd--;
                    }
                }
                ChangePasswordActivity.this.confirmPassword = confirmText.subSequence(confirmStart, confirmEnd + 1).toString();
                // The comparison is exact and case-sensitive after trimming, so "abc " matches
                // "abc" but not "ABC". Two empty fields compare equal and go on to savePassword.
                if (!ChangePasswordActivity.this.newPassword.equals(ChangePasswordActivity.this.confirmPassword)) {
                    ChangePasswordActivity.this.showErrorDialog("Please make sure the new passwords match!");
                } else {
                    ChangePasswordActivity.this.savePassword();
                }
            }
        });
        // The toolbar is installed first so that getSupportActionBar returns it below. The null
        // check covers the case where no bar is present.
        setSupportActionBar((Toolbar) _$_findCachedViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // Enables the up arrow that onOptionsItemSelected turns into a back press.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("Change Password");
            // 15 is the length of "Change Password", so the bold span covers the whole title.
            // If the title text changes, this end index must
            // change with it, or setSpan fails once the index is past the text length.
            spannableStringBuilder.setSpan(getBoldTypeface(), 0, 15, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            supportActionBar.setTitle(spannableStringBuilder);
        }
        // The instructions, both fields and the Save button all get the regular face. Only the
        // title uses bold.
        TextView textView = (TextView) _$_findCachedViewById(R.id.lblInstructions);
        textView.setTypeface(getRegularTypeface());
        EditText newPasswordField = (EditText) _$_findCachedViewById(R.id.txtNewPassword);
        newPasswordField.setTypeface(getRegularTypeface());
        EditText confirmPasswordField = (EditText) _$_findCachedViewById(R.id.txtConfirmNewPassword);
        confirmPasswordField.setTypeface(getRegularTypeface());
        Button button = (Button) _$_findCachedViewById(R.id.btnSave);
        button.setTypeface(getRegularTypeface());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow arrives as android.R.id.home. Returning true marks it handled; any other
        // item goes to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
