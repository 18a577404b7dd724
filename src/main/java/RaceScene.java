/*
 * Runs one race: the constructor picks effect flags from a render mode and reads the track's
 * spline file, then load() pulls in car, gauge and world meshes, builds camera and background, and
 * spawns the player and the opponents. Each step, update() reads keys and advances the state
 * machine kept in gameState (5 intro orbit, 2 racing, 3 and 4 pause menu, 10 fly-through, 11 outro
 * orbit, 0 and 1 loading), moving cars and camera; paint() then draws the view that state needs.
 * Spline points, segment mesh lists and opponents are public fields that Car, Racer and
 * ChaseCamera read through their RaceScene reference. load() must follow the constructor, because
 * spawning reads the spline arrays and opponent slots that loadSpline() allocates.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Manages the 3D racing scene: world and track loading, car spawning,
 * camera control, opponent updates, collisions, the pause menu,
 * intro/outro animations and rendering for the main game view.
 */
public final class RaceScene {

// Car mesh assets
    public Mesh[] carMeshes;
    
// World and rendering
    public Background background;
    /**
     * Children of the loaded World in their original order; segmentMeshes stores indices into this
     * array.
     */
    private Mesh[] worldMeshes;
    public Graphics3D renderer;
    public Transform objectTransform;
    public ChaseCamera chaseCamera;
    public MeshFactory meshFactory;
    
// Player state
    public Car player;
    
// Opponents
    public Racer[] opponents;
    /**
     * Equals opponents.length; loadSpline sets it to half the number of spline points.
     */
    public int opponentCount;
    
// Spline-based track data
    public int segmentCount;
    /**
     * Filled by loadSpline; segmentCount is half the per-axis length, so entries 2p and 2p+1 are
     * the two edge vertices of spline point p, and every lane or midpoint helper interpolates
     * between them.
     */
    public float[][] splinePoints; // [axis][2 * point + side]
    /**
     * Eye position of the fly-through camera in state 10; x and z move by the fly velocity, y
     * follows the spline plus 2.
     */
    public float[] flyPosition;
    /**
     * Replaced each fly-through step by the four-element array projectOnSegment returns, whose
     * index 3 is the fraction travelled along the current segment.
     */
    public float[] splineSample; // projected spline position for the fly-through camera
    /**
     * The six start and end fields hold the midpoints of the two spline points after
     * currentSegment, cached by updateFlyTargets; the fly-through look target slides from start to
     * end as the segment fraction grows.
     */
    private float startX;
    private float endX;
    private float startY;
    private float endY;
    private float startZ;
    private float endZ;
    /**
     * Upper bound on the length of the fly-through velocity vector (velocityX, velocityZ).
     */
    private float maxSpeed;
    /**
     * Spline segment the fly-through camera is on; passing the last one resets it to 0 and
     * switches gameState to racing.
     */
    public int currentSegment;
    /**
     * When false, loadSpline skips the file and relies on splinePoints being set already.
     */
    private boolean loadSplineFile;
    
// HUD / gauge
    private Group speedGauge;
    /**
     * Child 1 of the gauge group; it is rotated about the negative Y axis by needleAngle each HUD
     * frame.
     */
    private Mesh needleMesh;
    /**
     * Smoothed needle rotation in degrees; its target is 260 at the player's top speed.
     */
    private float needleAngle;
    
// Menu
    private Image menuBackground;
    /**
     * Created only while paused (states 3 and 4) and released when the menu closes.
     */
    private Menu menu;
    
// Collision / effects
    public Mesh borderMesh;
    /**
     * Model transform for borderMesh; set to identity at construction.
     */
    public Transform borderTransform;
    /**
     * Drawn sliding at the bottom right during the first part of the intro, then dropped once
     * progress passes 0.7.
     */
    private Image transitionImage;
    /**
     * Allocated only when showHud is set; holds the inverted camera projection used to place the
     * gauge.
     */
    private Transform projectionTransform;
    /**
     * Placed at the midpoint between the two colliding cars by applyCollisionResponse.
     */
    public Transform sparkTransform;
    private Sprite3D sparkSprite;
    /**
     * Spun in front of the camera in the second half of the intro; released as soon as racing
     * starts.
     */
    private Mesh introMesh;
    private boolean demoMode;
    public boolean raceFinished;
    /**
     * Reset at the start of each updateOpponents pass, so at most one opponent collision is
     * resolved per pass.
     */
    private boolean hasCollided;

// Scene state
    public HSpeed.GameCanvas canvas;
    /**
     * Starts true; clearFirstFrame turns it off.
     */
    public boolean firstFrame;
    public boolean started;
    public boolean menuRequested;
    /**
     * Queued menu navigation code (1, 2 or 3) passed to menu.navigate on the next update; 0 means
     * nothing queued.
     */
    private int pendingMenuAction;
    /**
     * State machine value read by update and paint: 0 and 1 loading screen, 2 racing, 3 capture
     * menu background, 4 menu shown, 5 intro orbit, 10 fly-through, 11 outro orbit.
     */
    public int gameState;
    /**
     * One array per spline point listing worldMeshes indices to draw while the player is on that
     * segment; indices come from signed bytes in the spline file.
     */
    private int[][] segmentMeshes;
    /**
     * -1 means camera and culling follow the player; any other value names an opponent the camera
     * follows and that is always updated and drawn.
     */
    private int playerCarIndex;
    /**
     * 1 starts the player in lane 2 facing along the spline; -1 starts it in lane 1 turned half a
     * circle.
     */
    private int startDirection;
    private boolean useSegmentCulling;
    /**
     * When set, renderScene fills the screen black before the 3D pass.
     */
    private boolean clearBackground;
    /**
     * Rotation added to the fly-through view, stepping by 90 degrees and wrapping at 360.
     */
    private float spinAngle;
    /**
     * Fly-through velocity; it is subtracted from flyPosition each step and limited to maxSpeed.
     */
    public float velocityX;
    public float velocityZ;
    /**
     * Sizes the border box: half its width is sqrt(trackRadius squared / 2) minus 20.
     */
    public float trackRadius;
    /**
     * Chooses the packed world file with separately loaded textures over the plain .m3g file.
     */
    private boolean useTexturedWorld;

// Visual effect toggles
    public boolean showHud;
    public boolean useBorderMesh;
    public boolean useAltShading;
    public boolean useReflections;
    public boolean translucentBorder;
    public boolean useWheels;
    public boolean useSparkEffect;
    public boolean useTrail;
    public boolean useShadows;

// Track / car interaction
    public float[] interpFactors;
    /**
     * Set to a random 3 to 9 each time the player leaves the ground in camera mode 0.
     */
    public int cameraSpeed;
    /**
     * targetX, targetY and targetZ form a camera point chosen near the next spline point when the
     * player jumps or a move is pending.
     */
    public float targetX;
    public float targetY;
    public float targetZ;
    public boolean airborne;
    /**
     * When set and the player is more than sqrt(200), about 14.1, units from the target in x/z, a
     * new target is picked and the flag cleared.
     */
    public boolean pendingCameraMove;
    /**
     * Cycles 0, 1, 2 to pick one of three 45-pixel-wide spark frames.
     */
    private int sparkFrame;
    /**
     * Cleared at the start of every update and set only by a collision in that update.
     */
    public boolean sparkVisible;
    /**
     * Mirrors key 5 while it is held.
     */
    public boolean lookingBack;
    public boolean alwaysRenderPlayer;
    /**
     * Homogeneous point (x, y, z, w) reused each HUD frame for the gauge position so no array is
     * allocated per frame.
     */
    private float[] clipPoint;
    public boolean flipped;

// Temp vector to avoid allocations
    public float[] scratchVector;

// Transition animation
    public float transitionProgress;

    /**
     * Constructs a new RaceScene with the given rendering mode.
     *
     * @param canvas          the parent game canvas
     * @param renderMode      rendering mode index selecting which visual effects are enabled
     */
    public RaceScene(HSpeed.GameCanvas canvas, int renderMode) {
        // Field defaults are assigned before the render-mode switch so the switch can override
        // them.
        this.demoMode = false;
        this.useSegmentCulling = true;
        this.loadSplineFile = true;

        this.useTexturedWorld = true;
        this.sparkFrame = 0;
        this.sparkTransform = new Transform();
        this.sparkVisible = false;

        this.spinAngle = 0.0F;
        // -1 selects the player as camera subject; the check after the switch depends on this
        // default.
        this.playerCarIndex = -1;

        this.startDirection = 1;
        this.transitionProgress = 0.0F;
        // w is 1 so the projection inverse treats the point as a position.
        this.clipPoint = new float[]{
            -1.0F, -1.0F, 15.0F, 1.0F
        };
        this.scratchVector = new float[3];
        this.introMesh = null;

        this.needleMesh = null;
        this.speedGauge = null;
        this.transitionImage = null;
        this.lookingBack = false;
        this.alwaysRenderPlayer = false;
        this.objectTransform = new Transform();
        this.raceFinished = false;

        this.needleAngle = 0.0F;
        this.hasCollided = false;
        this.currentSegment = 0;
        this.flyPosition = new float[3];
        this.splineSample = new float[3];
        this.velocityX = 0.0F;
        this.velocityZ = 0.0F;

        this.maxSpeed = 50.0F;
        this.trackRadius = 400.0F;

        this.showHud = false;
        this.useBorderMesh = false;

        this.useAltShading = false;

        this.useReflections = false;
        this.useWheels = false;
        this.useSparkEffect = false;
        this.useTrail = false;
        this.useShadows = false;
        this.translucentBorder = false;

        this.flipped = false;
        this.clearBackground = false;

        this.borderMesh = null;
        this.borderTransform = new Transform();

        // Fraction across the track, from the first edge vertex to the second, for lanes 0 to 3;
        // lane 2 sits 0.574 of the way across.
        this.interpFactors = new float[]{0.31640625F, 0.4375F, 0.57421875F, 0.69140625F};

        this.cameraSpeed = 10;
        this.targetX = 0.0F;

        this.airborne = false;

        this.firstFrame = true;
        this.pendingMenuAction = 0;

        this.menuBackground = null;
        this.menuRequested = false;
        this.menu = null;
        // Slots 0 to 2 are filled in load() and indexed by each Racer's index.
        this.carMeshes = new Mesh[3];

        // Demo mode forces mode 0, which leaves every effect flag false.
        if (this.demoMode) {
            renderMode = 0;
        }

        // Mode 1 turns on border box, wheels and trail; mode 2 adds reflections and shadows; mode
        // 3 also adds alt shading; mode 4 is mode 1 with a translucent border. Any other value
        // keeps every effect off.
        switch (renderMode) {
            case 1:
                this.useBorderMesh = true;
                this.useWheels = true;
                this.useTrail = true;
                this.showHud = false;
                break;
            case 2:
                this.useBorderMesh = true;
                this.useReflections = true;
                this.useWheels = true;
                this.useTrail = true;
                this.useShadows = true;
                this.showHud = false;
                break;
            case 3:
                this.useBorderMesh = true;
                this.useAltShading = true;
                this.useReflections = true;
                this.useWheels = true;
                this.useTrail = true;
                this.useShadows = true;
                this.showHud = false;
                break;
            case 4:
                this.useBorderMesh = true;
                this.useWheels = true;
                this.useTrail = true;
                this.translucentBorder = true;
                this.showHud = false;
                break;
            default:
                break;
        }

        // Culling draws meshes keyed to the player's segment, so it is disabled when the camera
        // follows an opponent.
        if (this.playerCarIndex != -1) {
            this.useSegmentCulling = false;
        }

        // canvas must be stored before loadSpline, because the spline file path is built from
        // canvas.index and canvas.level.
        this.canvas = canvas;
        loadSpline();
    }

    /**
     * Releases all scene resources (meshes, textures, opponents, splines).
     */
    public final void release() {
        // Drops references so their memory can be reclaimed; menu, camera, player and opponents
        // get their own release calls first. opponents must still be allocated here, since the
        // loop reads its length.
        this.segmentMeshes = null;
        this.worldMeshes = null;
        this.borderMesh = null;
        this.borderTransform = null;
        this.interpFactors = null;
        if (this.meshFactory != null) {
            this.meshFactory = null;
        }
        this.menuBackground = null;
        if (this.menu != null) {
            this.menu.release();
            this.menu = null;
        }
        this.carMeshes = null;
        if (this.chaseCamera != null) {
            this.chaseCamera.release();
            this.chaseCamera = null;
        }
        this.splinePoints = null;
        if (this.player != null) {
            this.player.dispose();
            this.player = null;
        }
        this.introMesh = null;
        this.transitionImage = null;
        for (int i = 0; i < this.opponents.length; ++i) {
            if (this.opponents[i] != null) {
                this.opponents[i].release();
                this.opponents[i] = null;
            }
        }
        this.opponents = null;
    }

    /**
     * Loads 3D assets (cars, world, HUD) and starts the appropriate game state.
     */
    public final void load() {
        // The intro orbit (5) follows loading unless demo mode switches to the fly-through (10).
        int newGameState = 5;
        try {
            this.renderer = Graphics3D.getInstance();

            this.canvas.loadingText = "Loading trafic";

            // Each car takes the first object in its loaded file, then its first texture gets a
            // separately loaded RGBA image; slot order 0, 1, 2 is the index Racer uses.
            this.carMeshes[0] = (Mesh) Loader.load(this.canvas.readResource("/cars/carrera/carrera2.cc"), 0)[0];
            this.carMeshes[0].getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGBA, this.canvas.loadImage("/cars/carrera/txt.cc")));
            this.carMeshes[1] = (Mesh) Loader.load(this.canvas.readResource("/cars/f50/f502.cc"), 0)[0];
            this.carMeshes[1].getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGBA, this.canvas.loadImage("/cars/f50/txt.cc")));
            this.carMeshes[2] = (Mesh) Loader.load(this.canvas.readResource("/cars/meren/meren2.cc"), 0)[0];
            this.carMeshes[2].getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGBA, this.canvas.loadImage("/cars/meren/txt.cc")));
            this.introMesh = (Mesh) Loader.load(this.canvas.readResource("/1232.cc"), 0)[0];

            // Alpha writes and depth testing are turned off on the needle so it is drawn over
            // whatever is already in the frame.
            this.speedGauge = (Group) Loader.load(this.canvas.readResource("/speed2.cc"), 0)[0];
            this.needleMesh = (Mesh) this.speedGauge.getChild(1);
            this.needleMesh.getAppearance(0).getCompositingMode().setAlphaWriteEnable(false);
            this.needleMesh.getAppearance(0).getCompositingMode().setDepthTestEnable(false);

            // Collects garbage between loading stages so freed loader data does not pile up before
            // the world is read.
            HSpeed.GameCanvas.collectAndSleep();

            this.canvas.loadingText = "Loading world";

            World world;

            // The textured branch fills the texture objects with user IDs 1 and 2 in the world
            // file with an RGB and an RGBA image from the same world folder.
            if (this.useTexturedWorld) {
                world = (World) Loader.load(this.canvas.readResource("/w" + this.canvas.index + "/t" + this.canvas.level + ".cc"), 0)[0];

                ((Texture2D) world.find(1)).setImage(new Image2D(Image2D.RGB, this.canvas.loadImage("/w" + this.canvas.index + "/r.cc")));
                ((Texture2D) world.find(2)).setImage(new Image2D(Image2D.RGBA, this.canvas.loadImage("/w" + this.canvas.index + "/t.cc")));
            } else {
                world = (World) Loader.load("/w" + this.canvas.index + "/t" + this.canvas.level + ".m3g")[0];
            }

            // The cast assumes every child of the World is a Mesh; any other node throws, and the
            // catch below turns that into an exit.
            this.worldMeshes = new Mesh[world.getChildCount()];

            for (int i = 0; i < this.worldMeshes.length; ++i) {
                this.worldMeshes[i] = (Mesh) world.getChild(i);
            }

            this.meshFactory = new MeshFactory();

            // Additive alpha blending means dark spark pixels leave the scene behind them
            // unchanged.
            if (this.useSparkEffect) {
                Image2D image2d = new Image2D(Image2D.RGBA, Image.createImage("/spark.png"));
                Appearance appearance = new Appearance();
                CompositingMode compositingMode = new CompositingMode();
                compositingMode.setBlending(CompositingMode.ALPHA_ADD);
                appearance.setCompositingMode(compositingMode);
                appearance.setLayer(50);
                this.sparkSprite = new Sprite3D(false, image2d, appearance);
            }

            this.canvas.loadingText = "Loading camera";

            // initScene must run before spawnCars, which calls chaseCamera.setCameraTarget.
            initScene();

            this.canvas.loadingText = "Loading cars";

            // Opponents are spawned into the array loadSpline allocated in the constructor.
            spawnCars();
            this.transitionImage = this.canvas.loadImage("/mimi.cc");

            if (this.showHud) {
                this.projectionTransform = new Transform();
            }
        } catch (Exception e) {
            // loadingText still names the stage that failed, so the log shows where loading
            // stopped before the application exits.
            System.out.println("Loader: " + e + this.canvas.loadingText);
            this.canvas.midlet.exit();
        }

        this.canvas.loadingText = "Cleaning memory";

        HSpeed.GameCanvas.collectAndSleep();

        // The fly-through starts over the centre of spline point 0 with look targets cached for
        // the next two points.
        if (this.demoMode) {
            this.flyPosition[0] = segmentMidpoint(0, 0);
            this.flyPosition[1] = segmentMidpoint(1, 0);
            this.flyPosition[2] = segmentMidpoint(2, 0);
            updateFlyTargets();
            newGameState = 10;
        }

        this.gameState = newGameState;
    }

    /**
     * Builds the textured box mesh drawn around the scene in place of a cleared background.
     */
    private void buildBorderMesh() {
        // With trackRadius 400: sqrt(160000 / 2) = 282.84, minus 20 gives 262.84; divided by 4
        // this is the position scale, so the box spans ±262.84 in x and z and ±131.42 in y.
        float radius = (float) Math.sqrt((this.trackRadius * this.trackRadius / 2.0F)) - 20.0F;
        // 24 vertices for five strips: vertices 0 to 5 are the z = -4 and x = -4 walls, 6 to 11
        // the z = 4 and x = 4 walls, 12 to 19 the two halves of the top at y = 2, and 20 to 23 the
        // bottom at y = -2.
        short[] positions = {
            4, 2, -4,
            4, -2, -4,
            -4, 2, -4,
            -4, -2, -4,
            -4, 2, 4,
            -4, -2, 4,
            -4, 2, 4,
            -4, -2, 4,
            4, 2, 4,
            4, -2, 4,
            4, 2, -4,
            4, -2, -4,
            -4, 2, 4,
            4, 2, 4,
            -4, 2, 0,
            4, 2, 0,
            -4, 2, 0,
            4, 2, 0,
            -4, 2, -4,
            4, 2, -4,
            -4, -2, -4,
            4, -2, -4,
            -4, -2, 4,
            4, -2, 4
        };

        // Three short components per vertex; the scale passed to setPositions turns ±4 units into
        // world size.
        VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
        positionArray.set(0, positions.length / 3, positions);
        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positionArray, radius / 4.0F, null);

        short[] texCoords = {
            0, 64, 0, 160, 128, 64, 128, 160, 256, 64, 256, 160,
            0, 160, 0, 256, 128, 160, 128, 256, 256, 160, 256, 256,
            128, 0, 256, 0, 128, 64, 256, 64,
            0, 0, 128, 0, 0, 64, 128, 64,
            0, 214, 256, 214, 0, 256, 256, 256
        };
        VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
        texCoordArray.set(0, texCoords.length / 2, texCoords);

        // 1/256 maps texel values 0 to 256 into 0 to 1, so the texture is carved into regions such
        // as the top strip of 256 by 64.
        vertexBuffer.setTexCoords(0, texCoordArray, 0.00390625F, null);

        // Strip lengths 6+6+4+4+4 add up to the 24 indices, one per vertex in order.
        int[] stripLengths = {
            6, 6, 4, 4, 4
        };
        int[] indices = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23
        };
        TriangleStripArray strips = new TriangleStripArray(indices, stripLengths);
        Appearance appearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setPerspectiveCorrectionEnable(true);
        // Culling is off so the faces stay visible from inside the box, where the camera sits.
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        appearance.setPolygonMode(polygonMode);
        CompositingMode compositingMode = new CompositingMode();
        appearance.setCompositingMode(compositingMode);

        // A failed background image load is only logged; the mesh is then built without a texture.
        try {
            Image2D image = new Image2D(Image2D.RGB, this.canvas.loadImage("/w" + this.canvas.index + "/bg.cc"));
            Texture2D texture = new Texture2D(image);
            texture.setBlending(Texture2D.FUNC_REPLACE);
            appearance.setTexture(0, texture);
        } catch (Exception e) {
            System.out.println("qwe " + e);
        }

        this.borderMesh = new Mesh(vertexBuffer, strips, appearance);
        // The compositing mode is held by reference, so setting blending after the mesh is built
        // still takes effect; the translucent mode draws at 30% alpha, the other overwrites the
        // frame.
        if (this.translucentBorder) {
            this.borderMesh.setAlphaFactor(0.3F);
            compositingMode.setBlending(CompositingMode.ALPHA);
        } else {
            compositingMode.setBlending(CompositingMode.REPLACE);
        }
    }

    /**
     * Gets the center coordinate of a spline point.
     *
     * @param i the axis index (0=x, 1=y, 2=z)
     * @param t the spline point index
     * @return the center value between the two lateral offsets
     */
    public final float segmentMidpoint(int i, int t) {
        // Halfway between the two edge vertices of the point: edges 10 and 30 give 10 + 20 / 2 =
        // 20.
        return this.splinePoints[i][t * 2] + (this.splinePoints[i][t * 2 + 1] - this.splinePoints[i][t * 2]) / 2.0F;
    }

    /**
     * Gets the coordinate of a lane at a spline point.
     *
     * @param axis     the axis index
     * @param segment  the spline point index
     * @param laneIdx  the lane index (0-3, uses precomputed interpolation factors)
     * @return the coordinate for that lane
     */
    public final float getLaneCoord(int axis, int segment, int laneIdx) {
        // laneIdx must be 0 to 3; with edges 10 and 30, lane 0 gives 10 + 20 × 0.316 = 16.33 and
        // lane 3 gives 23.83.
        return this.splinePoints[axis][segment * 2] + (this.splinePoints[axis][segment * 2 + 1] - this.splinePoints[axis][segment * 2]) * this.interpFactors[laneIdx];
    }

    /**
     * Gets a linearly interpolated coordinate between the left and right lateral offsets.
     *
     * @param axis     the axis index
     * @param segment  the spline point index
     * @param t        the interpolation factor (0.0 = first offset, 1.0 = second offset)
     * @return the interpolated coordinate
     */
    private float getAcross(int axis, int segment, float t) {
        // Same interpolation with a free factor; t 0.9 on edges 10 and 30 gives 28.
        return this.splinePoints[axis][segment * 2] + (this.splinePoints[axis][segment * 2 + 1] - this.splinePoints[axis][segment * 2]) * t;
    }

    /**
     * Creates and positions the player car at the start line and spawns AI opponents.
     */
    private void spawnCars() {
        // The player car reads scene fields such as the spline through this reference.
        this.player = new Car(this);
        int laneIdx = 2;
        if (this.startDirection == -1) {
            laneIdx = 1;
        }
        this.player.setPosition(getLaneCoord(0, 0, laneIdx), getLaneCoord(1, 0, laneIdx), getLaneCoord(2, 0, laneIdx));
        // Heading is the angle MathUtilsKt.atan2 returns for the vector from spline point 1 to
        // point 0 in the chosen lane, less a quarter turn.
        this.player.heading = (float) (MathUtilsKt.atan2(getLaneCoord(2, 0, laneIdx) - getLaneCoord(2, 1, laneIdx), getLaneCoord(0, 0, laneIdx) - getLaneCoord(0, 1, laneIdx)) - Math.toRadians(90.0D));
        
        if (this.startDirection == -1) {
            // A reversed start turns the car half a circle.
            this.player.heading = (float) (this.player.heading + Math.PI);
        }

        // Camera target is 30 units above the centre of the last spline point.
        int segCount = this.segmentCount - 1;
        this.chaseCamera.setCameraTarget(segmentMidpoint(0, segCount), segmentMidpoint(1, segCount) + 30.0F, segmentMidpoint(2, segCount));

        for (int i = 0; i < this.opponentCount; ++i) {
            // The car model index is a random float scaled by the mesh count and truncated, and
            // the lane is scaled by 4 the same way; the extra call discards one random value.
            this.opponents[i] = new Racer(this, (int) (MathUtilsKt.nextRandomFloat() * this.carMeshes.length));
            this.opponents[i].rank = i;
            this.opponents[i].lane = (int) (MathUtilsKt.nextRandomFloat() * 4.0F);
            MathUtilsKt.nextRandomFloat();
            // Lanes 0 and 1 carry traffic in the opposite direction (-1).
            if (this.opponents[i].lane <= 1) {
                this.opponents[i].direction = -1;
            }

            // Opponents are spread evenly by integer division: 20 segments and 10 opponents put
            // opponent i at segment 2i. The one at segment 0 is forced forward into lane 3, beside
            // the player's lane 2.
            this.opponents[i].segment = i * this.segmentCount / this.opponentCount;
            if (this.opponents[i].segment == 0) {
                this.opponents[i].direction = 1;
                this.opponents[i].lane = 3;
            }

            this.opponents[i].setPosition(getLaneCoord(0, i * this.segmentCount / this.opponentCount, this.opponents[i].lane), getLaneCoord(1, i * this.segmentCount / this.opponentCount, this.opponents[i].lane), getLaneCoord(2, i * this.segmentCount / this.opponentCount, this.opponents[i].lane));
        }

        // Aiming runs only after every opponent is placed.
        for (int i = 0; i < this.opponentCount; ++i) {
            this.opponents[i].aimAhead(1, false);
        }

        // One update outside demo mode makes player and opponents ready before the first frame.
        if (!this.demoMode) {
            updateOpponents();
        }
    }

    /**
     * Loads spline track data and the world meshes of each segment from the resource file.
     */
    private void loadSpline() {
        // File layout: a short count, then count floats each for x, y and z, then count / 2
        // records of a byte length followed by that many byte mesh indices, read as signed so they
        // must stay at most 127.
        if (this.loadSplineFile) {
            InputStream resourceStream = this.getClass().getResourceAsStream("/w" + this.canvas.index + "/t" + this.canvas.level + ".c");
            DataInputStream stream = new DataInputStream(resourceStream);

            try {
                short count = stream.readShort();
                this.splinePoints = new float[3][count];

                int i;
                int j;
                for (i = 0; i < 3; ++i) {
                    for (j = 0; j < count; ++j) {
                        this.splinePoints[i][j] = stream.readFloat();
                    }
                }

                // One mesh list per spline point, since two floats per axis make one point.
                this.segmentMeshes = new int[count / 2][];

                for (i = 0; i < count / 2; ++i) {
                    j = stream.readByte();
                    this.segmentMeshes[i] = new int[j];

                    for (int k = 0; k < j; ++k) {
                        this.segmentMeshes[i][k] = stream.readByte();
                    }
                }

                stream.close();
            } catch (Exception e) {
                // A read failure is only logged; whatever arrays were filled remain in place.
                System.out.println("LoadSpline: " + e);
            }
        }

        // For example 40 floats per axis give 20 spline points and 10 opponents.
        this.segmentCount = this.splinePoints[0].length / 2;
        this.opponents = new Racer[this.segmentCount / 2];
        this.opponentCount = this.opponents.length;
    }

    /**
     * Initializes the camera, background, border mesh, and clear color.
     */
    private void initScene() {
        // Camera is sized to the canvas screen.
        this.chaseCamera = new ChaseCamera(this.canvas.screenWidth, this.canvas.screenHeight, this);
        this.background = new Background();

        // With the border box, colour clearing is turned off because the box fills the view; clear
        // still resets depth.
        if (this.useBorderMesh) {
            buildBorderMesh();
            this.background.setColorClearEnable(false);
        } else {
            // Without the border box the background is an opaque colour; outside demo mode an
            // image from the resources is tiled horizontally and bordered vertically, cropped to
            // the screen.
            this.background.setColor(0xFF000000);
            if (!this.demoMode) {
                this.background.setColor(0xFF2B311B);

                try {
                    Image2D image = new Image2D(Image2D.RGB, this.canvas.readResource("/v.clss"));
                    this.background.setImage(image);
                    this.background.setCrop(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    this.background.setImageMode(Background.REPEAT, Background.BORDER);
                } catch (Exception e) {
                    System.out.println("Back:" + e);
                }
            }
        }
    }

    /**
     * Toggles the pause menu on and off.
     */
    private void toggleMenu() {
        // From racing, a screen-sized image and a three-item menu are created and the state
        // becomes 3 so the next paint renders the scene into that image; from 3 or 4 the menu is
        // dropped and racing resumes; other states are ignored.
        switch (this.gameState) {
            case 2:
                this.menuBackground = Image.createImage(this.canvas.screenWidth, this.canvas.screenHeight);
                this.menu = new Menu(new String[]{"Back", "Main Menu", "Exit"}, 3, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                this.gameState = 3;
                break;
            case 3:
            case 4:
                this.menuBackground = null;
                this.menu.release();
                this.menu = null;
                HSpeed.GameCanvas.collectAndSleep();
                this.gameState = 2;
                break;
            default:
        }
    }

    /**
     * Main rendering method — draws the 3D scene, menu, loading screen, and effects.
     *
     * @param g the Graphics context to render into
     */
    public final synchronized void paint(Graphics g) {
        // States 0 and 1 show the canvas loading screen only.
        if (this.gameState == 0 || this.gameState == 1) {
            this.canvas.drawLoading(g);
            return;
        }

        // State 10 renders each world mesh alone into a 20 by 20 image through the fly-through
        // camera and prints currentSegment with the index of every mesh that leaves any pixel
        // differing from opaque black; only the last mesh's image reaches the screen.
        if (this.gameState == 10) {
            Image canvas = Image.createImage(20, 20);

            for (int i = 0; i < this.worldMeshes.length; ++i) {
                Graphics graphics = canvas.getGraphics();
                Graphics3D renderer = Graphics3D.getInstance();

                try {
                    renderer.bindTarget(graphics, true, 0);
                    renderer.setViewport(0, 0, 20, 20);
                    renderer.clear(this.background);
                    // objectTransform holds the fly-through look-at built in update, used here as
                    // the camera transform.
                    renderer.setCamera(this.chaseCamera.camera, this.objectTransform);
                    renderer.render(this.worldMeshes[i], null);
                } catch (Exception e) {
                    System.out.println("Paint error: " + e);
                } finally {
                    renderer.releaseTarget();
                }

                int[] pixels = new int[400];
                canvas.getRGB(pixels, 0, 20, 0, 0, 20, 20);
                boolean renderCanvas = false;

                for (int i2 = 0; i2 < pixels.length; ++i2) {
                    if (pixels[i2] != 0xFF000000) {
                        renderCanvas = true;
                        break;
                    }
                }

                if (renderCanvas) {
                    System.out.println(this.currentSegment + " : " + i);
                }
            }

            g.drawImage(canvas, 0, 0, 0);
        } else if (this.gameState == 2 || this.gameState == 5 || this.gameState == 11) {
            // Drops the canvas background image once the 3D view is drawn.
            if (this.canvas.background != null) {
                this.canvas.background = null;
            }

            renderScene(g);
        } else if (this.gameState == 3) {
            // State 3 renders the scene once into the menu image and moves to 4, where that frozen
            // picture is drawn under the menu each frame instead of a new 3D pass.
            renderScene(this.menuBackground.getGraphics());
            this.gameState = 4;
        } else if (this.gameState == 4) {
            g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.menu.draw(g, this.canvas.timeScale, this.canvas.screenWidth, this.canvas.screenHeight);
        }
    }

    /**
     * Renders the 3D world viewport (track, cars, effects, HUD) into the Graphics context.
     *
     * @param g the Graphics context to render into
     */
    private void renderScene(Graphics g) {
        int xOffset = 0;
        if (this.clearBackground) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        }

        Graphics3D renderer = this.renderer;

        try {
            // The depth buffer is enabled; releaseTarget in finally always unbinds, even when
            // rendering throws.
            renderer.bindTarget(g, true, 0);
            
            renderer.clear(this.background);
            
            renderer.setCamera(this.chaseCamera.camera, this.chaseCamera.transform);
            // The border box is drawn before the world so track geometry covers it.
            if (this.useBorderMesh) {
                renderer.render(this.borderMesh, this.borderTransform);
            }

            int i;
            // With culling only the meshes listed for the player's segment are drawn; otherwise
            // every world mesh is.
            if (this.useSegmentCulling) {
                for (i = 0; i < this.segmentMeshes[this.player.segmentIndex].length; ++i) {
                    renderer.render(this.worldMeshes[this.segmentMeshes[this.player.segmentIndex][i]], null);
                }
            } else {
                for (i = 0; i < this.worldMeshes.length; ++i) {
                    renderer.render(this.worldMeshes[i], null);
                }
            }

            // Skid marks are drawn at the four wheel transforms while the car skids on the ground
            // and is itself visible; camera mode 1 hides the player unless alwaysRenderPlayer is
            // set.
            if ((this.player.lateralSkid || this.player.longitudinalSkid) && !this.player.inAir && (this.chaseCamera.mode != 1 || this.alwaysRenderPlayer)) {
                renderer.render(this.player.skidMarkMesh, this.player.frontLeftTransform);
                renderer.render(this.player.skidMarkMesh, this.player.frontRightTransform);
                renderer.render(this.player.skidMarkMesh, this.player.rearLeftTransform);
                renderer.render(this.player.skidMarkMesh, this.player.rearRightTransform);
            }

            if (this.chaseCamera.mode != 1 || this.alwaysRenderPlayer) {
                renderer.render(this.player.carRoot, this.player.bodyTransform);
            }

            // Only active opponents, or the followed one, are drawn; each Racer's matrix is copied
            // into the shared objectTransform first.
            for (i = 0; i < this.opponentCount; ++i) {
                if (this.opponents[i].active || i == this.playerCarIndex) {
                    this.objectTransform.set(this.opponents[i].matrix);
                    renderer.render(this.carMeshes[this.opponents[i].index], this.objectTransform);
                }
            }

            if (this.useSparkEffect && this.sparkVisible) {
                // Frames sit side by side in the sprite image, so frame 0, 1, 2 crops x = 0, 45,
                // 90; one frame advances per painted frame.
                this.sparkSprite.setCrop(this.sparkFrame * 45, 0, 45, 37);
                renderer.render(this.sparkSprite, this.sparkTransform);
                ++this.sparkFrame;
                if (this.sparkFrame > 2) {
                    this.sparkFrame = 0;
                }
            }

            // The gauge anchor (-7, -7, 10, 1) goes through the inverse projection into camera
            // space, and the gauge is drawn at that point relative to the camera using result
            // components 0, 1 and 3.
            if (this.gameState == 2 && this.showHud) {
                this.clipPoint[0] = -7.0F;
                this.clipPoint[1] = -7.0F;
                this.clipPoint[2] = 10.0F;
                this.clipPoint[3] = 1.0F;
                this.chaseCamera.camera.getProjection(this.projectionTransform);
                this.projectionTransform.invert();
                this.projectionTransform.transform(this.clipPoint);
                this.objectTransform = new Transform(this.chaseCamera.transform);
                this.objectTransform.postTranslate(this.clipPoint[0], this.clipPoint[1], this.clipPoint[3]);
                // The needle eases toward speed × 260 / topSpeed: at half top speed the target is
                // 130, and from 0 with timeScale 0.1 it moves 0.7 of the gap to 91.
                this.needleAngle += (this.player.speed * 260.0F / this.player.topSpeed - this.needleAngle) * this.canvas.timeScale * 7.0F;
                this.needleMesh.setOrientation(this.needleAngle, 0.0F, -1.0F, 0.0F);
                renderer.render(this.speedGauge, this.objectTransform);
            }

            // In the second half of the intro the intro mesh turns with progress: at 0.8 it is
            // rotated (0.3 / 0.6) × 360 = 180 degrees.
            if (this.gameState == 5 && this.transitionProgress > 0.5F) {
                this.objectTransform = new Transform(this.chaseCamera.transform);
                this.objectTransform.postRotate((this.transitionProgress - 0.5F) / 0.6F * 360.0F, 0.0F, 1.0F, 0.0F);
                renderer.render(this.introMesh, this.objectTransform);
            }

            // The shade mesh sits one unit in front of the camera whenever the camera reports
            // shading.
            if (this.chaseCamera.shaded) {
                this.objectTransform = new Transform(this.chaseCamera.transform);
                this.objectTransform.postTranslate(0.0F, 0.0F, -1.0F);
                renderer.render(this.chaseCamera.shadeMesh, this.objectTransform);
            }
        } catch (Exception e) {
            System.out.println("Paint error: " + e);
        } finally {
            renderer.releaseTarget();
        }

        // The slide uses s = progress / 0.7: below 0.3 the image slides in from 111 pixels right
        // of the right edge, above 0.7 it slides back out, and in between it rests at the edge;
        // progress 0.105 gives s 0.15 and an offset of 55.
        if (this.gameState == 5 && this.transitionProgress < 0.7F) {
            xOffset = this.canvas.screenWidth;
            if (this.transitionProgress / 0.7F < 0.3F) {
                xOffset = (int) (xOffset + (111.0F - this.transitionProgress / 0.7F / 0.3F * 111.0F));
            } else if (this.transitionProgress / 0.7F > 0.7F) {
                xOffset = (int) (xOffset + ((this.transitionProgress / 0.7F - 0.7F) / 0.3F * 111.0F));
            }

            g.drawImage(this.transitionImage, xOffset, this.canvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (this.transitionImage != null) {
            this.transitionImage = null;
        }
    }

    /**
     * Updates the player car, activates opponents near the player's segment
     * and checks the nearby ones for collisions.
     */
    private void updateOpponents() {
        // The player is updated first so segmentIndex is current for the window tests below.
        this.player.update();
        this.hasCollided = false;
        for (int i = 0; i < this.opponentCount; ++i) {
            // The segment delta is a plain difference, not wrapped at the track end; forward
            // opponents from 1 behind to 2 ahead and reverse ones from 0 to 3 ahead get a full
            // update, for example delta 2 for a forward opponent at segment 7 with the player at
            // 5.
            int segmentDelta = this.opponents[i].segment - this.player.segmentIndex;
            if (segmentDelta >= -1 && segmentDelta <= 2 && this.opponents[i].direction == 1
                    || segmentDelta >= 0 && segmentDelta <= 3 && this.opponents[i].direction == -1
                    || i == this.playerCarIndex) {
                this.opponents[i].update(true);
                // A collision is tested only before any this pass, with heights within 1, lanes at
                // most 1 apart, and the opponent on the player's segment (forward) or one ahead
                // (reverse).
                if (!this.hasCollided && Math.abs(this.opponents[i].position[1] - this.player.position[1]) <= 1.0F
                        && Math.abs(this.opponents[i].lane - this.player.lane) <= 1
                        && (segmentDelta == 0 && this.opponents[i].direction == 1 || segmentDelta == 1 && this.opponents[i].direction == -1)) {
                    checkCollision(this.opponents[i]);
                }
            } else {
                this.opponents[i].update(false);
            }
        }
        // Runs after collisions, which may have moved posX and posZ; posZ is negated to match the
        // car's track convention.
        this.player.updateOnTrack(this.player.posX, -this.player.posZ);
        this.player.updateVisuals();
    }

    /**
     * Detects and resolves collisions between the player car and an opponent.
     * Each car is approximated by a front and a rear circle; the pairs are tested in turn.
     *
     * @param other the opponent Racer to check against
     */
    private void checkCollision(Racer other) {
        // Each car is two circles of radius 0.6 × width, offset ±0.6 × (length − width) along its
        // heading; width 2 and length 5 give radius 1.2 and offset 1.8. The four circle pairs are
        // tried in order and only the first overlap is resolved.
        float rx = 0.6F;
        float px = this.player.position[0];
        float pz = this.player.position[2];
        float pr = this.player.carWidth * rx;
        float pxo = this.player.sinHeading * (this.player.carLength - this.player.carWidth) * rx;
        float pzo = -this.player.cosHeading * (this.player.carLength - this.player.carWidth) * rx;
        float ox = other.position[0];
        float oz = other.position[2];
        float or = other.carWidth * rx;
        float oxo = other.heading[0] * (other.carLength - other.carWidth) * rx;
        float ozo = other.heading[2] * (other.carLength - other.carWidth) * rx;

        if (circlesOverlap(px + pxo, pz + pzo, pr, ox - oxo, oz - ozo, or)) {
            this.applyCollisionResponse(other, px + pxo, pz + pzo, pr, pxo, pzo, ox - oxo, oz - ozo, or, -oxo, -ozo);
        } else if (circlesOverlap(px + pxo, pz + pzo, pr, ox + oxo, oz + ozo, or)) {
            this.applyCollisionResponse(other, px + pxo, pz + pzo, pr, pxo, pzo, ox + oxo, oz + ozo, or, oxo, ozo);
        } else if (circlesOverlap(px - pxo, pz - pzo, pr, ox + oxo, oz + ozo, or)) {
            this.applyCollisionResponse(other, px - pxo, pz - pzo, pr, -pxo, -pzo, ox + oxo, oz + ozo, or, oxo, ozo);
        } else if (circlesOverlap(px - pxo, pz - pzo, pr, ox - oxo, oz - ozo, or)) {
            this.applyCollisionResponse(other, px - pxo, pz - pzo, pr, -pxo, -pzo, ox - oxo, oz - ozo, or, -oxo, -ozo);
        }
    }

    /**
     * Checks if two circles (bounding radii) overlap based on distance.
     *
     * @param x1 X position of first circle center
     * @param z1 Z position of first circle center
     * @param r1 radius of first circle
     * @param x2 X position of second circle center
     * @param z2 Z position of second circle center
     * @param r2 radius of second circle
     * @return true if the circles are overlapping
     */
    private static boolean circlesOverlap(float x1, float z1, float r1, float x2, float z2, float r2) {
        // Touching counts as overlap: centres 3 apart with radii 1.2 each give 3 > 2.4, so no
        // overlap.
        float dx = x2 - x1;
        float dz = z2 - z1;
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        return dist <= r1 + r2;
    }

    /**
     * Applies a 2D collision response between the player and a racer.
     * Rewinds both cars until they separate (at most by the longest frame step, 2), then resolves velocities, positions, and optional spark effect.
     *
     * @param other   the opponent Racer involved in the collision
     * @param px      player circle center X
     * @param pz      player circle center Z
     * @param pr      player circle radius
     * @param pxo     player X offset of the circle from the car center
     * @param pzo     player Z offset of the circle from the car center
     * @param ox      other circle center X
     * @param oz      other circle center Z
     * @param or      other circle radius
     * @param oxo     other X offset of the circle from the car center
     * @param ozo     other Z offset of the circle from the car center
     */
    private void applyCollisionResponse(Racer other, float px, float pz, float pr, float pxo, float pzo, float ox, float oz, float or, float oxo, float ozo) {
        // The player's Z velocity is negated into the opponent's convention here and negated back
        // when stored.
        float vpx0 = this.player.velocityX;
        float vpz0 = -this.player.velocityZ;
        float vox0 = other.velocityX;
        float voz0 = other.velocityZ;
        boolean knockedOut = false;
        // Damage is relative speed / 60, so a 30-unit closing speed costs 0.5 health; the yaw kick
        // grows by the same speed.
        float relSpeed = (float) Math.sqrt((vpx0 - vox0) * (vpx0 - vox0) + (vpz0 - voz0) * (vpz0 - voz0));

        other.health -= relSpeed / 60.0F;
        // The kick's sign depends on the player being in lane 2 or 3 and on which car has the
        // larger distanceSquared.
        if (this.player.lane > 1 && this.player.distanceSquared > other.distanceSquared) {
            other.targetYaw -= relSpeed;
        } else {
            other.targetYaw += relSpeed;
        }

        // An opponent is knocked out only when its health drops below 0 while in phase 0: it goes
        // to phase 2, takes the player's velocity and gets an upward velocity of a quarter of that
        // speed, which the bounce below leaves in place.
        if (other.health < 0.0F && other.phase == 0) {
            knockedOut = true;
            other.phase = 2;
            other.velocityX = vpx0;
            other.velocityZ = vpz0;
            other.verticalVelocity = (float) Math.sqrt(other.velocityX * other.velocityX + other.velocityZ * other.velocityZ) * 0.25F;
        }

        float restitution = 0.5F;
        float t = 0.0F;
        float minDist = (pr + or) * (pr + or);

        // Both circles are rewound along their velocities in steps of 0.001 until the centres are
        // farther apart than the radius sum or t passes 2, about 2001 steps at most.
        while (true) {
            float sdx = px - vpx0 * t - (ox - vox0 * t);
            float sdz = pz - vpz0 * t - (oz - voz0 * t);
            if (sdx * sdx + sdz * sdz > minDist || t > 2.0F) {
                // Removing each circle's offset from its rewound centre gives the car centres at
                // the moment of separation.
                float cpx = px - (vpx0 * t + pxo);
                float cpz = pz - (vpz0 * t + pzo);
                float cox = ox - (vox0 * t + oxo);
                float coz = oz - (voz0 * t + ozo);
                if (this.useSparkEffect) {
                    // The spark sits halfway between the two car centres, at the average of their
                    // heights.
                    float sparkX = cpx + (cox - cpx) / 2.0F;
                    float sparkY = this.player.position[1] + (other.position[1] - this.player.position[1]) / 2.0F;
                    float sparkZ = cpz + (coz - cpz) / 2.0F;
                    this.sparkTransform.setIdentity();
                    this.sparkTransform.postTranslate(sparkX, sparkY, sparkZ);
                    this.sparkVisible = true;
                }

                // The collision normal points from the player's centre to the opponent's;
                // velocities are split into normal and tangent parts along it.
                float collDirX = cox - cpx;
                float collDirZ = coz - cpz;
                float mag = (float) Math.sqrt(collDirX * collDirX + collDirZ * collDirZ);
                float nx = collDirX / mag;
                float nz = collDirZ / mag;
                float vpNormal = vpx0 * nx + vpz0 * nz;
                float vpTangent = -vpx0 * nz + vpz0 * nx;
                float voNormal = vox0 * nx + voz0 * nz;
                float voTangent = -vox0 * nz + voz0 * nx;
                // Only the normal parts exchange momentum, with restitution 0.5. With equal
                // masses, player 10 and opponent 0 become 10 + 1.5 × (0 − 10) / 2 = −5 and 0 + 1.5
                // × 10 / 2 = 7.5.
                float vpNormalAfter = vpNormal + (1.0F + restitution) * (voNormal - vpNormal) / (1.0F + this.player.mass / other.mass);
                float voNormalAfter = voNormal + (1.0F + restitution) * (vpNormal - voNormal) / (1.0F + other.mass / this.player.mass);
                // Normal and tangent parts are rotated back to world x/z.
                float vpxAfter = vpNormalAfter * nx - vpTangent * nz;
                float vpzAfter = vpNormalAfter * nz + vpTangent * nx;
                float voxAfter = voNormalAfter * nx - voTangent * nz;
                float vozAfter = voNormalAfter * nz + voTangent * nx;
                // Each car moves forward from its separated centre by t along its new velocity, so
                // the pair ends apart on the bounced paths.
                float collPlayerX = cpx + vpxAfter * t;
                float collPlayerZ = cpz + vpzAfter * t;
                float collOtherX = cox + voxAfter * t;
                float collOtherZ = coz + vozAfter * t;

                this.player.position[0] = collPlayerX;
                this.player.position[2] = collPlayerZ;
                this.player.velocityX = vpxAfter;
                this.player.velocityZ = 0.0F - vpzAfter;
                other.position[0] = collOtherX;
                other.position[2] = collOtherZ;

                if (!knockedOut) {
                    other.velocityX = voxAfter;
                    other.velocityZ = vozAfter;
                }

                // posX and posZ are kept in step with position, with Z negated, for updateOnTrack.
                this.player.posX = this.player.position[0];
                this.player.posZ = 0 - this.player.position[2];
                this.hasCollided = true;
                return;
            }
            t += 0.001F;
        }
    }

    /**
     * Clears the first-frame flag.
     */
    public final void clearFirstFrame() {
        // Only the first call changes anything.
        if (this.firstFrame) {
            this.firstFrame = false;
        }
    }

    /**
     * Processes key input for the pause menu, camera mode and music.
     */
    private void handleInput() {
        // Key slots: 5 held looks back, 6 cycles music volume, 7 cycles camera mode while racing,
        // 8 requests the menu while racing or queues action 3 in the menu, 9 queues 3, 0 queues 1,
        // 1 queues 2. One-shot keys are cleared after use so a held key acts once.
        this.lookingBack = this.canvas.keyStates[5];
        if (this.canvas.keyStates[6]) {
            if (this.canvas.music != null) {
                this.canvas.music.cycleVolume();
            }

            this.canvas.keyStates[6] = false;
        }

        if (this.canvas.keyStates[7]) {
            if (this.gameState == 2) {
                this.chaseCamera.nextMode();
            }

            this.canvas.keyStates[7] = false;
        }

        if (this.canvas.keyStates[8]) {
            if (this.gameState == 2) {
                this.menuRequested = true;
                // Dropping all held keys stops driving input from carrying into the pause.
                this.canvas.clearKeys();
            } else if (this.gameState == 4) {
                this.pendingMenuAction = 3;
            }

            this.canvas.keyStates[8] = false;
        }

        if (this.canvas.keyStates[9] && this.gameState == 4) {
            this.pendingMenuAction = 3;
            this.canvas.keyStates[9] = false;
        }

        if (this.canvas.keyStates[0] && this.gameState == 4) {
            this.pendingMenuAction = 1;
            this.canvas.keyStates[0] = false;
        }

        if (this.canvas.keyStates[1] && this.gameState == 4) {
            this.pendingMenuAction = 2;
            this.canvas.keyStates[1] = false;
        }
    }

    /**
     * Main update method called every frame — drives input, physics, camera, transitions, and game flow.
     */
    public final void update() {
        // After raceFinished is set nothing more is updated.
        if (!this.raceFinished) {
            handleInput();
            // Cleared every step so the spark shows only on the step a collision sets it.
            this.sparkVisible = false;

            // The menu toggle runs here rather than in handleInput; a resume request from the menu
            // goes through the same flag.
            if ((this.gameState == 2 || this.gameState == 4) && this.menuRequested) {
                this.menuRequested = false;
                toggleMenu();
            }

            // The outro orbits the player at angle heading − π/2 + 2π × p, radius 70 / (1 + 10p)
            // and height 20 − 20p; p = 1 gives radius 6.36 at car height, p = 0.5 gives 11.67 and
            // 10 above. p falls by 0.12 × timeScale per step and the race ends below 0.5.
            if (this.gameState == 11) {
                updateOpponents();
                this.chaseCamera.cameraX = this.player.position[0] + (float) Math.sin(this.player.heading - 1.5707963267948966D + 6.283185307179586D * this.transitionProgress) * 70.0F / (1.0F + this.transitionProgress * 10.0F);
                this.chaseCamera.cameraY = this.player.position[1] + 20.0F - 20.0F * this.transitionProgress;
                this.chaseCamera.cameraZ = this.player.position[2] + (float) Math.cos(this.player.heading - 1.5707963267948966D + 6.283185307179586D * this.transitionProgress) * 70.0F / (1.0F + this.transitionProgress * 10.0F);
                float[] matrix = MathUtilsKt.buildLookAt(this.chaseCamera.cameraX, this.chaseCamera.cameraY + 2.5F, this.chaseCamera.cameraZ, this.player.position[0], this.player.position[1] + 2.5F, this.player.position[2], 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F);
                this.chaseCamera.transform.set(matrix);
                this.chaseCamera.update(this.player.position);
                this.player.updateVisuals();
                this.transitionProgress -= this.canvas.timeScale * 0.12F;
                if (this.transitionProgress < 0.5F) {
                    this.raceFinished = true;
                    this.canvas.stopGame();
                    return;
                }
            } else if (this.gameState == 5) {
                // The intro orbit uses s = progress / 0.7, starting 70 units out and 20 up and
                // closing to 6.36 units at car height after a full turn; from progress 0.7 to 1
                // this branch does nothing further, leaving cars and camera as they are.
                this.transitionProgress += this.canvas.timeScale * 0.09F;
                if (this.transitionProgress > 1.0F) {
                    this.transitionProgress = 1.0F;
                    this.gameState = 2;
                }

                if (this.transitionProgress <= 0.7F) {
                    this.chaseCamera.cameraX = this.player.position[0] + (float) Math.sin(this.player.heading - 1.5707963267948966D + 6.283185307179586D * this.transitionProgress / 0.7F) * 70.0F / (1.0F + this.transitionProgress / 0.7F * 10.0F);
                    this.chaseCamera.cameraY = this.player.position[1] + 20.0F - 20.0F * this.transitionProgress / 0.7F;
                    this.chaseCamera.cameraZ = this.player.position[2] + (float) Math.cos(this.player.heading - 1.5707963267948966D + 6.283185307179586D * this.transitionProgress / 0.7F) * 70.0F / (1.0F + this.transitionProgress / 0.7F * 10.0F);
                    float[] matrix = MathUtilsKt.buildLookAt(this.chaseCamera.cameraX, this.chaseCamera.cameraY + 2.5F, this.chaseCamera.cameraZ, this.player.position[0], this.player.position[1] + 2.5F, this.player.position[2], 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F);
                    this.chaseCamera.transform.set(matrix);
                    this.chaseCamera.update(this.player.position);
                    this.player.updateVisuals();
                    return;
                }
            } else {
                if (this.gameState == 2) {
                    // The intro mesh is dropped on the first racing step.
                    if (this.introMesh != null) {
                        this.introMesh = null;
                    }

                    if (this.chaseCamera.mode == 0) {
                        // In camera mode 0, a jump is caught when the player is more than 1 above
                        // its nearest track point and speed × 3 exceeds 120, that is, speed above
                        // 40.
                        if (!this.airborne && this.player.position[1] - this.player.nearestPoint[1] > 1.0F && this.player.speed * 3.0F > 120.0F) {
                            this.airborne = true;
                            this.cameraSpeed = 3 + (int) (MathUtilsKt.nextRandomFloat() * 7.0F);
                            // The next spline point wraps past the last segment back to 0.
                            int nextSegment = this.player.segmentIndex + 1;
                            if (nextSegment >= this.segmentCount) {
                                nextSegment -= this.segmentCount;
                            }

                            // The target aims at the track centre, or 0.9 or 0.1 of the way across
                            // by leftSide when distanceSquared is under 40.
                            float laneFactor = 0.5F;
                            if (this.player.distanceSquared < 40.0F) {
                                laneFactor = this.player.leftSide ? 0.9F : 0.1F;
                            }

                            // distLeft from 0.25 to 0.75 places the target that fraction of the
                            // way from the track point back toward the current camera; 0.5 is
                            // halfway.
                            float distLeft = 0.25F + MathUtilsKt.nextRandomFloat() / 2.0F;
                            this.targetX = getAcross(0, nextSegment, laneFactor) + (this.chaseCamera.cameraX - getAcross(0, nextSegment, laneFactor)) * distLeft;
                            this.targetY = getAcross(1, nextSegment, laneFactor) + (this.chaseCamera.cameraY - getAcross(1, nextSegment, laneFactor)) * distLeft;
                            this.targetZ = getAcross(2, nextSegment, laneFactor) + (this.chaseCamera.cameraZ - getAcross(2, nextSegment, laneFactor)) * distLeft;
                        } else if (this.airborne && this.player.position[1] == this.player.nearestPoint[1]) {
                            this.airborne = false;
                        } else if (this.pendingCameraMove && (this.player.position[0] - this.targetX) * (this.player.position[0] - this.targetX) + (this.player.position[2] - this.targetZ) * (this.player.position[2] - this.targetZ) > 200.0F) {
                            int nextSegment = this.player.segmentIndex + 1;
                            if (nextSegment >= this.segmentCount) {
                                nextSegment -= this.segmentCount;
                            }

                            float laneFactor = 0.5F;
                            if (this.player.distanceSquared < 40.0F) {
                                laneFactor = this.player.leftSide ? 0.9F : 0.1F;
                            }

                            float distLeft = 0.25F + MathUtilsKt.nextRandomFloat() / 2.0F;
                            this.targetX = getAcross(0, nextSegment, laneFactor) + (this.chaseCamera.cameraX - getAcross(0, nextSegment, laneFactor)) * distLeft;
                            this.targetY = getAcross(1, nextSegment, laneFactor) + (this.chaseCamera.cameraY - getAcross(1, nextSegment, laneFactor)) * distLeft;
                            this.targetZ = getAcross(2, nextSegment, laneFactor) + (this.chaseCamera.cameraZ - getAcross(2, nextSegment, laneFactor)) * distLeft;
                            this.pendingCameraMove = false;
                        }

                        if (this.airborne) {
                            // Slow motion divides the shared canvas.timeScale by 1 + 2 × height
                            // before cars are updated; 1.5 above the track divides it by 4.
                            this.canvas.timeScale /= 1.0F + (this.player.position[1] - this.player.nearestPoint[1]) * 2.0F;
                        }
                    }

                    updateOpponents();
                    if (this.playerCarIndex == -1) {
                        this.chaseCamera.update(this.player.position);
                        return;
                    }

                    // The camera follows the chosen opponent instead of the player.
                    this.chaseCamera.update(this.opponents[this.playerCarIndex].position);
                    return;
                }

                if (this.gameState == 4) {
                    // A queued action is applied once, then cleared.
                    if (this.pendingMenuAction != 0) {
                        this.menu.navigate(this.pendingMenuAction);
                        this.pendingMenuAction = 0;
                    }

                    // Choice 0 resumes through menuRequested on the next update, 1 stops the game,
                    // 2 exits the application.
                    if (this.menu.finished) {
                        if (this.menu.chosen == 0) {
                            this.menuRequested = true;
                            return;
                        }

                        if (this.menu.chosen == 1) {
                            this.canvas.stopGame();
                            return;
                        }

                        if (this.menu.chosen == 2) {
                            this.canvas.midlet.exit();
                            return;
                        }
                    }
                } else if (this.gameState == 10) {
                    // The eye moves opposite to the velocity, is projected onto the current
                    // segment and kept 2 units above it.
                    this.flyPosition[0] += -this.velocityX * this.canvas.timeScale;
                    this.flyPosition[2] += -this.velocityZ * this.canvas.timeScale;
                    this.splineSample = projectOnSegment(this.flyPosition[0], this.flyPosition[2], this.currentSegment);
                    this.flyPosition[1] = this.splineSample[1] + 2.0F;
                    // Reaching the segment end moves on one segment; passing the last one wraps to
                    // 0 and starts racing.
                    if (this.splineSample[3] >= 1.0F) {
                        this.splineSample[3] -= 1.0F;
                        this.currentSegment += 1;
                        if (this.currentSegment >= this.segmentCount) {
                            this.currentSegment = 0;
                            this.gameState = 2;
                        } else if (this.currentSegment < 0) {
                            this.currentSegment = this.segmentCount - 1;
                        }

                        updateFlyTargets();
                    }

                    // The look target slides between the cached midpoints by the same fraction.
                    float xInterp = this.startX + (this.endX - this.startX) * this.splineSample[3];
                    float zInterp = this.startZ + (this.endZ - this.startZ) * this.splineSample[3];
                    float yInterp = this.startY + (this.endY - this.startY) * this.splineSample[3];
                    float[] matrix = MathUtilsKt.buildLookAt(this.flyPosition[0], this.flyPosition[1], this.flyPosition[2], xInterp, yInterp, zInterp, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F);
                    this.objectTransform.set(matrix);
                    // The angle is raised before use, so successive steps add 90, 180, 270 and 0
                    // degrees of turn to the view.
                    this.spinAngle += 90.0F;
                    if (this.spinAngle >= 360.0F) {
                        this.spinAngle = 0.0F;
                    }

                    this.objectTransform.postRotate(this.spinAngle, 0.0F, 1.0F, 0.0F);
                    // Velocity grows along entries 2 and 10 of the look-at matrix, taken before
                    // the spin, by 7.82 × timeScale × maxSpeed × 0.7.
                    this.velocityX += matrix[2] * 7.82F * this.canvas.timeScale * this.maxSpeed * 0.7F;
                    this.velocityZ += matrix[10] * 7.82F * this.canvas.timeScale * this.maxSpeed * 0.7F;
                    float vel = (float) Math.sqrt(this.velocityX * this.velocityX + this.velocityZ * this.velocityZ);
                    // A speed over the cap scales both components down by the same factor: 100
                    // with cap 50 halves them.
                    if (vel > this.maxSpeed) {
                        this.velocityX *= this.maxSpeed / vel;
                        this.velocityZ *= this.maxSpeed / vel;
                    }
                }
            }
        }
    }

    /**
     * Caches the center points of the two segments after the current one for the fly-through camera.
     */
    private void updateFlyTargets() {
        // Both indices wrap: with 20 segments and currentSegment 18, p0 is 19 and p1 is 0.
        int p0 = this.currentSegment + 1;
        if (p0 >= this.segmentCount) {
            p0 = 0;
        } else if (p0 < 0) {
            p0 = this.segmentCount - 1;
        }

        int p1 = p0 + 1;
        if (p1 >= this.segmentCount) {
            p1 = 0;
        } else if (p1 < 0) {
            p1 = this.segmentCount - 1;
        }

        this.startX = segmentMidpoint(0, p0);
        this.endX = segmentMidpoint(0, p1);
        this.startY = segmentMidpoint(1, p0);
        this.endY = segmentMidpoint(1, p1);
        this.startZ = segmentMidpoint(2, p0);
        this.endZ = segmentMidpoint(2, p1);
    }

    /**
     * Computes the world position along the track spline given a position and segment index.
     * Projects the point onto the current segment line and interpolates.
     *
     * @param px      query point X
     * @param pz      query point Z
     * @param segment the current segment index to start from
     * @return an array [x, y, z, t] where t is the fractional progress along the segment
     */
    private float[] projectOnSegment(float px, float pz, int segment) {
        float nextX;
        float nextY;
        float nextZ;
        
        // The last segment runs back to spline point 0, closing the loop.
        if (segment + 1 < this.segmentCount) {
            nextX = segmentMidpoint(0, segment + 1);
            nextY = segmentMidpoint(1, segment + 1);
            nextZ = segmentMidpoint(2, segment + 1);
        } else {
            nextX = segmentMidpoint(0, 0);
            nextY = segmentMidpoint(1, 0);
            nextZ = segmentMidpoint(2, 0);
        }

        float segDirX = nextX - segmentMidpoint(0, segment);
        float segDirZ = nextZ - segmentMidpoint(2, segment);
        float offX = px - segmentMidpoint(0, segment);
        float offZ = pz - segmentMidpoint(2, segment);
        // Projection is in the x/z plane and is not clamped: for a segment from (0, 0) to (10, 0),
        // the point (4, 3) gives t 0.4 and (4, 0); t may fall below 0 or above 1.
        float t = (offX * segDirX + offZ * segDirZ) / (segDirX * segDirX + segDirZ * segDirZ);
        float[] result = new float[4];
        result[3] = t;
        result[0] = segmentMidpoint(0, segment) + t * segDirX;
        // Height is interpolated with the same t rather than projected.
        result[1] = segmentMidpoint(1, segment) + t * (nextY - segmentMidpoint(1, segment));
        result[2] = segmentMidpoint(2, segment) + t * segDirZ;
        return result;
    }
}
