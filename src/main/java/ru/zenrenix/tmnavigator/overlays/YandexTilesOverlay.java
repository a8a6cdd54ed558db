/*
 * Draws tiles cut in the ellipsoidal Mercator onto a MapView laid out in the spherical one. For
 * each frame, drawSafe works out half the world size and the vertical shift at the map centre,
 * moves the screen rectangle into the tiles' pixel space and calls drawTiles. drawTiles calls back
 * onTileReadyToDraw for each tile, and that method moves the tile back by the same two amounts.
 * The fields carry those values between the two steps, so drawSafe must set them before any tile
 * is drawn.
 */
package ru.zenrenix.tmnavigator.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.safecanvas.ISafeCanvas;

/**
 * Tiles overlay for Yandex maps. Yandex cuts its tiles in the ellipsoidal (WGS 84) Mercator, the
 * map in the spherical one, so at the same latitude a Yandex tile pixel lies lower; the tiles are
 * taken and drawn shifted up by that difference at the map centre.
 */
public class YandexTilesOverlay extends TilesOverlay {

  /**
   * First eccentricity of the ellipsoid, so its square is about 0.00669.
   */
  private static final double ECCENTRICITY = 0.0818191908426;

  private final Rect mViewPort = new Rect();
  private int mWorldSize_2;
  private int mShift;

  public YandexTilesOverlay(MapTileProviderBase aTileProvider, Context aContext) {
    super(aTileProvider, aContext);
  }

  /**
   * Pixels by which latitude pLat lies lower in the ellipsoidal Mercator than in the spherical one.
   */
  public static int getShift(double pLat, int pZoomLevel) {
    // The ellipsoidal y differs from the spherical y by e/2·ln((1−e·sinφ)/(1+e·sinφ)) radians.
    // That value is negative north of the equator, so its sign is flipped and it is scaled from
    // one full turn (2π) to the world's pixel width. Example at 51.53°: sin ≈ 0.783, the term ≈
    // 0.00525, divided by 2π ≈ 0.000836, times a 262144-pixel world (zoom 10 with 256-pixel tiles)
    // gives about 219. The equator gives 0, and southern latitudes give negative shifts.
    double esin = ECCENTRICITY * Math.sin(Math.toRadians(pLat));
    return (int) Math.round(-ECCENTRICITY / 2 * Math.log((1 - esin) / (1 + esin)) / (2 * Math.PI)
        * TileSystem.MapSize(pZoomLevel));
  }

  @Override
  protected void drawSafe(ISafeCanvas c, MapView osmv, boolean shadow) {
    // Tiles are painted only in the non-shadow pass, so they are painted once per frame.
    if (shadow) {
      return;
    }
    final int zoomLevel = osmv.getProjection().getZoomLevel();
    mWorldSize_2 = TileSystem.MapSize(zoomLevel) >> 1;
    // One shift serves the whole screen; it is taken at the latitude of the centre.
    mShift = getShift(osmv.getMapCenter().getLatitudeE6() / 1E6, zoomLevel);

    // screen in the world pixels of the Yandex tiles
    mViewPort.set(osmv.getProjection().getScreenRect());
    // The screen rectangle is counted from the world's centre. Adding half the world size moves it
    // into the range 0..MapSize, and adding the shift moves it down into the tiles' rows, so
    // drawTiles asks for the tiles that cover the screen.
    mViewPort.offset(mWorldSize_2, mWorldSize_2 + mShift);

    drawTiles(c.getSafeCanvas(), zoomLevel, TileSystem.getTileSize(), mViewPort);
  }

  @Override
  protected void onTileReadyToDraw(Canvas c, Drawable currentMapTile, Rect tileRect) {
    // drawTiles hands the rectangle over in the shifted 0..MapSize space. Undoing both offsets
    // puts it back in the canvas's centred coordinates, so the tile is drawn mShift pixels higher.
    tileRect.offset(-mWorldSize_2, -mWorldSize_2 - mShift);
    currentMapTile.setBounds(tileRect);
    currentMapTile.draw(c);
  }
}
