package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves.
 * Only the members the app calls; no tiles and no drawing.
 */

/**
 * A Mercator map of 256 * 2^zoom pixels around the world, centered in the view. A drag moves the
 * center; every touch event goes to the overlays; a tap goes to their onTap.
 */
public class MapView extends View {
	private static final int TOUCH_SLOP = 10;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private float downX, downY, lastX, lastY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * lngPerPixel());
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() * latPerPixel());
	}

	private double lngPerPixel() {
		return 360e6 / (256 * Math.pow(2, zoom));
	}

	private double latPerPixel() {
		return lngPerPixel() * Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6));
	}

	Point toPixels(GeoPoint p) {
		return new Point(
				(int) Math.round(getWidth() / 2.0 + (p.getLongitudeE6() - center.getLongitudeE6()) / lngPerPixel()),
				(int) Math.round(getHeight() / 2.0 - (p.getLatitudeE6() - center.getLatitudeE6()) / latPerPixel()));
	}

	private GeoPoint fromPixels(double x, double y) {
		return new GeoPoint(
				(int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) * latPerPixel()),
				(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) * lngPerPixel()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = x;
			downY = y;
		} else {
			center = fromPixels(getWidth() / 2.0 + lastX - x, getHeight() / 2.0 + lastY - y);
		}
		lastX = x;
		lastY = y;
		for (Overlay o : overlays)
			if (o.onTouchEvent(event, this))
				return true;
		if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(x - downX) < TOUCH_SLOP
				&& Math.abs(y - downY) < TOUCH_SLOP) {
			GeoPoint p = fromPixels(x, y);
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(p, this))
					break;
		}
		return true;
	}
}
