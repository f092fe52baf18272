/*
 * Carries a topic's image URL list as a Serializable Intent extra; the list is stored and returned
 * as the same object.
 */
package com.garnevio.shouqilianmeng.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 帖子的图片地址
 *
 */
public class ItemEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<String> imageUrls;

    public ItemEntity(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }
}
