/*
 * Provides shared setup and helpers for fragments. onAttach stores the context. onCreateView then,
 * in order, binds the AutoDisposable to the fragment lifecycle, loads the regular typeface, reads
 * the signed-in Parse user (sending the user to SignInActivity when there is none), makes a
 * company pointer from the stored company id, refreshes the online flag and inflates the layout
 * from getRootLayoutRes. Subclasses read this state through the getters, three of which throw
 * while their field is still null. The dialog helpers reuse one AlertDialog, and onDestroyView
 * dismisses any dialog still showing.
 */
package com.elvotia.nanoapp.ui.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.elvotia.nanoapp.extension.AutoDisposable;
import com.elvotia.nanoapp.ui.verifyuser.SignInActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.elvotia.nanoapp.utils.NetworkUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public abstract class BaseFragment extends Fragment {
   private ProgressDialog progressDialog;
   private AlertDialog alertDialog;
   private ParseUser currentUser;
   /**
    * Null until onCreateView finds a company id in AppPreferences, and it stays null when no id is
    * stored.
    */
   protected ParseObject currentCompany;
   protected Typeface regularTypeface;
   /**
    * Cached result of updateOnlineStatus; it is false until that method first runs.
    */
   private boolean isOnline;
   /**
    * Set in onAttach. Each reader of this field here throws while it is still null.
    */
   public Context mContext;
   private final AutoDisposable autoDisposable = new AutoDisposable();
   private int rootLayoutRes;
   protected View rootLayout;
   private HashMap findViewCache;

   protected final AutoDisposable getAutoDisposable() {
      return this.autoDisposable;
   }

   /**
    * Throws an uninitialized-property exception instead of returning null, so call it only after
    * onCreateView has found a stored company id.
    */
   protected final ParseObject getCurrentCompany() {
      ParseObject company = this.currentCompany;
      if (company != null) {
         return company;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("currentCompany");
         throw null;
      }
   }

   /**
    * May return null, because it holds whatever ParseUser.getCurrentUser returned in onCreateView,
    * and it is null before that runs.
    */
   protected final ParseUser getCurrentUser() {
      return this.currentUser;
   }

   public final Context getMContext() {
      Context context = this.mContext;
      if (context != null) {
         return context;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("mContext");
         throw null;
      }
   }

   public final boolean getOnlineStatus() {
      return this.isOnline;
   }

   protected final Typeface getRegularTypeface() {
      Typeface typeface = this.regularTypeface;
      if (typeface != null) {
         return typeface;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("regularTypeface");
         throw null;
      }
   }

   protected int getRootLayoutRes() {
      return this.rootLayoutRes;
   }

   /**
    * A connection type of "0" counts as offline and any other value as online. It needs onAttach
    * to have run, or it throws.
    */
   public final void updateOnlineStatus() {
      Context context = this.mContext;
      if (context != null) {
         this.isOnline = !NetworkUtils.getConnectionType(context).equals("0");
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("mContext");
         throw null;
      }
   }

   /**
    * NEW_TASK plus CLEAR_TASK drop the whole back stack, so Back cannot
    * return to signed-in screens after logout.
    */
   protected final void logOutToSignIn() {
      // Ends the Parse session before sign-in is launched, so the new screen starts with no
      // current user.
      ParseUser.logOut();
      Intent intent = new Intent(this.getActivity(), SignInActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      this.startActivity(intent);
   }

   // Uses the default message when bit 0 of the mask is set
   public static void showErrorDialog$default(BaseFragment fragment, String message, int mask, Object marker) {
      // A non-null marker always throws; only a null marker reaches the message logic.
      if (marker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showErrorDialog");
      } else {
         if ((mask & 1) != 0) {
            message = "An error has occurred. Please try again!";
         }

         fragment.showErrorDialog(message);
      }
   }

   public final void showErrorDialog(String message) {
      this.showDialog("Oops!", message);
   }

   /**
    * Builds the dialog once and reuses it. Later calls only swap the title and message, so a
    * second call while the dialog is showing rewrites it instead of stacking a new one. The OK
    * button has no listener, so tapping it only dismisses the dialog.
    */
   public final void showDialog(String title, String message) {
      if (this.alertDialog == null) {
         Context context = this.mContext;
         if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mContext");
            throw null;
         }

         MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
         builder.setTitle(title).setMessage(message).setPositiveButton("OK", null);
         this.alertDialog = builder.create();
      } else {
         AlertDialog dialog = this.alertDialog;
         dialog.setTitle(title);
         dialog.setMessage(message);
      }

      this.alertDialog.show();
   }

   /**
    * Uses the host activity, not mContext, as the toast's context.
    */
   public final void showToast(String message) {
      Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      this.mContext = context;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      Lifecycle lifecycle = this.getLifecycle();
      this.autoDisposable.bind(lifecycle);
      Context context = this.mContext;
      if (context == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mContext");
         throw null;
      } else {
         Typeface typeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Bold.ttf");
         context = this.mContext;
         if (context != null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Regular.ttf");
            this.regularTypeface = typeface;
            // A null user triggers logOutToSignIn, and execution then continues through the steps
            // below.
            if ((this.currentUser = ParseUser.getCurrentUser()) == null) {
               this.logOutToSignIn();
            }

            FragmentActivity activity = this.getActivity();
            if (activity == null) {
               // A detached fragment has no activity, and this branch throws NullPointerException.
               Intrinsics.throwNpe();
               throw null;
            } else {
               AppPreferences preferences = new AppPreferences(activity);
               String companyId = preferences.getCompanyId();
               if (companyId != null) {
                  // createWithoutData makes a pointer that holds only the object id, so its fields
                  // must be fetched before they are read.
                  ParseObject company = ParseObject.createWithoutData("Company", companyId);
                  this.currentCompany = company;
               }

               this.updateOnlineStatus();
               // attachToRoot is false because the fragment manager adds the returned view to the
               // container itself. The base getRootLayoutRes returns a private field that nothing
               // here assigns, so the id is 0 unless a subclass overrides it.
               View view = inflater.inflate(this.getRootLayoutRes(), container, false);
               this.rootLayout = view;
               return view;
            }
         } else {
            Intrinsics.throwUninitializedPropertyAccessException("mContext");
            throw null;
         }
      }
   }

   @Override
   public void onDestroyView() {
      // Dismissing before super.onDestroyView keeps these dialogs from staying on screen after
      // this fragment's view is gone.
      if (this.progressDialog != null) {
         ProgressDialog dialog = this.progressDialog;
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
      }

      if (this.alertDialog != null) {
         Dialog shownDialog = this.alertDialog;
         if (shownDialog.isShowing()) {
            shownDialog.dismiss();
         }
      }

      super.onDestroyView();
      this.clearCache();
   }

   /**
    * Empties the view cache if one exists; the map itself is kept for reuse.
    */
   public void clearCache() {
      HashMap cache = this.findViewCache;
      if (cache != null) {
         cache.clear();
      }

   }
}
