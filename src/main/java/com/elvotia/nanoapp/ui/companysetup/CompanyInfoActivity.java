/*
 * Edits the current company's name and archives the company, working on the Parse object that
 * getCompany returns. onCreate wires the save button, creates prefManager, styles the views and
 * toolbar, then calls loadCompanyName to fetch the company and fill the name field. Saving trims
 * the field, rejects an empty name, writes the name to Parse and, on success, mirrors it into
 * AppPreferences. Archiving goes through a menu item and a confirmation dialog; it sets status to
 * "archived", clears the preferences and restarts at GroupsActivity. The llProgressBar view is
 * shown while a load or name save runs and is hidden in its callback.
 */
package com.elvotia.nanoapp.ui.companysetup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.common.BaseActivity;
import com.elvotia.nanoapp.ui.verifyuser.GroupsActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

/**
 * Renames or archives the current company. Every change first needs isOnline to be true, and
 * onResume closes the screen when it is not.
 */
public final class CompanyInfoActivity extends BaseActivity {
   /**
    * Assigned in onCreate; getPrefManager throws while it is still null.
    */
   public AppPreferences prefManager;
   private HashMap findViewCache;

   /**
    * Each getCompany call is null-checked, and a null result throws NullPointerException. The
    * status is set on the local object first, then saved in the background.
    */
   private final void archiveCompany() {
      ParseObject company = this.getCompany();
      if (company != null) {
         company.put("status", "archived");
         company = this.getCompany();
         if (company != null) {
            company.saveInBackground(new SaveCallback() {
               @Override
               public final void done(ParseException exception) {
                  if (exception == null) {
                     // On success the stored preferences are cleared, and GroupsActivity starts
                     // with NEW_TASK plus CLEAR_TASK, which removes this screen and every earlier
                     // one from the back stack.
                     CompanyInfoActivity.this.clearPreferences();
                     Intent intent = new Intent(CompanyInfoActivity.this, GroupsActivity.class);
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                     CompanyInfoActivity.this.startActivity(intent);
                  } else {
                     // On failure the progress view is hidden, the error dialog is shown and the
                     // screen is finished.
                     View progressBar = CompanyInfoActivity.this.findCachedView(R.id.llProgressBar);
                     progressBar.setVisibility(View.GONE);
                     CompanyInfoActivity.this.showErrorDialog("There was an archiving this organization. Please try again!");
                     CompanyInfoActivity.this.finish();
                  }

               }
            });
         } else {
            Intrinsics.throwNpe();
            throw null;
         }
      } else {
         Intrinsics.throwNpe();
         throw null;
      }
   }

   /**
    * Shows the progress view, then fetches the company only if its data is not yet available
    * locally. The callback hides the progress view on both outcomes.
    */
   private final void loadCompanyName() {
      View progressBar = this.findCachedView(R.id.llProgressBar);
      progressBar.setVisibility(View.VISIBLE);
      ParseObject company = this.getCompany();
      if (company != null) {
         company.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public final void done(ParseObject result, ParseException exception) {
               View progressBar = CompanyInfoActivity.this.findCachedView(R.id.llProgressBar);
               progressBar.setVisibility(View.GONE);
               if (exception == null) {
                  EditText nameText = (EditText) CompanyInfoActivity.this.findCachedView(R.id.txtCompanyName);
                  ParseObject currentCompany = CompanyInfoActivity.this.getCompany();
                  if (currentCompany != null) {
                     // The name is read from getCompany() rather than from the callback's result.
                     nameText.setText(currentCompany.getString("name"));
                  } else {
                     Intrinsics.throwNpe();
                     throw null;
                  }
               } else {
                  // No argument: the default error message.
                  CompanyInfoActivity.this.showErrorDialog();
               }
            }
         });
      } else {
         Intrinsics.throwNpe();
         throw null;
      }
   }

   /**
    * The trimmed name is put on the company before the save starts, so the local object carries
    * the new name even if the save fails.
    */
   private final void saveCompanyName() {
      ParseObject company = this.getCompany();
      if (company != null) {
         EditText nameText = (EditText) this.findCachedView(R.id.txtCompanyName);
         CharSequence name = nameText.getText().toString();
         // For example, "  Acme \n" gives end 7. start stops at 'A' (index 2), and end steps back
         // over '\n' and ' ' to 'e' (index 5), so subSequence(2, 6) is "Acme". An all-blank "   "
         // finishes with start 3 and end 2, which gives "". An empty string skips the loop and
         // also gives "".
         int end = name.length() - 1;
         int start = 0;
         boolean startFound = false;
         // Trims characters up to and including the space from both ends
         while (start <= end) {
            boolean isBlank = name.charAt(startFound ? end : start) <= ' ';
            if (!startFound) {
               if (!isBlank) {
                  startFound = true;
               } else {
                  start++;
               }
            } else {
               if (!isBlank) {
                  break;
               }

               end--;
            }
         }

         company.put("name", name.subSequence(start, end + 1).toString());
         View progressBar = this.findCachedView(R.id.llProgressBar);
         progressBar.setVisibility(View.VISIBLE);
         company = this.getCompany();
         if (company != null) {
            company.saveInBackground(new SaveCallback() {
               @Override
               public final void done(ParseException exception) {
                  View savedProgressBar = CompanyInfoActivity.this.findCachedView(R.id.llProgressBar);
                  savedProgressBar.setVisibility(View.GONE);
                  if (exception == null) {
                     CompanyInfoActivity.this.showShortToast("Updated successfully!");
                     // The field is read and trimmed again at callback time, and that value is the
                     // one AppPreferences stores.
                     AppPreferences preferences = CompanyInfoActivity.this.getPrefManager();
                     EditText savedNameText = (EditText) CompanyInfoActivity.this.findCachedView(R.id.txtCompanyName);
                     CharSequence savedName = savedNameText.getText().toString();
                     int last = savedName.length() - 1;
                     int first = 0;
                     boolean firstFound = false;
                     while (first <= last) {
                        boolean isBlank = savedName.charAt(firstFound ? last : first) <= ' ';
                        if (!firstFound) {
                           if (!isBlank) {
                              firstFound = true;
                           } else {
                              first++;
                           }
                        } else {
                           if (!isBlank) {
                              break;
                           }

                           last--;
                        }
                     }

                     preferences.setCompanyName(savedName.subSequence(first, last + 1).toString());
                     // The keyboard is hidden only after a successful save.
                     CompanyInfoActivity.this.hideKeyboard();
                  } else {
                     // With no argument, the default error message is shown.
                     CompanyInfoActivity.this.showErrorDialog();
                  }

               }
            });
         } else {
            Intrinsics.throwNpe();
            throw null;
         }
      } else {
         Intrinsics.throwNpe();
         throw null;
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      // The exit animation is set after super.onBackPressed has started finishing, because
      // overridePendingTransition applies to the transition just requested.
      this.overridePendingTransition(com.elvotia.nanoapp.R.anim.no_animation, com.elvotia.nanoapp.R.anim.slide_out_down);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // One id serves both the click listener and the typeface call below.
      int saveButtonId = R.id.btnSave;
      ((Button) this.findCachedView(saveButtonId)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            // Re-checked on every tap. When isOnline is false, the offline dialog is shown
            // instead of saving.
            CompanyInfoActivity.this.updateOnlineStatus();
            if (CompanyInfoActivity.this.isOnline()) {
               EditText nameText = (EditText) CompanyInfoActivity.this.findCachedView(R.id.txtCompanyName);
               CharSequence name = nameText.getText().toString();
               // This is the same trim as in saveCompanyName. The check below rejects names that
               // trim to empty, such as "   ".
               int end = name.length() - 1;
               int start = 0;
               boolean startFound = false;
               while (start <= end) {
                  boolean isBlank = name.charAt(startFound ? end : start) <= ' ';
                  if (!startFound) {
                     if (!isBlank) {
                        startFound = true;
                     } else {
                        start++;
                     }
                  } else {
                     if (!isBlank) {
                        break;
                     }

                     end--;
                  }
               }

               if (name.subSequence(start, end + 1).toString().length() == 0) {
                  String message = "Please make sure you have provided a company name!";
                  CompanyInfoActivity.this.showErrorDialog(message);
                  return;
               }

               // saveCompanyName reads and trims the field again itself.
               CompanyInfoActivity.this.saveCompanyName();
               return;
            }

            // Reached only when isOnline is still false after the refresh.
            String title = "Offline mode";
            String message = "It looks like you lost your network connection. Before making changes to this app, please make sure you are online!";
            CompanyInfoActivity.this.showDialog(title, message);
         }
      });
      this.prefManager = new AppPreferences(this);
      EditText nameText = (EditText) this.findCachedView(R.id.txtCompanyName);
      nameText.setTypeface(this.getRegularTypeface());
      Button saveButton = (Button) this.findCachedView(saveButtonId);
      saveButton.setTypeface(this.getRegularTypeface());
      // Installs the toolbar as the action bar, so getSupportActionBar below returns it for the
      // title setup.
      this.setSupportActionBar((Toolbar) this.findCachedView(R.id.toolbar));
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         String title = "Group Setup";
         SpannableStringBuilder spannableString = new SpannableStringBuilder(title);
         // The span covers 0 to 11, the full length of "Group Setup".
         // Changing the title needs the end index changed too.
         spannableString.setSpan(this.getBoldTypeface(), 0, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
         actionBar.setTitle(spannableString);
      }

      // Runs last, after the views it updates have been styled.
      this.loadCompanyName();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Returning true makes the inflated menu visible.
      this.getMenuInflater().inflate(com.elvotia.nanoapp.R.menu.company_admin, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled;
      if (itemId == android.R.id.home) {
         // The up arrow goes through onBackPressed, so it gets the same exit animation.
         this.onBackPressed();
         handled = true;
      } else if (itemId == com.elvotia.nanoapp.R.id.action_archive) {
         // This is the same online check as the save button's. When offline, the dialog is shown
         // and nothing is archived.
         this.updateOnlineStatus();
         if (this.isOnline()) {
            MaterialAlertDialogBuilder builder;
            // On API 21 and above the dialog uses the platform light Material dialog theme; older
            // versions use the builder's default theme.
            if (Build.VERSION.SDK_INT >= 21) {
               builder = new MaterialAlertDialogBuilder(this, android.R.style.Theme_Material_Light_Dialog);
            } else {
               builder = new MaterialAlertDialogBuilder(this);
            }

            // Archiving runs only from the Yes button; the No button dismisses through the shared
            // DismissListener.
            builder.setTitle("Danger zone!").setMessage("Are you sure you want to archive this company? You cannot undo this!").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  CompanyInfoActivity.this.archiveCompany();
               }
            }).setNegativeButton(android.R.string.no, DismissListener.instance).show();
         } else {
            String title = "Offline mode";
            String message = "It looks like you lost your network connection. Before making changes to this app, please make sure you are online!";
            this.showDialog(title, message);
         }

         // The archive item counts as handled whether or not the device was online.
         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Runs on first display and again on every return to the foreground.
      this.updateOnlineStatus();
      if (!this.isOnline()) {
         this.finish();
      }
   }

   /**
    * Throws an uninitialized-property exception if called before onCreate assigns prefManager.
    */
   public final AppPreferences getPrefManager() {
      AppPreferences preferences = this.prefManager;
      if (preferences == null) {
         Intrinsics.throwUninitializedPropertyAccessException("prefManager");
         throw null;
      }

      return preferences;
   }

   @Override
   protected int getLayoutId() {
      return com.elvotia.nanoapp.R.layout.activity_company_info;
   }

   /**
    * Found views are memoized by id. A missing view is looked up again on each call, because the
    * stored null reads back as a miss.
    */
   public View findCachedView(int viewId) {
      if (this.findViewCache == null) {
         this.findViewCache = new HashMap();
      }

      View view;
      if ((view = (View) this.findViewCache.get(viewId)) == null) {
         view = this.findViewById(viewId);
         this.findViewCache.put(viewId, view);
      }

      return view;
   }
}
