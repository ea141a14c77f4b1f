/*
 * Stand-in for the Google Maps SDK's MapView, a renderer that is not rebuilt: a plain view that
 * draws its map's markers as dots with their titles, fitted to the view.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Unlike the SDK's MapView, which renders map tiles, this stub is a plain View that draws each
 * marker as a red dot with its title, scaled so that all markers fit inside a margin.
 */
public class MapView extends View {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(232, 228, 216));
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (MarkerOptions marker : map.getMarkers()) {
            minLat = Math.min(minLat, marker.getPosition().latitude);
            maxLat = Math.max(maxLat, marker.getPosition().latitude);
            minLng = Math.min(minLng, marker.getPosition().longitude);
            maxLng = Math.max(maxLng, marker.getPosition().longitude);
        }
        float margin = getWidth() / 6f;
        for (MarkerOptions marker : map.getMarkers()) {
            float x = margin + (float) ((marker.getPosition().longitude - minLng) / Math.max(maxLng - minLng, 1e-6) * (getWidth() - 2 * margin));
            float y = margin + (float) ((maxLat - marker.getPosition().latitude) / Math.max(maxLat - minLat, 1e-6) * (getHeight() - 2 * margin));
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y, paint.getTextSize() / 2, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(marker.getTitle()), x + paint.getTextSize(), y + paint.getTextSize() / 3, paint);
        }
    }
}
