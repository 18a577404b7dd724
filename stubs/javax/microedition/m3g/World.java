// Stand-in for the M3G (JSR 184) implementation of a phone: the top-level group of a scene.
package javax.microedition.m3g;

public class World extends Group
{
}
