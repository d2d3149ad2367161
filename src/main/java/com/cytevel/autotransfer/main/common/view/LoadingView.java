/*
 * A spinner overlay driven by a counter of pending show calls instead of a boolean, so overlapping
 * tasks keep it up until the last one calls hide. Every change goes through setCount, which posts
 * count > 0 to a LiveData; the activity observes that LiveData and sets the view's visibility. The
 * rotation starts and stops in onVisibilityChanged. The counter is saved in the instance state
 * bundle so it survives a restore.
 */
package com.cytevel.autotransfer.main.common.view;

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

import kotlin.jvm.internal.DefaultConstructorMarker;

import net.cytevel.autotransfer.lite.R;

public final class LoadingView extends LinearLayout {
    private final String countKey = "KEY_COUNT";
    private final String superKey = "KEY_SUPER";
    private final MutableLiveData<Boolean> loadingState;
    /**
     * Read-only view of loadingState handed to observers, so only this class can post values.
     */
    private final LiveData<Boolean> loading;
    /**
     * Guards count; show and hide lock it and setCount locks it again, which is allowed because
     * Java monitors are reentrant.
     */
    private final Object lock;
    private int count;
    private HashMap viewCache;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.loadingState = new MutableLiveData<>();
        this.loading = this.loadingState;
        this.lock = new Object();
        LayoutInflater.from(context).inflate(R.layout.loading_view, this, true);
        // Starts hidden until an observer reacts to a count above zero.
        this.setVisibility(View.INVISIBLE);
    }

    private final void setCount(final int count) {
        synchronized (this.lock) {
            this.count = count;
            // postValue is safe from any thread and delivers later on the main thread; if several
            // posts arrive before delivery, only the last value is seen.
            this.loadingState.postValue(count > 0);
        }
    }

    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public final void hide() {
        synchronized (this.lock) {
            // Not clamped: hide at count 0 gives -1, which posts false, and a following show
            // brings it only back to 0, still false.
            this.setCount(this.count - 1);
        }
    }

    public final LiveData<Boolean> getLoadingState() {
        return this.loading;
    }

    public final void show() {
        synchronized (this.lock) {
            // The read and increment happen under one lock, so concurrent show and hide calls from
            // different threads do not lose updates.
            this.setCount(this.count + 1);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle written by onSaveInstanceState is unpacked; any other state goes straight
        // to the superclass.
        Bundle bundle = (Bundle) (state instanceof Bundle ? state : null);
        if (bundle != null) {
            // Restoring through setCount also reposts the loading state, so the spinner reappears
            // if work was pending.
            this.setCount(bundle.getInt(this.countKey));
            super.onRestoreInstanceState(bundle.getParcelable(this.superKey));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        // The superclass may have no state to save, so the key is written only when there is one.
        if (superState != null) {
            bundle.putParcelable(this.superKey, superState);
        }

        bundle.putInt(this.countKey, this.count);
        return bundle;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == View.VISIBLE) {
            // Turning from 360 to 0 degrees spins it counter-clockwise about its own center,
            // taking one second per turn and repeating until cleared.
            RotateAnimation animation = new RotateAnimation(360.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            animation.setDuration(1000L);
            animation.setRepeatCount(Animation.INFINITE);
            ((ImageView) this.findViewCached(R.id.iv_loading)).startAnimation(animation);
        } else {
            ((ImageView) this.findViewCached(R.id.iv_loading)).clearAnimation();
        }
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of the mask drops attrs to null and bit 4 sets defStyleAttr to 0.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
