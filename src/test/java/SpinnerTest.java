import static org.junit.Assert.assertEquals;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

import org.junit.Test;

// The colour spinner on a running game's canvas: its hue and lightness colour its mesh
public class SpinnerTest
{
	@Test
	public void updateColoursTheMeshAndNoSaturationGivesGrey() throws Exception
	{
		Object canvas = Device.start();
		// One strip of three vertices; only the vertex buffer's defaultColor is read back.
		Mesh mesh = new Mesh(new VertexBuffer(), new TriangleStripArray(new int[] {0, 1, 2}, new int[] {3}), new Appearance());
		// Spinner is one of the game's classes, so it is loaded through the canvas's class loader.
		Class spinnerClass = canvas.getClass().getClassLoader().loadClass("Spinner");
		Object spinner = spinnerClass.getConstructor(canvas.getClass(), Mesh.class).newInstance(canvas, mesh);
		Device.set(spinner, "lightness", 0.5f);
		Device.call(spinner, "update");
		// hue 0 at half lightness and full saturation: pure red
		assertEquals(0xFF0000, Device.get(mesh.getVertexBuffer(), "defaultColor"));
		// no saturation: the grey of the lightness, whatever the hue
		assertEquals(0x7F7F7F, Device.call(spinner, "hslToRgb", new float[] {120, 0.5f, 0}));
	}
}
