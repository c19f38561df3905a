/*
 * Holds a title, image and three integer identifiers for one item; every field is public and set
 * once by the constructor without checks.
 */
package com.torritro.torritro.objects;

public class MultiObject {
    public String title;
    public String image;
    public int objectId;
    public int eventId;
    public int id;

    public MultiObject(String title, String image, int objectId, int eventId, int id) {
        this.title = title;
        this.image = image;
        this.objectId = objectId;
        this.eventId = eventId;
        this.id = id;
    }
}
