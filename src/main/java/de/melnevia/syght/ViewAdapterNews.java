/*
 * Shows the user's news entries, read by position from the GlobalNews singleton, in a
 * RecyclerView, with the same near-the-end load trigger as the feed. onBindViewHolder builds each
 * message by appending a German phrase chosen by news type to the creator's name, sets a type icon
 * and a main image by a second switch on the same type, and styles entries whose first-view flag
 * is "1" as new. getItemCount and getNews both use GlobalNews, so the row count and the items come
 * from one source.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.Objects;

public class ViewAdapterNews extends ViewAdapter {
    /**
     * Row type taken from a shared constant; getItemViewType always returns it.
     */
    private final int VIEW_TYPE_ITEM = _Constants.VIEW_TYPE_NEWS;
    private final Activity mactivity;
    private final Context mcontext;
    final GlobalNews globalNews;
    private final int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    public ViewAdapterNews(Context context, RecyclerView recycler) {
        mcontext = context;
        mactivity = (Activity) context;

        // GlobalNews is fetched once here, so every bind and count afterwards reads that same
        // instance.
        globalNews = GlobalNews.getInstance(context);

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recycler.getLayoutManager();

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = Objects.requireNonNull(linearLayoutManager).getItemCount();
                if (totalItemCount > 0) {
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    Log.i("lastItem", lastVisibleItem +"/"+totalItemCount);
                    // With 12 entries and entry 7 as the last one visible, 12 <= 7 + 5 triggers a
                    // load; the check repeats on each scroll event in that range.
                    if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    }
                }
            }
        });
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                final View viewItem = LayoutInflater.from(mactivity).inflate(R.layout.view_news,
                        parent, false);
                return new ViewHolderNews(mcontext, viewItem);
            default:
                throw new IllegalArgumentException("unexpected viewType: " + viewType);
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of other types are left untouched.
        if (holder instanceof ViewHolderNews) {
            News item = globalNews.getNews(position);
            final ViewHolderNews holderEx = (ViewHolderNews) holder;
            holderEx.bind(item);

            // Seconds since the entry was created; item.getTime is expected in epoch seconds, as
            // now is divided by 1000.
            long newsTime = System.currentTimeMillis() / 1000 - item.getTime();
            String time = _DateTime.convertTimestampToText(newsTime);

            String newsText = item.getCreateName();

            // The first switch sets the text and, for image-related types, the small type icon;
            // the friendship types set no type icon because the second switch hides it. An unknown
            // type keeps the bare creator name and whatever type icon the recycled holder last
            // showed.
            switch (item.getNewsType()) {
                case "acceptFriend":
                    newsText += " hat deine Freundschaftsanfrage akzeptiert";
                    break;
                case "addFriend":
                    newsText += " hat dich hinzugefügt";
                    break;
                case "requestFriend":
                    newsText += " möchte mit dir befreundet sein";
                    break;
                case "declineFriend":
                    newsText += " möchte nicht mit dir befreundet sein";
                    break;
                case "commentOwnImage":
                    newsText += " hat ein Bild von dir kommentiert";
                    holderEx.newsType.setImageResource(R.drawable.comment2);
                    break;
                case "imageNewImage":
                    newsText += " hat ein Bild hinzugefügt";
                    holderEx.newsType.setImageResource(R.drawable.cam3);
                    break;
                case "likeOwnImage":
                    newsText += " gefällt ein Bild von dir";
                    holderEx.newsType.setImageResource(R.drawable.like4);
                    break;
                case "commentCommentedImage":
                    newsText += " hat ein Bild kommentiert, welches du auch kommentiert hast";
                    holderEx.newsType.setImageResource(R.drawable.comment2);
                    break;
                // Information entries put a string resource and a line break before the creator
                // name instead of appending a phrase; as the last case it needs no break.
                case "information":
                    newsText = mcontext.getResources().getString(R.string.syghtText) + "\n" + newsText;
                    holderEx.newsType.setImageResource(R.drawable.information);
            }

            holderEx.newsTimeAgo.setText(time);
            holderEx.newsMessage.setText(newsText);

            // A first-view value of "1" marks the entry as new with a star, bold text and the
            // circle22 background; any other value restores the normal look, which a recycled
            // holder needs because it may still carry the new styling. getFirstView must not
            // return null.
            if (item.getFirstView().equals("1")) {
                holderEx.newsStar.setVisibility(View.VISIBLE);
                holderEx.newsMessage.setTypeface(null, Typeface.BOLD);
                holderEx.newsImageCircle.setImageResource(R.drawable.circle22);
            } else {
                holderEx.newsStar.setVisibility(View.INVISIBLE);
                holderEx.newsMessage.setTypeface(null, Typeface.NORMAL);
                holderEx.newsImageCircle.setImageResource(R.drawable.circle21);
            }
            // The second switch picks the main image: friendship types use fixed people drawables
            // and hide the type icon, information and all other types load a thumbnail by image
            // path and show the type icon, and only the default branch makes the row clickable.
            switch (item.getNewsType()) {
                case "acceptFriend":
                case "addFriend":
                    holderEx.newsImage.setImageResource(R.drawable.peopleadd);
                    holderEx.newsType.setVisibility(View.INVISIBLE);
                    break;
                case "requestFriend":
                    holderEx.newsImage.setImageResource(R.drawable.peoplequestion);
                    holderEx.newsType.setVisibility(View.INVISIBLE);
                    break;
                case "declineFriend":
                    holderEx.newsImage.setImageResource(R.drawable.peoplecancel);
                    holderEx.newsType.setVisibility(View.INVISIBLE);
                    break;
                case "information":
                    holderEx.newsType.setVisibility(View.VISIBLE);
                    Picasso.get().load("https://media.example/syght/thumbnail/"+ item.getImgPath()).into(holderEx.newsImage);
                    break;
                default:
                    holderEx.newsType.setVisibility(View.VISIBLE);
                    holderEx.itemView.setClickable(true);
                    Picasso.get().load("https://media.example/syght/thumbnail/"+ item.getImgPath()).into(holderEx.newsImage);
                    break;
            }
            // The bound entry is stored on the main image so code receiving that view can tell
            // which entry it shows; each bind overwrites it.
            holderEx.newsImage.setTag(item);
        }
    }
    @Override
    public int getItemCount() {
        return globalNews.size();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {

        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }
}
