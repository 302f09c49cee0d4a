package de.melnevia.syght;

/**
 * One comment under an image; time is in epoch seconds.
 */
public class Comment {
    final String userId;
    final String comment;
    final long time;
    final String userName;
    final String profilePic;

    public Comment(String userId, String comment, long time, String userName, String profilePic) {
        this.userId = userId;
        this.comment = comment;
        this.time = time;
        this.userName = userName;
        this.profilePic = profilePic;
    }
}
