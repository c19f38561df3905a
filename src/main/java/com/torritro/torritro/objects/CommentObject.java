/*
 * Holds one comment with its author details, text, date and ids, plus a list of replies, so
 * comments can be nested into a tree by whoever fills them.
 */
package com.torritro.torritro.objects;

import java.util.ArrayList;

public class CommentObject {
    public String name;
    public String avatar;
    public String screen_name;
    public String twitter_profile;
    public String comment;
    public String date;
    public int id;
    public int parentId;
    public long difference;
    public int tid;

    /**
     * Starts empty for each instance; addReply appends in call order and does not check for
     * duplicates or compare the reply's parentId with this id.
     */
    public ArrayList<CommentObject> replies = new ArrayList<CommentObject>();

    public CommentObject(String name, String avatar, String screen_name, String twitter_profile, String comment,
                         String date, int id, int parentId, long difference, int tid) {
        this.name = name;
        this.avatar = avatar;
        this.screen_name = screen_name;
        this.twitter_profile = twitter_profile;
        this.comment = comment;
        this.date = date;
        this.id = id;
        this.parentId = parentId;
        this.difference = difference;
        this.tid = tid;
    }

    public void addReply(CommentObject reply) {
        replies.add(reply);
    }
}
