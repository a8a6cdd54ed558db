/*
 * Three constants; their declaration order gives start, stop and finish the ordinals 0, 1 and 2.
 */
package ru.zenrenix.tmnavigator.ui;

/**
 * Kind of an order point: pickup, intermediate stop or destination.
 */
public enum StatusPoint {
  start, stop, finish
}
