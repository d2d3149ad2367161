/*
 * Tracks how many operations are in progress, publishes whether any are, and spins an icon
 * whenever the view is visible. Callers pair incrementLoading and decrementLoading. Both go
 * through setLoadingCount under one lock, which posts true for a positive count and false
 * otherwise to the LiveData returned by getLoadingState. The count is saved into a Bundle next to
 * the parent's state, so it is restored along with the view.
 */
package com.cytevel.autotransfer.common.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;

import net.cytevel.autotransfer.lite.R;

public final class LoadingView extends LinearLayout {
  /**
   * Number of pending operations. It is not clamped, so an extra decrement from 0 leaves -1, and
   * the next increment brings it back only to 0, which still reports false.
   */
  private int loadingCount;
  private final Object lock;
  private final MutableLiveData<Boolean> loadingState;
  /**
   * Read-only alias of loadingState handed to observers, so only this class can post values.
   */
  private final LiveData<Boolean> loadingLiveData;
  private final String countKey;
  private final String superStateKey;
  private HashMap _$_findViewCache;

  public LiveData<Boolean> getLoadingState() {
    return this.loadingLiveData;
  }

  public LoadingView(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public LoadingView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    this.countKey = "KEY_COUNT";
    this.superStateKey = "KEY_SUPER";
    this.loadingState = new MutableLiveData<>();
    this.loadingLiveData = this.loadingState;
    this.lock = new Object();
    LayoutInflater.from(context).inflate(R.layout.loading_view, this, true);
    // Within this class, only this line sets the visibility; onVisibilityChanged reacts to changes
    // made from outside.
    this.setVisibility(View.INVISIBLE);
  }

  public final void decrementLoading() {
    synchronized (this.lock) {
      this.setLoadingCount(this.loadingCount - 1);
    }
  }

  public final void incrementLoading() {
    synchronized (this.lock) {
      this.setLoadingCount(this.loadingCount + 1);
    }
  }

  // Loading is reported while at least one operation is pending.
  private final void setLoadingCount(int count) {

    synchronized (this.lock) {
      this.loadingCount = count;
      MutableLiveData<Boolean> state = this.loadingState;
      boolean isLoading;
      if (count > 0) {
        isLoading = true;
      } else {
        isLoading = false;
      }

      // postValue instead of setValue lets this run off the main thread. Observers receive the
      // value later on the main thread, and if several posts land before dispatch, only the last
      // is delivered.
      state.postValue(isLoading);
    }
  }

  /**
   * Packs the parent's state and the count into one Bundle under the two keys that
   * onRestoreInstanceState reads back.
   */
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    Parcelable superState = super.onSaveInstanceState();
    if (superState != null) {
      bundle.putParcelable(this.superStateKey, superState);
    }
    bundle.putInt(this.countKey, this.loadingCount);
    return bundle;
  }

  protected void onRestoreInstanceState(Parcelable state) {
    Bundle bundle = state instanceof Bundle ? (Bundle) state : null;
    if (bundle != null) {
      // Restoring goes through setLoadingCount, so observers get the flag posted again; for
      // example, a saved count of 2 posts true.
      this.setLoadingCount(bundle.getInt(this.countKey));
      super.onRestoreInstanceState(bundle.getParcelable(this.superStateKey));
    } else {
      // A state that is not a Bundle was not produced by onSaveInstanceState here, so it is passed
      // to the parent unchanged.
      super.onRestoreInstanceState(state);
    }

  }

  protected void onVisibilityChanged(View changedView, int visibility) {
    if (visibility == View.VISIBLE) {
      // Rotates from 360 to 0 degrees about the icon's centre, which is counter-clockwise. It
      // makes one turn per 1000 ms and repeats until the view stops being visible and the
      // animation is cleared.
      RotateAnimation animation = new RotateAnimation(360.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      animation.setDuration(1000L);
      animation.setRepeatCount(Animation.INFINITE);
      ((ImageView) this.findCachedViewById(R.id.loading_icon)).startAnimation(animation);
    } else {
      ((ImageView) this.findCachedViewById(R.id.loading_icon)).clearAnimation();
    }

  }

  /**
   * Finds each child once and memoises it in a lazily created map keyed by the boxed id. A null
   * result is stored too, but get returns null for it, so that id is looked up again on every
   * call.
   */
  public View findCachedViewById(int id) {
    if (this._$_findViewCache == null) {
      this._$_findViewCache = new HashMap();
    }

    HashMap cache = this._$_findViewCache;
    View view = (View) cache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      cache.put(id, view);
    }

    return view;
  }
}
