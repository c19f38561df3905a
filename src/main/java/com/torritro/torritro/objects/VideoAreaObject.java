/*
 * Describes a video area: header text and image, four color strings, ids and counts, an optional
 * intra-state block, and the list of videos shown in it. The constructor fills the header fields,
 * and setIntrastate can fill the intra fields later and raise hasIntrastate. VideoObject here is a
 * non-static inner class, separate from the top-level VideoObject in the same package, so its
 * instances are made through an area and added to videos by the caller.
 */
package com.torritro.torritro.objects;

import java.util.ArrayList;
import java.util.List;

public class VideoAreaObject {
    public String imageUrl;
    public String title;
    public String subtitle;
    public String description;
    public boolean liked;
    public String inviteLink;
    public int programId;
    public int totalVids;
    public String colorTitle;
    public String colorTitleBack;
    public String colorSub;
    public String colorSubBack;

    /**
     * Defaults to false; only setIntrastate sets it, and nothing in this class clears it again.
     */
    public boolean hasIntrastate;
    public String intraCover;
    public String intraCoverTab;
    public String intraTitle;
    public String intraLink;
    public String areaTitle;

    public int id;

    /**
     * totalVids is passed in separately and is not derived from this list's size, so the two can
     * differ.
     */
    public List<VideoObject> videos = new ArrayList<VideoObject>();

    /**
     * Argument order differs from field order: imgUrl goes to imageUrl and areaId to id, while
     * hasIntrastate and videos keep their defaults.
     */
    public VideoAreaObject(String imgUrl, String areaTitle, String title, String subtitle, String description,
                           String colorTitle, String colorTitleBack, String colorSub, String colorSubBack,
                           String inviteLink, int programId, boolean liked, int totalVids, int areaId) {
        this.imageUrl = imgUrl;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.liked = liked;
        this.areaTitle = areaTitle;
        this.inviteLink = inviteLink;
        this.programId = programId;
        this.totalVids = totalVids;
        this.colorTitle = colorTitle;
        this.colorTitleBack = colorTitleBack;
        this.colorSub = colorSub;
        this.colorSubBack = colorSubBack;
        id = areaId;
    }

    public void setIntrastate(String intraLink, String intraTitle, String intraCover, String intraCoverTab) {
        hasIntrastate = true;
        this.intraLink = intraLink;
        this.intraCover = intraCover;
        this.intraTitle = intraTitle;
        this.intraCoverTab = intraCoverTab;
    }

    public class VideoObject{
        public int duration;
        public String title;
        public String subtitle;
        public String imageUrl;
        public String videoId;
        public String shareUrl;

        /**
         * The url argument is stored as shareUrl.
         */
        public VideoObject(int duration, String title, String subtitle, String imageUrl, String videoId, String url) {
            this.duration = duration;
            this.title = title;
            this.subtitle = subtitle;
            this.imageUrl = imageUrl;
            this.videoId = videoId;
            this.shareUrl = url;
        }
    }

}
