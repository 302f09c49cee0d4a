/*
 * Holds the views of one news row; bind sets a row click that picks its target by news type. The
 * four friendship types open the creator's profile by passing an intent straight to
 * ActivityMain.onNewIntent, which requires the context to be an ActivityMain. "information" news
 * does nothing. Every other type opens ActivityViewImageDetail for the news image and its owner.
 */
package de.melnevia.syght;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderNews extends RecyclerView.ViewHolder {
    private final Context context;
    public final TextView newsTimeAgo, newsMessage;
    public final ImageView newsImage, newsImageCircle, newsStar, newsType;

    public ViewHolderNews(Context context, View view) {
        super(view);
        this.context = context;
        newsTimeAgo = view.findViewById(R.id.newsTimeAgo);
        newsMessage = view.findViewById(R.id.newsMessage);
        newsImage = view.findViewById(R.id.newsImage);
        newsImageCircle =view.findViewById(R.id.newsImage2);
        newsStar = view.findViewById(R.id.newsStar);
        newsType = view.findViewById(R.id.newsType);
    }

    public void bind(final News news) {
        itemView.setOnClickListener(v -> {
            // getNewsType is compared with equals, so it must not be null. All four friendship
            // types share this branch.
            if (news.getNewsType().equals("requestFriend") || news.getNewsType().equals("addFriend") || news.getNewsType().equals("declineFriend") || news.getNewsType().equals("acceptFriend")) {
                Intent intent = new Intent(context, ActivityMain.class);
                intent.putExtra("action", "gotoUserProfile");
                intent.putExtra("viewId", news.getCreatorId());
                ((ActivityMain) context).onNewIntent(intent);
            } else {
                if (news.getNewsType().equals("information")) {
                    // nix tun
                } else {
                    Intent intent = new Intent(context, ActivityViewImageDetail.class);
                    intent.putExtra("url", news.getImgPath());
                    intent.putExtra("viewId", news.getCreatorOwnerId());
                    context.startActivity(intent);
                }
            }
        });
    }
}
