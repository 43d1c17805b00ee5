/*
 * Ordinal tags that mark each geometry part's kind in the Android file.
 */
package ru.pellatec.geometry;

/**
 * The ordinal is the tag of each geometry part in the Android file.
 */
public enum GeometryType {
    POINT, LINE, POLYGON
}
