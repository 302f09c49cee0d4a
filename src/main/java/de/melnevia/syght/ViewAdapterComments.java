/*
 * Fills each comment row with the author's name, the comment text, how long ago it was written and
 * the author's profile picture, and makes picture and name open that author's profile in
 * ActivityMain. setCommentList swaps only the field that getView reads, so a caller that replaces
 * it must keep the superclass list, which sets the row count, in step.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter for a comment list; rows are read from the "commentList" field rather than the list handed
 * to the superclass, so both must describe the same items.
 */
public class ViewAdapterComments extends ArrayAdapter<Comment> {
    private final Activity context;
    ArrayList<Comment> commentList;
    ViewAdapterComments(Activity context, ArrayList<Comment> comments) {
        super(context, R.layout.activity_comment, comments);
        this.context = context;
        this.commentList = comments;
    }
    void setCommentList(ArrayList<Comment> comments) {
        this.commentList =comments;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are inflated only when the list view has no recycled row to hand over; otherwise
        // the old row is refilled in place.
        if (view == null)
            view = LayoutInflater.from(context).
                    inflate(R.layout.activity_comment, parent, false);

        TextView txtTitle = view.findViewById(R.id.commentAuthor);
        TextView txtType = view.findViewById(R.id.commentSubtitle);
        TextView txtDate = view.findViewById(R.id.commentDate);
        ImageView imageView = view.findViewById(R.id.commentIcon);

        // With no list the row is returned as found, so a recycled row keeps the texts and picture
        // of the item it showed before.
        if (commentList == null) return view;
        Comment cmt = this.commentList.get(position);

        // The picture listener and the name listener below do the same thing: they pass the user
        // id and only the first space-separated word of the name, so "first last" is sent as
        // "first", and navigate up to ActivityMain with CLEAR_TOP so that existing instance is
        // brought forward.
        imageView.setOnClickListener(v -> {
            String []parts = cmt.userName.split(" ");
            Intent intent = new Intent(context, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("action", "gotoUserProfile");
            intent.putExtra("viewId", cmt.userId);
            intent.putExtra("userName", parts[0]);
            context.navigateUpTo(intent);
        });

        txtTitle.setOnClickListener(v -> {
            String []parts = cmt.userName.split(" ");
            Intent intent = new Intent(context, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("action", "gotoUserProfile");
            intent.putExtra("viewId", cmt.userId);
            intent.putExtra("userName", parts[0]);
            context.navigateUpTo(intent);
        });
        // Elapsed seconds since the comment: if now is 1000 and cmt.time is 940, 60 is handed to
        // the formatter, so cmt.time is expected in epoch seconds.
        long com_time = System.currentTimeMillis()/1000 - cmt.time;
        Picasso.get().load("https://media.example/syght/pics/"+ cmt.profilePic).into(imageView);
        txtTitle.setText(cmt.userName);
        txtType.setText(cmt.comment);
        txtDate.setText(_DateTime.convertTimestampToText(com_time));
        return view;
    }
}
