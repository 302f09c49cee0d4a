/*
 * Shows a feed of image items from a HistoryLoadImages source in a RecyclerView and asks for more
 * items as the user nears the end. The constructor hooks a scroll listener onto the given recycler
 * that calls the inherited onLoadMoreListener; onBindViewHolder fills each ViewHolderImageItem
 * from images.get(position), and getItemCount reads the same source. setImages replaces that
 * source, and every bind after it reads the new one.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import android.icu.text.DateFormat;
import java.util.Date;
import java.util.Objects;

public class ViewAdapterFeed extends ViewAdapter {
    /**
     * The only row type; getItemViewType always returns it, so onCreateViewHolder's exception
     * branch is reached only if some other type is passed in.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final Activity mactivity;
    private final Context mcontext;
    private HistoryLoadImages images;
    /**
     * Number of items from the end at which more items are requested.
     */
    private final int visibleThreshold = 5;

    final SectionsPagerAdapter sectionsPagerAdapter_;
    private int lastVisibleItem, totalItemCount;

    /**
     * The context is cast to Activity and the recycler's layout manager to LinearLayoutManager, so
     * both must be those types; a missing layout manager fails at the first scroll through
     * requireNonNull.
     */
    public ViewAdapterFeed(Context context, HistoryLoadImages images, RecyclerView recycler, SectionsPagerAdapter sectionsPagerAdapter) {
        mcontext = context;
        mactivity = (Activity) context;
        this.images = images;
        sectionsPagerAdapter_ = sectionsPagerAdapter;

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recycler.getLayoutManager();

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = Objects.requireNonNull(linearLayoutManager).getItemCount();
                if (totalItemCount > 0) {
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    Log.i("lastItem", lastVisibleItem +"/"+totalItemCount);
                    // With 30 items and item 25 as the last one visible, 30 <= 25 + 5 holds and a
                    // load is requested; the check runs on every scroll event, so the listener can
                    // be called many times while the list stays in that range.
                    if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // No listener set means scrolling to the end loads nothing.
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    }
                }
            }
        });
    }
    public void setImages(HistoryLoadImages images) { this.images = images;}
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                final View viewItem = LayoutInflater.from(mactivity).inflate(R.layout.view_item_in_history,
                        parent, false);
                return new ViewHolderImageItem(mcontext, mactivity, sectionsPagerAdapter_, viewItem);
            default:
                throw new IllegalArgumentException("unexpected viewType: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolderImageItem viewHolderImageItem = (ViewHolderImageItem) holder;

        ImageItem imageItem = images.get(position);
        viewHolderImageItem.bind(imageItem);

        // getTime is in seconds; multiplying by the long 1000L gives the milliseconds Date expects
        // and keeps the product in long arithmetic.
        Date date = new Date(imageItem.getTime() * 1000L);
        DateFormat sdf = _DateTime.getDateFormatDisplay();

        viewHolderImageItem.txtTime.setText(sdf.format(date));
        viewHolderImageItem.txtName.setText(imageItem.getUserName());
        viewHolderImageItem.txtDescription.setText(imageItem.getDescription());
        // An empty description removes the text view from the layout instead of leaving a blank
        // line; getDescription must not return null here.
        if (imageItem.getDescription().isEmpty()) {
            viewHolderImageItem.txtDescription.setVisibility(View.GONE);
        } else {
            viewHolderImageItem.txtDescription.setVisibility(View.VISIBLE);
        }
        // Share and delete controls are hidden on every feed row.
        viewHolderImageItem.shareIcon.setVisibility(View.GONE);
        viewHolderImageItem.shareLink.setVisibility(View.GONE);
        viewHolderImageItem.deleteIcon.setVisibility(View.GONE);
        viewHolderImageItem.deleteLink.setVisibility(View.GONE);

        // Liked items use INVISIBLE rather than GONE, so the like controls keep their space and
        // the row layout does not shift, and the icon switches to the filled variant.
        if (imageItem.isLiked()) {
            viewHolderImageItem.likeIcon.setVisibility(View.INVISIBLE);
            viewHolderImageItem.likeLink.setVisibility(View.INVISIBLE);
            viewHolderImageItem.imageLike.setImageResource(R.drawable.like2);
        } else {
            viewHolderImageItem.likeIcon.setVisibility(View.VISIBLE);
            viewHolderImageItem.likeLink.setVisibility(View.VISIBLE);
            viewHolderImageItem.imageLike.setImageResource(R.drawable.like);
        }

        viewHolderImageItem.comments.setText(String.valueOf(imageItem.getCommentCount()));
        viewHolderImageItem.views.setText(String.valueOf(imageItem.getViewCount()));
        viewHolderImageItem.likes.setText(String.valueOf(imageItem.getLikeCount()));

        Picasso.get().load("https://media.example/syght/content_low/"+imageItem.getImagePath()).into(viewHolderImageItem.imageView);

        // The bound item is stored on the map link so code that receives that view can recover
        // which item it belongs to; each bind of a recycled holder overwrites it.
        viewHolderImageItem.mapLink.setTag(imageItem);

    }


    @Override
    public int getItemCount() {
        if(this.images == null) return 0;
        return this.images.size();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {

        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }
}
