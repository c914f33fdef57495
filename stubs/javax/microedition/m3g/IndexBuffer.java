/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. Base type of the index arrays.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
