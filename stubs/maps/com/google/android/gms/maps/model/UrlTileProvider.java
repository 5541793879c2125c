/* Stand-in for Google Maps (drawn by Play services, a renderer that is not rebuilt here): it draws nothing and keeps what the app gives it, so a run can see it. */
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Fetches each tile from the URL the subclass gives; no URL or a failed fetch gives no tile. */
public abstract class UrlTileProvider implements TileProvider {
	private final int width;
	private final int height;

	public UrlTileProvider(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public abstract URL getTileUrl(int x, int y, int zoom);

	public final Tile getTile(int x, int y, int zoom) {
		URL url = getTileUrl(x, y, zoom);
		if (url == null)
			return null;
		try (InputStream in = url.openStream()) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			in.transferTo(data);
			return new Tile(width, height, data.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}
}
