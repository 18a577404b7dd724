// Stand-in for the M3G (JSR 184) implementation of a phone: reads the M3G file format
// (uncompressed sections) for the object types the game's models hold.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Adler32;

public class Loader
{
	private static final byte[] IDENTIFIER = {(byte)0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte)0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

	private byte[] data;
	private int pos;
	// index 0 is null, 1 the header, then every object in file order
	private Vector objects = new Vector();
	private Vector referenced = new Vector();

	private Loader(byte[] data, int offset)
	{
		this.data = data;
		this.pos = offset;
	}

	public static Object3D[] load(String name) throws IOException
	{
		InputStream in = Loader.class.getResourceAsStream(name);
		if(in == null)
		{
			throw new IOException("no resource " + name);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for(int b; (b = in.read()) != -1;)
		{
			bytes.write(b);
		}
		in.close();
		return load(bytes.toByteArray(), 0);
	}

	public static Object3D[] load(byte[] data, int offset) throws IOException
	{
		try
		{
			return new Loader(data, offset).read();
		}
		catch(RuntimeException e)
		{
			throw new IOException("bad M3G data: " + e);
		}
	}

	private Object3D[] read() throws IOException
	{
		for(int i = 0; i < IDENTIFIER.length; i++)
		{
			if(data[pos++] != IDENTIFIER[i])
			{
				throw new IOException("not an M3G file");
			}
		}
		objects.addElement(null);
		while(pos < data.length)
		{
			readSection();
		}
		Vector roots = new Vector();
		for(int i = 2; i < objects.size(); i++)
		{
			if(!referenced.contains(objects.elementAt(i)))
			{
				roots.addElement(objects.elementAt(i));
			}
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}

	private void readSection() throws IOException
	{
		int start = pos;
		int compression = readByte();
		int totalLength = readInt();
		int objectsLength = readInt();
		if(compression != 0)
		{
			throw new IOException("compressed sections are not read");
		}
		int end = pos + objectsLength;
		while(pos < end)
		{
			int type = readByte();
			int length = readInt();
			int next = pos + length;
			objects.addElement(readObject(type));
			pos = next;
		}
		Adler32 checksum = new Adler32();
		checksum.update(data, start, pos - start);
		if(readInt() != (int)checksum.getValue() || pos != start + totalLength)
		{
			throw new IOException("bad section checksum or length");
		}
	}

	private Object3D readObject(int type) throws IOException
	{
		switch(type)
		{
			case 0:
				// The header object is skipped unread and its version is never checked, whereas
				// the M3G Loader reads it and rejects an unsupported version.
				return null;
			case 3:
			{
				Appearance appearance = new Appearance();
				readObject3D(appearance);
				appearance.layer = (byte)readByte();
				appearance.compositingMode = (CompositingMode)readRef();
				// The Fog reference is read and dropped, and so is the Material reference below,
				// so loaded appearances have neither, unlike in M3G.
				readRef();
				appearance.polygonMode = (PolygonMode)readRef();
				readRef();
				for(int i = 0, n = readInt(); i < n; i++)
				{
					appearance.setTexture(i, (Texture2D)readRef());
				}
				return appearance;
			}
			case 6:
			{
				CompositingMode mode = new CompositingMode();
				readObject3D(mode);
				mode.depthTest = readByte() != 0;
				mode.depthWrite = readByte() != 0;
				readByte();
				mode.alphaWrite = readByte() != 0;
				mode.blending = readByte();
				mode.alphaThreshold = readByte() / 255.0f;
				return mode;
			}
			case 9:
			case 22:
			{
				Group group = type == 9 ? new Group() : new World();
				readNode(group);
				for(int i = 0, n = readInt(); i < n; i++)
				{
					group.addChild((Node)readRef());
				}
				return group;
			}
			case 10:
			{
				int userID = readUserID();
				int format = readByte();
				boolean mutable = readByte() != 0;
				Image2D image = new Image2D(format, readInt(), readInt());
				image.userID = userID;
				if(!mutable)
				{
					pos += readInt();
					pos += readInt();
				}
				return image;
			}
			case 11:
			{
				int userID = readUserID();
				if(readByte() != 0)
				{
					throw new IOException("only implicit strip indices are read");
				}
				int first = readInt();
				int[] lengths = new int[readInt()];
				int count = 0;
				for(int i = 0; i < lengths.length; i++)
				{
					count += lengths[i] = readInt();
				}
				int[] indices = new int[count];
				for(int i = 0; i < count; i++)
				{
					indices[i] = first + i;
				}
				TriangleStripArray strips = new TriangleStripArray(indices, lengths);
				strips.userID = userID;
				return strips;
			}
			case 14:
			{
				Mesh mesh = new Mesh(null, new IndexBuffer[0], new Appearance[0]);
				readNode(mesh);
				mesh.vertices = (VertexBuffer)readRef();
				int n = readInt();
				mesh.submeshes = new IndexBuffer[n];
				mesh.appearances = new Appearance[n];
				for(int i = 0; i < n; i++)
				{
					mesh.submeshes[i] = (IndexBuffer)readRef();
					mesh.appearances[i] = (Appearance)readRef();
				}
				return mesh;
			}
			case 17:
			{
				Transformable placeholder = new Group();
				readTransformable(placeholder);
				Texture2D texture = new Texture2D((Image2D)readRef());
				copyTransformable(placeholder, texture);
				pos += 3;
				texture.blending = readByte();
				texture.wrapS = readByte();
				texture.wrapT = readByte();
				return texture;
			}
			case 21:
			{
				VertexBuffer vertices = new VertexBuffer();
				readObject3D(vertices);
				vertices.defaultColor = readByte() << 16 | readByte() << 8 | readByte() | readByte() << 24;
				VertexArray positions = (VertexArray)readRef();
				// Position bias is skipped and null is passed instead, and texture-coordinate bias
				// and scale are replaced by null and 1.0, so coordinates are not offset or scaled
				// as M3G would.
				pos += 12;
				vertices.setPositions(positions, readFloat(), null);
				// The normals reference is dropped, so loaded vertex buffers have no normals.
				readRef();
				vertices.setColors((VertexArray)readRef());
				for(int i = 0, n = readInt(); i < n; i++)
				{
					vertices.setTexCoords(i, (VertexArray)readRef(), 1.0f, null);
					pos += 12;
					readFloat();
				}
				return vertices;
			}
			default:
				// M3G's Loader reads every object type of the format; this stub throws for all
				// others, such as cameras and lights.
				throw new IOException("object type " + type + " is not read");
		}
	}

	private int readUserID()
	{
		int userID = readInt();
		for(int i = 0, n = readInt(); i < n; i++)
		{
			readRef();
		}
		for(int i = 0, n = readInt(); i < n; i++)
		{
			readInt();
			pos += readInt();
		}
		return userID;
	}

	private void readObject3D(Object3D object)
	{
		object.userID = readUserID();
	}

	private void readTransformable(Transformable object)
	{
		readObject3D(object);
		if(readByte() != 0)
		{
			object.setTranslation(readFloat(), readFloat(), readFloat());
			object.setScale(readFloat(), readFloat(), readFloat());
			object.setOrientation(readFloat(), readFloat(), readFloat(), readFloat());
		}
		if(readByte() != 0)
		{
			float[] matrix = new float[16];
			for(int i = 0; i < 16; i++)
			{
				matrix[i] = readFloat();
			}
			object.transform.set(matrix);
		}
	}

	private void readNode(Node node)
	{
		readTransformable(node);
		readByte();
		readByte();
		node.alphaFactor = readByte() / 255.0f;
		readInt();
		if(readByte() != 0)
		{
			readByte();
			readByte();
			readRef();
			readRef();
		}
	}

	private static void copyTransformable(Transformable from, Transformable to)
	{
		to.userID = from.userID;
		to.translation = from.translation;
		to.scale = from.scale;
		to.orientation = from.orientation;
		to.transform = from.transform;
	}

	// An ObjectIndex: 0 is null, 1 the header; the object must come earlier in the file
	private Object3D readRef()
	{
		int index = readInt();
		Object3D object = (Object3D)objects.elementAt(index);
		if(object != null)
		{
			referenced.addElement(object);
		}
		return object;
	}

	private int readByte()
	{
		return data[pos++] & 0xFF;
	}

	private int readInt()
	{
		return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
	}

	private float readFloat()
	{
		return Float.intBitsToFloat(readInt());
	}
}
