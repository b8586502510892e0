/*
 * Stand-in for the Baidu map SDK (not served by any registry): only the members this app calls.
 * The map renderer can't be had: this plain view draws a grid with a marker and the coordinates of
 * the map's centre in the middle.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
	final BaiduMap map = new BaiduMap(this);
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
	}

	public BaiduMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight(), step = 64;
		paint.setColor(Color.LTGRAY);
		for (int x = w / 2 % step; x < w; x += step) {
			canvas.drawLine(x, 0, x, h, paint);
		}
		for (int y = h / 2 % step; y < h; y += step) {
			canvas.drawLine(0, y, w, y, paint);
		}
		LatLng c = map.center;
		if (c != null) {
			paint.setColor(Color.RED);
			canvas.drawCircle(w / 2, h / 2, 12, paint);
			paint.setColor(Color.BLACK);
			paint.setTextSize(32);
			canvas.drawText(c.latitude + ", " + c.longitude, w / 2 + 20, h / 2 - 20, paint);
		}
	}
}
