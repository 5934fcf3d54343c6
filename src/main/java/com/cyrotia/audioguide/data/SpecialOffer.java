/*
 * An immutable value for one offer: the constructor sets the title, address, category, image and
 * discout once, and afterwards they are only read.
 */
package com.cyrotia.audioguide.data;

/** A special offer of a business as the offers list shows it. */
public class SpecialOffer {

    private String title;
    private String address;
    private String category;
    private String image;
    private int discout;

    /**
     * Every argument is stored as given; nulls are kept, and discout is not range-checked.
     */
    public SpecialOffer(String title, String address, String category, String image, int discout) {
        this.title = title;
        this.address = address;
        this.category = category;
        this.image = image;
        this.discout = discout;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getCategory() {
        return category;
    }

    public String getImage() {
        return image;
    }

    public int getDiscout() {
        return discout;
    }
}
