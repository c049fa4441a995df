/*
 * Computes the centroid of points packed as x,y pairs.
 */
package com.sylador.gifeditor.utils;

import android.graphics.PointF;

public final class MathUtil {
	public static PointF centroid(float[] points_xy) {
		PointF center = new PointF();
		for (int i=0; i < points_xy.length; i+=2) {
			center.x += points_xy[i];
			center.y += points_xy[i+1];
		}
		
		// Divides the sums by the pair count; e.g. {0,0,4,2} gives (2,1). An empty array gives NaN
		// for both.
		int length = points_xy.length/2;
	    center.x /= length;
	    center.y /= length;
	    
	    return center;
	}
}
