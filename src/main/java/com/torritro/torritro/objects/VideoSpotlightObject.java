/*
 * Describes one highlighted video with its text, image, four color strings, duration and
 * description, plus an optional intra-state block. The constructor sets the main fields;
 * setIntrastate later fills the intra fields and turns on the flag that hasIntrastate() reports.
 */
package com.torritro.torritro.objects;

public class VideoSpotlightObject {
    public String title;
    public String subtitle;
    public String id;
    public String imageUrl;
    public String colorTitle;
    public String colorTitleBack;
    public String colorSub;
    public String colorSubBack;
    public int duration;

    /**
     * Private, unlike the public flag in VideoAreaObject, so callers read it only through
     * hasIntrastate(); once true it is never reset.
     */
    private boolean hasIntrastate = false;
    public String intraCover;
    public String intraCoverTab;
    public String intraTitle;
    public String intraLink;

    public String description;

    /**
     * Parameter names differ from fields: imgUrl goes to imageUrl, titleColor to colorTitle,
     * titleBackColor to colorTitleBack, subColor to colorSub and subBackColor to colorSubBack.
     */
    public VideoSpotlightObject(String title, String subtitle, String id, String imgUrl, String titleColor,
                                String titleBackColor, String subColor, String subBackColor, int duration, String description) {
        this.title = title;
        this.subtitle = subtitle;
        this.id = id;
        this.imageUrl = imgUrl;
        this.colorTitle = titleColor;
        this.colorTitleBack = titleBackColor;
        this.colorSub = subColor;
        this.colorSubBack = subBackColor;
        this.duration = duration;
        this.description = description;
    }

    public void setIntrastate(String intraLink, String intraTitle, String intraCover, String intraCoverTab) {
        hasIntrastate = true;
        this.intraLink = intraLink;
        this.intraCover = intraCover;
        this.intraTitle = intraTitle;
        this.intraCoverTab = intraCoverTab;
    }

    public boolean hasIntrastate() {
        return hasIntrastate;
    }
}
