/*
 * Holds two fixed sets of tile address templates, four hosts each, whose entries differ only in
 * the host name; a caller picks one entry and puts the tile's column, row and zoom in place of
 * {x}, {y} and {z}.
 */
package ru.zenrenix.tmnavigator.misc;

/**
 * Tile server address templates for MyTileSource; {x}, {y} and {z} take the tile's numbers.
 */
public class MapURL {

  public static final String[] YANDEX_URLS = {
      "http://vec01.maps.yandex.net/tiles?l=map&x={x}&y={y}&z={z}",
      "http://vec02.maps.yandex.net/tiles?l=map&x={x}&y={y}&z={z}",
      "http://vec03.maps.yandex.net/tiles?l=map&x={x}&y={y}&z={z}",
      "http://vec04.maps.yandex.net/tiles?l=map&x={x}&y={y}&z={z}" };

  /**
   * Same shape as YANDEX_URLS, four entries with indexes 0 to 3, so code that picks an entry by
   * index works with either array.
   */
  public static final String[] GOOGLE_URLS = {
      "http://mt0.google.com/vt/lyrs=m&hl=ru&x={x}&y={y}&z={z}",
      "http://mt1.google.com/vt/lyrs=m&hl=ru&x={x}&y={y}&z={z}",
      "http://mt2.google.com/vt/lyrs=m&hl=ru&x={x}&y={y}&z={z}",
      "http://mt3.google.com/vt/lyrs=m&hl=ru&x={x}&y={y}&z={z}" };
}
