/*
 * Abstract RecyclerView adapter base that carries a public, settable callback for loading more
 * items.
 */
package de.melnevia.syght;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public OnLoadMoreListener onLoadMoreListener;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
