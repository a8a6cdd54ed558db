/*
 * Builds tile addresses from template strings: osmdroid supplies a base URL, and this class fills
 * its {x}, {y} and {z} placeholders with the tile's numbers.
 */
package ru.zenrenix.tmnavigator;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Online tile source whose servers are address templates (see MapURL): one of them is taken for
 * each tile and its {x}, {y} and {z} are replaced by the tile's numbers.
 */
public class MyTileSource extends OnlineTileSourceBase {

  public MyTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel,
      int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
    super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
  }

  @Override
  public String getTileURLString(MapTile aTile) {
    // Placeholders absent from a template are simply skipped, and the filename ending passed to
    // the constructor is never added to the address.
    return getBaseUrl().replace("{x}", String.valueOf(aTile.getX()))
        .replace("{y}", String.valueOf(aTile.getY()))
        .replace("{z}", String.valueOf(aTile.getZoomLevel()));
  }
}
