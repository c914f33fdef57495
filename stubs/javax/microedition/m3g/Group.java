/*
 * Stand-in for the M3G (JSR-184) renderer, not the real library. An empty scene graph group.
 */
package javax.microedition.m3g;

public class Group {
}
