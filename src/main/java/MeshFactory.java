/*
 * Builds two fixed M3G meshes from byte vertex tables: a flat quad and a set of four separate thin
 * triangles. Each method fills a VertexArray and wraps it in a VertexBuffer with a position scale.
 * It then lists triangle strips and attaches an Appearance whose layer and compositing mode decide
 * drawing order and blending. Neither mesh reads or writes the depth buffer.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshFactory
{
	/**
	 * Four vertices in the y = 0 plane, x from -1 to 1 and z from 0 to 1, are joined by one
	 * four-index strip, which M3G splits into two triangles covering the rectangle. The mesh uses
	 * one constant default colour instead of per-vertex colours and replaces the framebuffer
	 * colour without writing alpha. Layer 5 draws it before the layer-30 strip mesh, since M3G
	 * renders layers in ascending order.
	 */
	public static Mesh createTriangleMesh()
	{
		byte[] coordinates = new byte[]
		{				
			-1, 0, 0,
			
			1, 0, 0,
			
			-1, 0, 1,
			
			1, 0, 1
		};
		// The vertex count is the byte count divided by three components, and the last argument
		// declares one byte per component.
		VertexArray positions = new VertexArray((coordinates.length / 3), 3, 1);
		positions.set(0, coordinates.length / 3, coordinates);
		
		VertexBuffer buffer = new VertexBuffer();
		buffer.setPositions(positions, 1.0f, null);
		buffer.setDefaultColor(0xFF333333);
		
		TriangleStripArray strips = new TriangleStripArray(
		    new int[] {0, 1, 2, 3}, new int[] {4});
		
		Appearance appearance = new Appearance();
		appearance.setLayer(5);
	
		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setBlending(CompositingMode.REPLACE);
		compositingMode.setDepthTestEnable(false);
		compositingMode.setDepthWriteEnable(false);
		compositingMode.setAlphaWriteEnable(false);
		appearance.setCompositingMode(compositingMode);
		
		return new Mesh(buffer, strips, appearance);   			
	}
	
	/**
	 * Twelve vertices form four triangles, two at x -10 and two at x 10. Each has a short edge in
	 * the z = 0 plane and a tip at z 10 midway in y. The position scale of 0.1 turns these into ±1
	 * in x and 0 to 1 in z.
	 */
	public static Mesh createStripMesh()
	{
        // Vertices
        byte[] coordinates = new byte[]
        {
			// LEFT
        	-10, -8, 0,
        	-10, -6, 0,
        	-10, -7, 10,
        	
        	// RIGHT
        	10, -8, 0,
        	10, -6, 0,
        	10, -7, 10,
        	
			// LEFT
        	-10, 2, 0,
        	-10, 0, 0,
        	-10, 1, 10,
        	
        	// RIGHT
        	10, 2, 0,
        	10, 0, 0,
        	10, 1, 10
        };
        VertexArray positions = new VertexArray((coordinates.length / 3), 3, 1);
        positions.set(0, coordinates.length / 3, coordinates);
                
        // Color
        byte[] colors = new byte[]
        {
            -1,     0, -33,
             0,     0, -1,
             0,     0,  0,
            -1,     0, -33,
             0,     0, -1,
             0,     0,  0,
            -1,     0, -33,
             0,     0, -1,
             0,     0,  0,
            -1,     0, -33,
             0,     0, -1,
             0,     0,  0
        };
        // The colour rows repeat every three vertices, so all four triangles get the same
        // per-corner colours, blended across each face by smooth shading.
        VertexArray colorArray = new VertexArray(colors.length / 3, 3, 1);
        colorArray.set(0, colors.length / 3, colors);
        
        // create Vertex buffer
        VertexBuffer buffer = new VertexBuffer();
        buffer.setPositions(positions, 0.1f, null);
        buffer.setColors(colorArray);        
        
        // define primitives..
        // 1st array holds the vertex indices -- 2nd array holds the strip lengths..
        TriangleStripArray strips = new TriangleStripArray(
            new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
            new int[] {3, 3, 3, 3});
    
        //Initialize the Appearance
        Appearance appearance = new Appearance();
        appearance.setLayer(30);
    
        // set compositing mode
        CompositingMode compositingMode = new CompositingMode();
        // ALPHA_ADD adds the source, scaled by its alpha, onto what is already drawn, and with
        // depth testing off the triangles show regardless of other geometry.
        compositingMode.setBlending(CompositingMode.ALPHA_ADD);
        compositingMode.setDepthTestEnable(false);
        compositingMode.setDepthWriteEnable(false);
        appearance.setCompositingMode(compositingMode);
        
        //Initialize the PolygonMode
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setPerspectiveCorrectionEnable(false);
        // Culling is off so the triangles stay visible from either side.
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        appearance.setPolygonMode(polygonMode);
    
        // Create a Mesh gameobject by passing the
        // vertex buffer and triangle buffer refs to it.
        return new Mesh(buffer,strips,appearance);
	}
}
