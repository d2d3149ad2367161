/*
 * A LinearLayout that works as a single-choice group. Each child is an option; clicking one stores
 * that child's index, marks only that child selected and passes the child's view id to the
 * listener. The selection lives in a SaveState object reached through a delegate built by
 * PropertyDelegates with a SaveStateInitializer. onSaveInstanceState returns that same object with
 * the parent's state attached, and onRestoreInstanceState adopts it back. onLayout rewires click
 * listeners and reapplies the selection on every layout pass.
 */
package net.cytevel.mylibrary.common.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import delegates.PropertyDelegates;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resources.ViewIds;

public final class ViewSelectionRadioGroup extends LinearLayout {

    /**
     * Parcelable holder for the nullable selected index plus the parent view's own saved state.
     */
    public static final class SaveState implements Parcelable {

        @NotNull
        public static final Parcelable.Creator<SaveState> CREATOR = new SaveStateCreator();

        @Nullable
        private Integer selectedIndex;

        @Nullable
        private Parcelable superState;

        public static final class SaveStateCreator implements Parcelable.Creator<SaveState> {
            @Override
            public final SaveState createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                // Java evaluates arguments left to right, so the presence flag is read first, then
                // the index only if the flag is non-zero, then superState, matching the write
                // order. Example: the ints 1, 2 give index 2, and a single 0 gives a null index.
                return new SaveState(parcel.readInt() == 0 ? null : Integer.valueOf(parcel.readInt()), parcel.readParcelable(SaveState.class.getClassLoader()));
            }

            @Override
            public final SaveState[] newArray(int i) {
                return new SaveState[i];
            }
        }

        public SaveState(@Nullable Integer num, @Nullable Parcelable parcelable) {
            this.selectedIndex = num;
            this.superState = parcelable;
        }

        // Default-argument constructor: bit 2 of the mask leaves superState unset
        public SaveState(Integer num, Parcelable parcelable, int mask, DefaultConstructorMarker marker) {
            // Only bit 2 is checked; num is always passed through as given.
            this(num, (mask & 2) != 0 ? null : parcelable);
        }

        public int describeContents() {
            return 0;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SaveState)) {
                return false;
            }
            SaveState saveState = (SaveState) obj;
            // Both fields must match; areEqual treats two nulls as equal.
            if (!Intrinsics.areEqual(this.selectedIndex, saveState.selectedIndex) || !Intrinsics.areEqual(this.superState, saveState.superState)) {
                return false;
            }
            return true;
        }

        @Nullable
        public final Integer getSelectedIndex() {
            return this.selectedIndex;
        }

        @Nullable
        public final Parcelable getSuperState() {
            return this.superState;
        }

        public int hashCode() {
            Integer num = this.selectedIndex;
            int i = 0;
            // Example: index 3 with a null superState hashes to 3*31 + 0 = 93.
            int hashCode = (num == null ? 0 : num.hashCode()) * 31;
            Parcelable parcelable = this.superState;
            if (parcelable != null) {
                i = parcelable.hashCode();
            }
            return hashCode + i;
        }

        public final void setSelectedIndex(@Nullable Integer num) {
            this.selectedIndex = num;
        }

        public final void setSuperState(@Nullable Parcelable parcelable) {
            this.superState = parcelable;
        }

        public String toString() {
            return "SaveState(selectedIndex=" + this.selectedIndex + ", superState=" + this.superState + ")";
        }

        public void writeToParcel(Parcel parcel, int i) {
            Intrinsics.checkNotNullParameter(parcel, "out");
            Integer num = this.selectedIndex;
            // A presence flag comes before the value so a null index survives the parcel: null
            // writes 0, and 4 writes 1 then 4.
            if (num == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                parcel.writeInt(num.intValue());
            }
            // Written last because createFromParcel reads superState last.
            parcel.writeParcelable(this.superState, i);
        }
    }

    /**
     * Property metadata handed to the delegate's getValue and setValue; entry 0 is the saveState
     * property.
     */
    static final KProperty[] delegatedProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(ViewSelectionRadioGroup.class, "saveState", "getSaveState()Lnet/cytevel/mylibrary/common/view/ViewSelectionRadioGroup$SaveState;", 0))};

    @Nullable
    private Integer defaultIndex = 0;

    @Nullable
    private Function1 onSelectChangedListener;

    @NotNull
    private final ReadWriteProperty saveStateDelegate;

    public ViewSelectionRadioGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Each view gets its own delegate, tied to this instance through SaveStateInitializer.
        this.saveStateDelegate = PropertyDelegates.create(new SaveStateInitializer(this));
        // -1 is View.NO_ID. Android only saves and restores state for views that have an id, so a
        // view without one gets ViewIds.defaultId.
        if (getId() == -1) {
            setId(ViewIds.defaultId);
        }
    }

    private static final void onLayout$lambda$1$lambda$0(ViewSelectionRadioGroup viewSelectionRadioGroup, int i, View view, View clickedView) {
        Intrinsics.checkNotNullParameter(viewSelectionRadioGroup, "this$0");
        // The stored index is updated before the selection is redrawn and before the listener
        // runs, so the listener sees the new state.
        viewSelectionRadioGroup.getSaveState().setSelectedIndex(Integer.valueOf(i));
        viewSelectionRadioGroup.updateSelection();
        Function1 listener = viewSelectionRadioGroup.onSelectChangedListener;
        if (listener != null) {
            listener.invoke(view.getId());
        }
    }

    public final SaveState getSaveState() {
        return (SaveState) this.saveStateDelegate.getValue(this, delegatedProperties[0]);
    }

    public final void setSaveState(SaveState saveState) {
        Intrinsics.checkNotNullParameter(saveState, "<set-?>");
        this.saveStateDelegate.setValue(this, delegatedProperties[0], saveState);
    }

    private final void updateSelection() {
        int childCount = getChildCount();
        int i = 0;
        // Marks only the child whose position equals the stored index. Example: with three
        // children and index 1, only the middle child is selected. A null index, or one outside
        // the child range, leaves every child unselected.
        while (i < childCount) {
            View childAt = getChildAt(i);
            Integer selectedIndex = getSaveState().getSelectedIndex();
            childAt.setSelected(selectedIndex != null && selectedIndex.intValue() == i);
            i++;
        }
    }

    public final Integer getDefaultIndex() {
        return this.defaultIndex;
    }

    public final Function1 getOnSelectChangedListener() {
        return this.onSelectChangedListener;
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        // The parent lays out the children first; the click wiring below does not depend on their
        // positions.
        super.onLayout(z, i, i2, i3, i4);
        int childCount = getChildCount();
        for (int i5 = 0; i5 < childCount; i5++) {
            View childAt = getChildAt(i5);
            int index = i5;
            // The index is copied into an effectively final local so each lambda captures its own
            // position. Each pass replaces any earlier click listener on the child, so children
            // added later also get wired.
            childAt.setOnClickListener(clickedView -> onLayout$lambda$1$lambda$0(this, index, childAt, clickedView));
        }
        // Reapplied after every layout so children added since the last pass reflect the stored
        // index.
        updateSelection();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        Object result;
        // Any parcel that is not a SaveState goes to the parent unchanged, and the selection is
        // left as it is.
        SaveState saveState = parcelable instanceof SaveState ? (SaveState) parcelable : null;
        if (saveState == null) {
            // Any throwable from the parent restore is caught here, so restoring a foreign state
            // cannot throw out of this method.
            try {
                Result.Companion companion = Result.Companion;
                super.onRestoreInstanceState(parcelable);
                result = Result.b(Unit.INSTANCE);
            } catch (Throwable throwable) {
                Result.Companion failureCompanion = Result.Companion;
                result = Result.b(ResultKt.createFailure(throwable));
            }
            Result.a(result);
            return;
        }
        // The parent receives only its own nested state, then the whole SaveState object becomes
        // this view's current state.
        super.onRestoreInstanceState(saveState.getSuperState());
        setSaveState(saveState);
        updateSelection();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SaveState saveState = getSaveState();
        // Fills superState on the live state object at every save and returns that same object.
        saveState.setSuperState(super.onSaveInstanceState());
        return saveState;
    }

    public final void setDefaultIndex(Integer num) {
        this.defaultIndex = num;
    }

    /**
     * Replaces any earlier listener; passing null stops click notifications.
     */
    public final void setOnSelectChangedListener(Function1 listener) {
        this.onSelectChangedListener = listener;
    }
}
