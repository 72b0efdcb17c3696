/*
 * Callback through which the resolver and the tracker push each new location to their listeners.
 */
package com.pririria.mobilelocus;

import com.pririria.cell.GeoPoint2;

public interface LocationCallback {
	/**
	 * 位置更新回呼函式
	 */
	void onLocation(GeoPoint2 location);
}
