// Stand-in for Google Maps' MapStyleOptions: the JSON style read from a raw resource.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions {
    public final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            // An empty resource makes next() throw NoSuchElementException, whereas the library
            // reads it as empty text.
            return new MapStyleOptions(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
