// Stand-in for the M3G (JSR 184) implementation of a phone: the primitives of a submesh.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D
{
}
