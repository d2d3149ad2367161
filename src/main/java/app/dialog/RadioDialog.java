/*
 * Shows a single-choice list of items in a RecyclerView and reports the chosen position, or null
 * on Cancel, to a listener. The dialog holds the items and the selected index; the adapter reads
 * both when binding rows, and tapping a row writes the index back and rebinds every row so only
 * that one shows as selected. Callers go through Companion.show, or through showTitles, which
 * turns plain strings into items with empty content so their detail line is hidden.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.widget.ItemSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.cytevel.autotransfer.lite.R;

public final class RadioDialog extends Dialog {
    public static final Companion Companion = new Companion(null);

    /** Static forwarder to the Companion, for Kotlin callers. */
    public static void showTitles(Context context, List<String> titles, int selected, Function1<? super Integer, Unit> listener) {
        Companion.showTitles(context, titles, selected, listener);
    }
    /**
     * Shared by the dialog and its adapter; positions in this list are the indices the listener
     * receives.
     */
    private final List<Item> items;
    private final ItemAdapter adapter;
    /**
     * Read by onBindViewHolder and by OK; it starts at the caller's index and is reset to 0 when
     * that index is out of range.
     */
    private int selectedIndex;

    private RadioDialog(Context context, List<Item> items, int currentIndex, final Function1<? super Integer, Unit> listener) {
        super(context, R.style.NoBackgroundDialog);
        this.items = items;
        this.selectedIndex = currentIndex;
        this.adapter = new ItemAdapter();
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.radio_dialog);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        RecyclerView rv_item = findViewById(R.id.rv_item);
        Intrinsics.checkExpressionValueIsNotNull(rv_item, "rv_item");
        rv_item.setAdapter(adapter);
        ((RecyclerView) findViewById(R.id.rv_item)).addItemDecoration(new ItemSpacingDecoration(context, RecyclerView.VERTICAL, 10.0f));
        int size = items.size();
        int index = getSelectedIndex();
        // With 3 items, a currentIndex of -1 or 3 becomes 0, while 0 to 2 are kept. An empty list
        // also ends up at 0.
        if (index < 0 || size <= index) {
            setSelectedIndex(0);
        }
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Reports the index as a boxed Integer: the last tapped row, or the start index
                // after clamping.
                listener.invoke(Integer.valueOf(RadioDialog.this.getSelectedIndex()));
                RadioDialog.this.dismiss();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Cancel passes null instead of an index, so listeners must handle a null Integer;
                // a back press closes the dialog without calling the listener at all.
                listener.invoke(null);
                RadioDialog.this.dismiss();
            }
        });
    }

    /**
     * Public entry used by Companion.show; the marker argument only tells it apart from the
     * private constructor.
     */
    public RadioDialog(Context context, List items, int currentIndex, Function1 listener, DefaultConstructorMarker marker) {
        this(context, items, currentIndex, listener);
    }

    public final List<Item> getItems() {
        return this.items;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Reads items and selectedIndex straight from the enclosing dialog instead of keeping copies,
     * so a change to either shows after the next rebind.
     */
    public final class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.RadioItemViewHolder> {
        @Override
        public int getItemCount() {
            return RadioDialog.this.getItems().size();
        }

        @Override
        public RadioItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            // Inflated with attachToRoot false, because RecyclerView attaches each row itself.
            View it = LayoutInflater.from(parent.getContext()).inflate(R.layout.radio_dialog_item, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(it, "it");
            // Row layout params are replaced so each row spans the list's width and wraps its
            // height.
            it.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RadioItemViewHolder(it);
        }

        @Override
        public void onBindViewHolder(RadioItemViewHolder viewHolder, int position) {
            Intrinsics.checkParameterIsNotNull(viewHolder, "holder");
            final Item item = RadioDialog.this.getItems().get(position);
            // Holders are recycled, so the selected flag is set both ways on every bind; only the
            // row at selectedIndex ends up selected.
            viewHolder.getItemView().setSelected(position == RadioDialog.this.getSelectedIndex());
            TextView tv_title = viewHolder.getTitleView();
            Intrinsics.checkExpressionValueIsNotNull(tv_title, "tv_title");
            tv_title.setText(item.getTitle());
            CharSequence content = item.getContent();
            // Empty content hides the detail line. Rows from showTitles always take this branch,
            // because their content is the empty string.
            if (content.length() == 0) {
                TextView tv_content = viewHolder.getContentView();
                Intrinsics.checkExpressionValueIsNotNull(tv_content, "tv_content");
                tv_content.setVisibility(View.GONE);
                return;
            }
            TextView tv_content2 = viewHolder.getContentView();
            Intrinsics.checkExpressionValueIsNotNull(tv_content2, "tv_content");
            // Visibility is restored explicitly, because a recycled holder may have been hidden
            // while bound to an empty-content row.
            tv_content2.setVisibility(View.VISIBLE);
            TextView tv_content3 = viewHolder.getContentView();
            Intrinsics.checkExpressionValueIsNotNull(tv_content3, "tv_content");
            tv_content3.setText(content);
        }

        public final class RadioItemViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView contentView;
            private final View itemView;

            public RadioItemViewHolder(View view) {
                super(view);
                Intrinsics.checkParameterIsNotNull(view, "view");
                this.itemView = view;
                this.titleView = view.findViewById(R.id.tv_title);
                this.contentView = view.findViewById(R.id.tv_content);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // The position is read at tap time, because holders are reused for
                        // different rows.
                        int index = RadioItemViewHolder.this.getAdapterPosition();
                        if (RadioDialog.this.getSelectedIndex() == index) {
                            // Tapping the row that is already selected does nothing, which avoids
                            // a needless rebind.
                            return;
                        }
                        RadioDialog.this.setSelectedIndex(index);
                        // A full rebind is needed because both the old row and the new row change
                        // their selected state.
                        RadioDialog.ItemAdapter.this.notifyDataSetChanged();
                    }
                });
            }

            public final View getItemView() {
                return this.itemView;
            }

            public final TextView getTitleView() {
                return this.titleView;
            }

            public final TextView getContentView() {
                return this.contentView;
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void show(Context context, List<Item> list, int currentIndex, Function1<? super Integer, Unit> listener) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(list, "list");
            Intrinsics.checkParameterIsNotNull(listener, "listener");
            new RadioDialog(context, list, currentIndex, listener, null).show();
        }

        public final void showTitles(Context context, List<String> titles, int selected, Function1<? super Integer, Unit> listener) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(titles, "list");
            Intrinsics.checkParameterIsNotNull(listener, "listener");
            // Presized to the number of titles; each title becomes an item with empty content.
            ArrayList<Item> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(titles, 10));
            for (String it : titles) {
                list.add(new Item(it, ""));
            }
            show(context, list, selected, listener);
        }
    }

    /**
     * Value type pairing a row title with detail text; both must be non-null, and empty content
     * hides the detail line.
     */
    public static final class Item {
        private final String title;
        private final String content;

        public Item(String title, String content) {
            Intrinsics.checkParameterIsNotNull(title, "title");
            Intrinsics.checkParameterIsNotNull(content, "content");
            this.title = title;
            this.content = content;
        }

        public final String getContent() {
            return this.content;
        }

        public final String getTitle() {
            return this.title;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Item) {
                    Item item = (Item) other;
                    // Equal when both title and content match; an identical reference returns true
                    // earlier.
                    if (Intrinsics.areEqual(this.title, item.title) && Intrinsics.areEqual(this.content, item.content)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            String str = this.title;
            // Combines the two string hashes as title*31 + content, which agrees with equals; for
            // example, hashes 2 and 5 give 67.
            int hashCode = (str != null ? str.hashCode() : 0) * 31;
            String str2 = this.content;
            return hashCode + (str2 != null ? str2.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Item(title=" + this.title + ", content=" + this.content + ")";
        }
    }
}
