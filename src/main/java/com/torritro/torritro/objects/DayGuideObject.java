/*
 * Groups the shows of one day's guide into a list that grows as addShow is called for each entry.
 * GuideObject is a non-static inner class, so each one must be created through an existing
 * DayGuideObject (dayGuide.new GuideObject(...)); creating it does not add it to that list.
 */
package com.torritro.torritro.objects;

import java.util.ArrayList;

public class DayGuideObject {
    /**
     * Keeps insertion order; nothing sorts entries by start or rejects duplicates.
     */
    public ArrayList<GuideObject> shows = new ArrayList<GuideObject>();

    public void addShow(GuideObject go) {
        shows.add(go);
    }

    public class GuideObject {
        public String title;
        public String subtitle;
        public String description;
        public String image;
        public int id;
        /**
         * start and end are stored as given; nothing checks that end comes after start.
         */
        public long start;
        public long end;
        public int object_id;
        public int event_id;
        public int liked;
        public int remind;
        public String link;

        public GuideObject(String title, String subtitle, String description,
                           String image, int id, long start, long end,
                           int object_id, int event_id, int liked, int remind, String link) {
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.image = image;
            this.id = id;
            this.start = start;
            this.end = end;
            this.object_id = object_id;
            this.event_id = event_id;
            this.liked = liked;
            this.remind = remind;
            this.link = link;
        }
    }
}
