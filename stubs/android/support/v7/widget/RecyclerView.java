// Stand-in for the support library's android.support.v7.widget.RecyclerView (not served on Maven
// Central): a LinearLayout that, whenever its adapter is set or changes, creates and binds one holder
// per item and shows its itemView. Nothing is recycled; item decorations draw over the children. Like
// the real one, it keeps no saved state of its children.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

    private Adapter adapter;
    private final List<ItemDecoration> itemDecorations = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        setOrientation(layoutManager.orientation);
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        bindAll();
    }

    public void addItemDecoration(ItemDecoration itemDecoration) {
        itemDecorations.add(itemDecoration);
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration itemDecoration) {
        itemDecorations.remove(itemDecoration);
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private void bindAll() {
        removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (ItemDecoration itemDecoration : itemDecorations) {
            itemDecoration.onDraw(canvas, this);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null && recyclerView.adapter == this) {
                recyclerView.bindAll();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class ItemDecoration {

        public void onDraw(Canvas canvas, RecyclerView parent) {
        }
    }

    public abstract static class LayoutManager {

        int orientation = VERTICAL;
    }
}
