/*
 * Plain holder of one news entry, filled by setters and read by getters. It takes no constructor
 * arguments and checks nothing, so any field stays null or zero until it is set.
 */
package de.melnevia.syght;

/**
 * One news entry as GlobalNews downloads it; time is in epoch seconds.
 */
public class News {
    /**
     * Each field has exactly one getter and one setter that do no conversion, so a value reads
     * back exactly as it was set.
     */
    private String createName;
    private String creatorOwnerId;
    private String creatorId;
    private String firstView;
    private String imgPath;
    private String newsType;
    private long time;

    public String getCreateName() { return createName; }
    public void setCreateName(String createName) { this.createName = createName; }

    public String getCreatorOwnerId() { return creatorOwnerId; }
    public void setCreatorOwnerId(String creatorOwnerId) { this.creatorOwnerId = creatorOwnerId; }

    public String getCreatorId() { return creatorId; }
    public void setCreatorId(String creatorId) { this.creatorId = creatorId; }

    public String getFirstView() { return firstView; }
    public void setFirstView(String firstView) { this.firstView = firstView; }

    public String getImgPath() { return imgPath; }
    public void setImgPath(String imgPath) { this.imgPath = imgPath; }

    public String getNewsType() { return newsType; }
    public void setNewsType(String newsType) { this.newsType = newsType; }

    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
}
