/*
 * Holds three integer resource identifiers as public constants; the class has no behavior of its
 * own.
 */
package app.resources;

/**
 * Raw resource identifiers.
 */
public final class ResourceIds {
    public static final int resIdFirst = 0x7f0f0004;
    public static final int resIdSecond = 0x7f0f011a;
    public static final int resIdThird = 0x7f0f0126;
}
