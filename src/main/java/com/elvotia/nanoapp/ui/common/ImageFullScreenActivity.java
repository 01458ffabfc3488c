/*
 * Shows one remote image full screen in a zoomable PhotoView. The caller passes a thumbnail URL
 * and an optional full-size URL as intent extras, under the keys that extraKeys exposes. onCreate
 * picks the full-size URL when it is present and loads it with Glide, and the request listener
 * hides the loading UI once the load succeeds or fails. Views are looked up through
 * findCachedView, which memoizes the results of findViewById.
 */
package com.elvotia.nanoapp.ui.common;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.elvotia.nanoapp.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;

public final class ImageFullScreenActivity extends BaseActivity {
   private String thumbnailUrl;
   private String imageUrl;
   private HashMap findViewCache;
   private static final String thumbnailUrlKey;
   private static final String imageUrlKey;
   /**
    * Static holder through which other classes read the extra key strings, so senders and this
    * screen use the same keys.
    */
   public static final ImageFullScreenActivity.ExtraKeys extraKeys;

   static {
      thumbnailUrlKey = "thumbnailUrl";
      imageUrlKey = "imageUrl";
      extraKeys = new ImageFullScreenActivity.ExtraKeys(null);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Window window = this.getWindow();
      View decorView = window.getDecorView();
      // The content is laid out behind the status bar.
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.hide();
      }

      this.thumbnailUrl = this.getIntent().getStringExtra(thumbnailUrlKey);
      String imageUrlExtra = this.getIntent().getStringExtra(imageUrlKey);
      this.imageUrl = imageUrlExtra;
      // Falls back to the thumbnail when no full-size image URL was passed
      String url = imageUrlExtra == null || imageUrlExtra.length() == 0 ? this.thumbnailUrl : imageUrlExtra;

      RequestBuilder<Drawable> request = Glide.with(this).load(url);
      // Both callbacks return false, so Glide still does its normal work: on success it sets the
      // drawable on the PhotoView, and on failure it applies its own error handling.
      request.listener(new RequestListener<Drawable>() {
         @Override
         public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // On failure the user gets a toast, and only the loadingAnimation view is hidden.
            ImageFullScreenActivity.this.showShortToast("Could not load image. Please try again!");
            ImageView loadingAnimation = (LottieAnimationView) ImageFullScreenActivity.this.findCachedView(R.id.loadingAnimation);
            loadingAnimation.setVisibility(View.GONE);
            return false;
         }

         @Override
         public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // On success the whole loadingHolder is hidden.
            RelativeLayout loadingHolder = (RelativeLayout) ImageFullScreenActivity.this.findCachedView(R.id.loadingHolder);
            loadingHolder.setVisibility(View.GONE);
            return false;
         }
      });
      // into() starts the request, so the listener has to be attached before this call in order to
      // see the result.
      request.into((PhotoView) this.findCachedView(R.id.imageView));
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Saves both URLs under the same keys that are used for the intent extras.
      outState.putString(thumbnailUrlKey, this.thumbnailUrl);
      outState.putString(imageUrlKey, this.imageUrl);
      super.onSaveInstanceState(outState);
   }

   @Override
   protected int getLayoutId() {
      return com.elvotia.nanoapp.R.layout.activity_image_full_screen;
   }

   /**
    * Caches each lookup by id in a map created on first use. A null result is stored too, but
    * because get then returns null again, a missing view is looked up afresh on the next call
    * instead of being cached as absent.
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

   public static final class ExtraKeys {
      private ExtraKeys() {
      }

      public final String getImageUrlKey() {
         return ImageFullScreenActivity.imageUrlKey;
      }

      public final String getThumbnailUrlKey() {
         return ImageFullScreenActivity.thumbnailUrlKey;
      }

      /**
       * Ignores its marker argument and delegates to the private constructor; the static block
       * uses it to build extraKeys.
       */
      public ExtraKeys(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
