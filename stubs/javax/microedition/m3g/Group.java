// Stand-in for the M3G (JSR 184) implementation of a phone: a node holding child nodes.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
	private Vector children = new Vector();

	Object3D[] references()
	{
		Object3D[] refs = new Object3D[children.size()];
		children.copyInto(refs);
		return refs;
	}

	/**
	 * Takes null; M3G throws.
	 */
	public void addChild(Node child)
	{
		children.addElement(child);
	}

	public void removeChild(Node child)
	{
		children.removeElement(child);
	}

	public Node getChild(int index)
	{
		return (Node)children.elementAt(index);
	}

	public int getChildCount()
	{
		return children.size();
	}
}
