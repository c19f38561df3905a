/*
 * Holds a titled group of video items. VideoItem is a non-static inner class, so items are created
 * from an existing group and appended to videos by the caller.
 */
package com.torritro.torritro.objects;

import java.util.ArrayList;

public class VideoObject {
    public String title;
    public ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

    public VideoObject(String title) {
        this.title = title;
    }

    public class VideoItem {
        public String id;
        public String title;
        public String content;
        public String href;
        public String image;
        /**
         * Duration is kept as a String here, unlike the int durations in the other video classes.
         */
        public String duration;
        /**
         * Defaults to an empty string so items built with the seven-argument constructor still
         * have a non-null subtitle.
         */
        public String subtitle = "";
        public float prop;

        public VideoItem(String id, String title, String content, String href, String image, String duration, float prop) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.href = href;
            this.image = image;
            this.duration = duration;
            this.prop = prop;
        }

        /**
         * Same as the seven-argument constructor but replaces the empty default subtitle; passing
         * null here leaves subtitle null.
         */
        public VideoItem(String id, String title, String content, String href, String image, String duration, float prop, String subtitle) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.href = href;
            this.image = image;
            this.duration = duration;
            this.prop = prop;
            this.subtitle = subtitle;
        }
    }
}
