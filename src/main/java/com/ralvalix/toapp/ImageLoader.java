package com.ralvalix.toapp;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads images from URLs into ImageViews through one shared Picasso instance.
 */
public class ImageLoader {

    private static Picasso picasso;

    public ImageLoader(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
    }

    /**
     * A null or empty URL leaves the view as it is. Otherwise the view keeps what it shows (the
     * caller's placeholder) until the image arrives.
     */
    public void DisplayImage(String url, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            return;
        }
        picasso.load(url).noPlaceholder().into(imageView);
    }
}
