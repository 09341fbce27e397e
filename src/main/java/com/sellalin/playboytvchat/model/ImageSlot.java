/*
 * Pairs a bitmap with the ImageView that shows it, so replacing the bitmap through setBitmap also
 * refreshes that view.
 */
package com.sellalin.playboytvchat.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageSlot {

    private Bitmap bitmap;
    private int index;
    private ImageView imageView;
    
    public ImageSlot(int index, Bitmap bitmap, ImageView imageView) {
        this.index = index;
        this.bitmap = bitmap;
        this.imageView = imageView;
    }
    
    public ImageSlot() {
        
    }
    
    public Bitmap getBitmap() {
        return this.bitmap;
    }
    
    /**
     * Needs the ImageView from the three-argument constructor; after the empty constructor
     * imageView is null and this call throws NullPointerException.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.imageView.setImageBitmap(bitmap);
    }
}
