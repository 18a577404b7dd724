// Stand-in for the M3G (JSR 184) implementation of a phone: the base of the scene graph objects.
package javax.microedition.m3g;

public abstract class Object3D
{
	int userID = 0;

	// The objects this one references; find() searches through them
	Object3D[] references()
	{
		return new Object3D[0];
	}

	public Object3D find(int userID)
	{
		if(this.userID == userID)
		{
			return this;
		}
		Object3D[] refs = references();
		for(int i = 0; i < refs.length; i++)
		{
			Object3D found = refs[i] == null ? null : refs[i].find(userID);
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}
}
