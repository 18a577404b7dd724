// Stand-in for the M3G (JSR 184) implementation of a phone: a vertex buffer drawn with submeshes.
package javax.microedition.m3g;

public class Mesh extends Node
{
	VertexBuffer vertices;
	IndexBuffer[] submeshes;
	Appearance[] appearances;

	/**
	 * Unlike M3G, which throws NullPointerException for a null vertex buffer or submesh, this stub
	 * stores them unchecked.
	 */
	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
	{
		this(vertices, new IndexBuffer[] {submesh}, new Appearance[] {appearance});
	}

	Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances)
	{
		this.vertices = vertices;
		this.submeshes = submeshes;
		this.appearances = appearances;
	}

	Object3D[] references()
	{
		Object3D[] refs = new Object3D[1 + submeshes.length * 2];
		refs[0] = vertices;
		System.arraycopy(submeshes, 0, refs, 1, submeshes.length);
		System.arraycopy(appearances, 0, refs, 1 + submeshes.length, appearances.length);
		return refs;
	}

	public Appearance getAppearance(int index)
	{
		return appearances[index];
	}

	public VertexBuffer getVertexBuffer()
	{
		return vertices;
	}
}
