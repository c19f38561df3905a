/*
 * Holds one tile's title, subtitle, image, id, an unseen count and a flag for showing the title;
 * the constructor's show argument always replaces the false default of showTitle.
 */
package com.torritro.torritro.objects;

public class VideoTileObject {

    public String title;
    public String subtitle;
    public String imageUrl;
    public int id;
    public boolean showTitle = false;
    public int unseen;

    public VideoTileObject(String title, String subtitle, String imgUrl, int id, boolean show, int unseen) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imgUrl;
        this.id = id;
        this.showTitle = show;
        this.unseen = unseen;
    }
}
