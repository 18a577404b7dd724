/*
 * Simulates one car on a closed track built from RaceScene's spline points and keeps its 3D model,
 * shadows, trail and skid marks in step with that motion. update reads the keys, sets throttle and
 * pedals, and integrates a simple tyre and gear model into posX/posZ, then copies them into
 * position with z negated. updateOnTrack projects a horizontal point onto the current track
 * segment. It moves segmentIndex across segment ends, picks the lane and pushes the car back and
 * bounces it off the road edge, and runs vertical motion and landing. updateVisuals then builds
 * transforms from position, nearestPoint and heading. All timing scales by game.canvas.timeScale,
 * and keys come from game.canvas.keyStates.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Two coordinate forms coexist: posX/posZ and velocityX/velocityZ are the physics plane, and
 * position is render space with position[2] == -posZ. heading, pitch, roll, steerAngle and yawRate
 * are radians; they are converted with Math.toDegrees before reaching M3G. stateIndex selects one
 * column of the per-state arrays. It is 0 on the road, 1 past innerRadius and 2 while
 * game.alwaysRenderPlayer is set.
 */
public final class Car {
    /**
     * 0 or 1 on the right of the centre line, 2 or 3 on the left; 1 and 2 are the inner lanes. Set
     * in updateOnTrack.
     */
    public int lane = 2;
    /**
     * How far ahead, as a fraction of one segment, updateVisuals samples the centre line to tilt
     * the body.
     */
    private float lookAhead = 0.5F;
    /**
     * Counts segment boundaries crossed, +1 forwards and -1 backwards. Reaching game.segmentCount
     * sets gameState 11.
     */
    public int lapCount = 0;
    /**
     * Switched by update between 200 while throttle is above idle and 100 otherwise.
     */
    public float mass = 100.0F;
    /**
     * The four wheel transforms are rebuilt in updateVisuals from one look-at matrix, so they
     * differ only in translation.
     */
    public Transform frontLeftTransform = new Transform();
    public Transform frontRightTransform = new Transform();
    public Transform rearLeftTransform = new Transform();
    public Transform rearRightTransform = new Transform();
    public Transform bodyTransform = new Transform();
    public float carWidth = 1.85F;
    public float carLength = 4.5F;
    /**
     * Three meshes (base, side, end) when game.useShadows is set, otherwise a single quad;
     * updateVisuals indexes it accordingly.
     */
    private Mesh[] shadowMeshes;
    public boolean inAir = false;
    /**
     * Counts updateControls calls up to 6. At 0, update forces full throttle. At exactly 5,
     * updateControls forces an upshift attempt.
     */
    private int warmupFrames = 0;
    /**
     * Squared horizontal distance from the last position passed to updateOnTrack to nearestPoint,
     * compared against squared widths to avoid a square root.
     */
    public float distanceSquared = 0.0F;
    private Group lineGroup;
    public boolean active = true;
    public boolean leftSide = false;
    private Mesh[] wheelMeshes;
    public boolean lateralSkid = false;
    public boolean longitudinalSkid = false;
    /**
     * Steering limit at standstill; updateControls divides it by 1 + 0.2 * speed.
     */
    private float maxSteer = 0.5F;
    public float bodyWidth = 1.85F;
    private float inertiaFactor = 2.3F;
    private float dampingFactor = 5.0F;
    private float steerRate = 1.2F;
    private float throttleRate = 1.2F;
    /**
     * gear runs from -1 (reverse) through 0 (neutral) to maxGear, and gearRatios is indexed with
     * gear + 1. This keeps the index within the six ratios.
     */
    private int maxGear = 4;
    public float topSpeed = 60.0F;
    private float spinAngle = 0.0F;
    /**
     * throttle decays toward zero only while above idleThrottle + 0.001, so it settles just above
     * this value.
     */
    private float idleThrottle = 0.06F;
    private float maxThrottle = 0.21F;
    public boolean accelerating = false;
    /**
     * Jumps to maxThrottle on the kick key and then decays; (throttle - idleThrottle) drives
     * boost, and throttle scales driveForce.
     */
    private float throttle = this.idleThrottle;
    /**
     * The four per-state arrays are indexed by stateIndex, so each needs exactly three entries.
     */
    private float[] dragCoeffs = new float[]{0.5F, 2.0F, 0.5F};
    private float[] longitudinalGrip = new float[]{20.0F, 10.0F, 10.0F};
    private float[] lateralGrip = new float[]{20.0F, 15.0F, 10.0F};
    private float[] steerBounds = new float[]{10.0F, 5.0F, 5.0F};
    private int stateIndex = 0;
    /**
     * Eases toward (throttle - idleThrottle) * 12, which is 1.8 at maxThrottle; used only to
     * stretch the trail.
     */
    public float boost = 0.0F;
    /**
     * Distance from the car centre to each axle; sizes the steering term of the lateral force and
     * places the skid marks.
     */
    public float axleOffset = 1.25F;
    /**
     * Recomputed each updateControls as 1.4 + 0.035 * speed, so the same steerAngle turns less at
     * speed.
     */
    private float speedScale = 4.0F;
    public float torque = 8000.0F;
    private float rollRate = 3.5F;
    private float pitchRate = 2.0F;
    public float pitch = 0.0F;
    public float roll = 0.0F;
    /**
     * Both pedals stay in 0..1, and throttlePedal does not drop below 0.1 while braking;
     * updateControls moves them at throttleRate per unit of time.
     */
    private float throttlePedal = 0.0F;
    private float brakePedal = 0.0F;
    private float steerAngle = 0.0F;
    public float speed = 0.0F;
    public float rpm = 0.0F;
    public float posX = 0.0F;
    public float posZ = 0.0F;
    public float heading = 0.0F;
    private float yawRate = 0.0F;
    public float velocityX = 0.0F;
    public float velocityZ = 0.0F;
    public int gear = 0;
    /**
     * Index 0 is reverse (negative, so the target speed points backwards), index 1 neutral and
     * 2..5 forward gears 1..4.
     */
    private float[] gearRatios = new float[]{-0.3F, 0.0F, 0.3F, 0.566F, 0.8F, 1.0F};
    public boolean outOfBounds = false;
    public boolean offRoad = false;
    /**
     * x, y, z of the projected track point plus its fraction t along segment segmentIndex, as
     * returned by projectOntoSegment.
     */
    public float[] nearestPoint = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
    private Texture2D reflectionTexture;
    private float verticalSpeed = 0.0F;
    /**
     * Half-width of the usable road at the car, interpolated in updateOnTrack between
     * segmentWidthA and segmentWidthB.
     */
    public float roadWidth;
    public float innerRadius;
    public float segmentWidthA;
    public float segmentWidthB;
    /**
     * Share of the overshoot past roadWidth removed each frame when the car leaves the road.
     */
    private float correctionFactor;
    public int segmentIndex;
    public float[] position;
    public float sinHeading;
    public float cosHeading;
    /**
     * Grows while skidding on the ground, up to about 7. It is passed negated as the last argument
     * to buildLookAt for the wheel transforms.
     */
    public float skidTrail;
    public Mesh bodyMesh;
    public Mesh skidMarkMesh;
    private Mesh trailMesh;
    public Group carRoot;
    public RaceScene game;

    /**
     * Drops every reference the car holds. Afterwards update, updateOnTrack and updateVisuals
     * would dereference null fields, so call it only when the car is finished with.
     */
    public final void dispose() {
        this.frontLeftTransform = null;
        this.frontRightTransform = null;
        this.rearLeftTransform = null;
        this.rearRightTransform = null;
        this.bodyTransform = null;
        this.shadowMeshes = null;
        this.lineGroup = null;
        this.wheelMeshes = null;
        this.lateralGrip = null;
        this.longitudinalGrip = null;
        this.steerBounds = null;
        this.gearRatios = null;
        this.nearestPoint = null;
        this.reflectionTexture = null;
        this.position = null;
        this.bodyMesh = null;
        this.skidMarkMesh = null;
        this.trailMesh = null;
        this.carRoot = null;
    }

    /**
     * Builds the car's scene graph from the loaded model and the scene's feature flags, then
     * measures the first segment's end widths. The useWheels, useTrail, useReflections and
     * useShadows flags decide which meshes exist, and updateVisuals tests the same flags before
     * using them.
     */
    public Car(RaceScene scene) {
        this.roadWidth = 23.0F;
        this.innerRadius = 16.0F;
        this.segmentWidthA = this.roadWidth;
        this.segmentWidthB = this.roadWidth;
        this.correctionFactor = 0.5F;
        this.segmentIndex = 0;
        this.position = new float[]{0.0F, 0.0F, 0.0F};
        this.sinHeading = 0.0F;
        this.cosHeading = 0.0F;
        this.skidTrail = 0.0F;
        this.bodyMesh = null;
        this.carRoot = new Group();
        this.game = scene;

        byte[] modelData;
        try {
            // If reading or loading throws, the message is printed and carRoot remains the empty
            // Group created above. The find calls that follow depend on the load succeeding.
            modelData = scene.canvas.readResource("/cars/cc.cc");
            this.carRoot = (Group) Loader.load(modelData, 0)[0];
        } catch (Exception e) {
            System.out.println("LoaderCar: " + e);
        }

        // Objects inside the loaded model are located by their M3G user IDs.
        Texture2D bodyTexture = (Texture2D) this.carRoot.find(1);
        Image2D bodyImage = new Image2D(Image2D.RGB, scene.canvas.loadImage("/cars/tt.cc"));
        bodyTexture.setImage(bodyImage);
        this.bodyMesh = (Mesh) this.carRoot.find(35);
        if (scene.useWheels) {
            this.wheelMeshes = new Mesh[2];
            this.wheelMeshes[0] = (Mesh) this.carRoot.find(36);
            this.wheelMeshes[1] = (Mesh) this.carRoot.find(37);

            try {
                // Image and alpha threshold are applied through the first wheel mesh's appearance.
                // With a 0.5 threshold, texels whose alpha falls below half are discarded rather
                // than blended.
                Image2D wheelImage = new Image2D(Image2D.RGBA, scene.canvas.loadImage("/cars/w.cc"));
                this.wheelMeshes[0].getAppearance(0).getTexture(0).setImage(wheelImage);
                this.wheelMeshes[0].getAppearance(0).getCompositingMode().setAlphaThreshold(0.5F);
            } catch (Exception e) {
                System.out.println("wheel: " + e);
            }
        } else {
            // Without wheels the meshes leave the graph and wheelMeshes stays null; updateVisuals
            // touches wheelMeshes only under game.useWheels.
            this.carRoot.removeChild((Mesh) this.carRoot.find(36));
            this.carRoot.removeChild((Mesh) this.carRoot.find(37));
        }

        if (scene.useTrail) {
            this.trailMesh = MeshFactory.createStripMesh();
            // Initial size only: updateVisuals rescales the z axis every frame from speed.
            this.trailMesh.setScale(this.carWidth / 2.0F - 0.2F, 0.9F, 2.0F);
            this.trailMesh.setTranslation(0.0F, 0.2F, this.carLength / 2.0F - 0.1F);
            this.carRoot.addChild(this.trailMesh);
        }

        if (scene.useReflections) {
            Texture2D envTexture = (Texture2D) this.carRoot.find(2);
            Image2D envImage = new Image2D(Image2D.RGB, scene.canvas.loadImage("/cars/e.cc"));
            envTexture.setImage(envImage);
            // Texture unit 1 of the body holds the reflection map. Repeat wrapping and a 3.5 scale
            // tile it, and additive blending brightens the base texture instead of replacing it.
            this.reflectionTexture = this.bodyMesh.getAppearance(0).getTexture(1);
            this.reflectionTexture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            this.reflectionTexture.scale(3.5F, 3.5F, 3.5F);
            this.reflectionTexture.setBlending(Texture2D.FUNC_ADD);
        } else {
            // Clearing unit 1 leaves reflectionTexture null, which updateVisuals avoids by testing
            // useReflections.
            this.bodyMesh.getAppearance(0).setTexture(1, null);
        }

        // Always created, because updateOnTrack recolours its vertex buffer on every call.
        this.skidMarkMesh = MeshFactory.createTriangleMesh();
        if (scene.useShadows) {
            this.createShadows();
        } else {
            // single flat quad as a simple shadow
            this.shadowMeshes = new Mesh[1];
            // Depth test and depth write are off, so the shadow is neither hidden by nor hides
            // other geometry. Layer 4 orders it among other layers instead.
            Appearance appearance;
            (appearance = new Appearance()).setLayer(4);
            CompositingMode mode;
            (mode = new CompositingMode()).setBlending(CompositingMode.REPLACE);
            mode.setDepthTestEnable(false);
            mode.setDepthWriteEnable(false);
            appearance.setCompositingMode(mode);
            byte[] quadData;
            (quadData = new byte[12])[0] = 1;
            quadData[2] = -1;
            quadData[3] = -1;
            quadData[5] = -1;
            quadData[6] = 1;
            quadData[8] = 1;
            quadData[9] = -1;
            quadData[11] = 1;
            VertexArray positions;
            (positions = new VertexArray(quadData.length / 3, 3, 1)).set(0, quadData.length / 3, quadData);
            VertexBuffer buffer;
            (buffer = new VertexBuffer()).setPositions(positions, 1.0F, null);
            buffer.setDefaultColor(-13421773);
            int[] indexData;
            (indexData = new int[4])[1] = 1;
            indexData[2] = 2;
            indexData[3] = 3;
            int[] stripLengths = new int[]{4};
            TriangleStripArray strip = new TriangleStripArray(indexData, stripLengths);
            this.shadowMeshes[0] = new Mesh(buffer, strip, appearance);
            // With the default 1.85 by 4.5 car this scales by 1.125 sideways and 2.45 lengthways.
            this.shadowMeshes[0].setScale(this.carWidth / 2.0F + 0.2F, 1.0F, this.carLength / 2.0F + 0.2F);
            this.carRoot.addChild(this.shadowMeshes[0]);
        }

        // The first pair of spline points bounds the start of segment 0 and the second pair its
        // end. Half their distance in the row 0 / row 2 plane, minus 2, gives the road half-width.
        // Points 50 apart give 23.
        float dxA = scene.splinePoints[0][0] - scene.splinePoints[0][1];
        float dzA = scene.splinePoints[2][0] - scene.splinePoints[2][1];
        this.segmentWidthA = (float) Math.sqrt(dxA * dxA + dzA * dzA) / 2.0F - 2.0F;
        float dxB = scene.splinePoints[0][2] - scene.splinePoints[0][3];
        float dzB = scene.splinePoints[2][2] - scene.splinePoints[2][3];
        this.segmentWidthB = (float) Math.sqrt(dxB * dxB + dzB * dzB) / 2.0F - 2.0F;
    }

    /**
     * Builds a base quad and two edge quads that share one index strip and one alpha-blended
     * appearance. updateOnTrack fades all three with the same alpha factor, and updateVisuals
     * repositions and turns the two edge quads each frame.
     */
    private void createShadows() {
        this.shadowMeshes = new Mesh[3];
        Appearance appearance;
        (appearance = new Appearance()).setLayer(4);
        CompositingMode mode;
        (mode = new CompositingMode()).setBlending(CompositingMode.ALPHA);
        mode.setDepthTestEnable(false);
        mode.setDepthWriteEnable(false);
        appearance.setCompositingMode(mode);
        PolygonMode polygonMode;
        (polygonMode = new PolygonMode()).setPerspectiveCorrectionEnable(false);
        // Culling is off so faces stay visible whichever way updateVisuals' transforms turn them.
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        appearance.setPolygonMode(polygonMode);
        byte[] baseData;
        (baseData = new byte[12])[0] = 1;
        baseData[2] = -1;
        baseData[3] = -1;
        baseData[5] = -1;
        baseData[6] = 1;
        baseData[8] = 1;
        baseData[9] = -1;
        baseData[11] = 1;
        VertexArray basePositions;
        (basePositions = new VertexArray(baseData.length / 3, 3, 1)).set(0, baseData.length / 3, baseData);
        VertexBuffer baseBuffer;
        (baseBuffer = new VertexBuffer()).setPositions(basePositions, 1.0F, null);
        baseBuffer.setDefaultColor(-16777216);
        int[] indexData;
        (indexData = new int[4])[1] = 1;
        indexData[2] = 2;
        indexData[3] = 3;
        int[] stripLengths = new int[]{4};
        TriangleStripArray strip = new TriangleStripArray(indexData, stripLengths);
        this.shadowMeshes[0] = new Mesh(baseBuffer, strip, appearance);
        byte[] sideData;
        (sideData = new byte[12])[0] = 1;
        sideData[2] = -1;
        sideData[5] = -1;
        sideData[6] = 1;
        sideData[8] = 1;
        sideData[11] = 1;
        VertexArray sidePositions;
        (sidePositions = new VertexArray(sideData.length / 3, 3, 1)).set(0, sideData.length / 3, sideData);
        byte[] sideColorData;
        (sideColorData = new byte[16])[7] = -1;
        sideColorData[15] = -1;
        VertexArray sideColors;
        (sideColors = new VertexArray(4, 4, 1)).set(0, 4, sideColorData);
        VertexBuffer sideBuffer;
        (sideBuffer = new VertexBuffer()).setColors(sideColors);
        sideBuffer.setPositions(sidePositions, 1.0F, null);
        this.shadowMeshes[1] = new Mesh(sideBuffer, strip, appearance);
        byte[] endData;
        (endData = new byte[12])[0] = 1;
        endData[3] = -1;
        endData[6] = 1;
        endData[8] = -1;
        endData[9] = -1;
        endData[11] = -1;
        VertexArray endPositions;
        (endPositions = new VertexArray(endData.length / 3, 3, 1)).set(0, endData.length / 3, endData);
        byte[] endColorData;
        (endColorData = new byte[16])[3] = -1;
        endColorData[7] = -1;
        VertexArray endColors;
        (endColors = new VertexArray(4, 4, 1)).set(0, 4, endColorData);
        VertexBuffer endBuffer;
        (endBuffer = new VertexBuffer()).setPositions(endPositions, 1.0F, null);
        endBuffer.setColors(endColors);
        this.shadowMeshes[2] = new Mesh(endBuffer, strip, appearance);
        // The side quad keeps width 1 and only the length scale, since it is rotated to stand
        // along the car's side.
        this.shadowMeshes[0].setScale(this.carWidth / 2.0F, 1.0F, this.carLength / 2.0F);
        this.shadowMeshes[1].setScale(1.0F, 1.0F, this.carLength / 2.0F);
        this.shadowMeshes[2].setScale(this.carWidth / 2.0F, 1.0F, this.carLength / 2.0F);
        this.shadowMeshes[0].setTranslation(0.0F, -0.45F, 0.0F);
        this.shadowMeshes[1].setTranslation(this.carWidth / 2.0F, -0.45F, 0.0F);
        this.shadowMeshes[2].setTranslation(0.0F, -0.45F, this.carLength / 2.0F);
        this.carRoot.addChild(this.shadowMeshes[0]);
        this.carRoot.addChild(this.shadowMeshes[1]);
        this.carRoot.addChild(this.shadowMeshes[2]);
    }

    /**
     * Runs the driver half of a frame: throttle kick and decay, boost, controls (on the ground
     * only) and physics. Then it copies the new posX/posZ into position with z negated;
     * position[1] is left to updateOnTrack.
     */
    public final void update() {
        // The kick fires on key 0 in gear 2 or higher while grounded, and unconditionally on the
        // very first call, when warmupFrames is still 0.
        if (this.game.canvas.keyStates[0] && this.gear > 1 && !this.inAir || this.warmupFrames == 0) {
            this.throttle = this.maxThrottle;
        }

        if (this.throttle > this.idleThrottle + 0.001F) {
            // Exponential decay: at timeScale 1, 0.21 becomes 0.189. Decay stops once throttle is
            // within 0.001 of idleThrottle.
            this.throttle -= 0.1F * this.throttle * this.game.canvas.timeScale;
            this.accelerating = true;
            this.mass = 200.0F;
        } else {
            this.accelerating = false;
            this.mass = 100.0F;
        }

        if (this.accelerating) {
            // Moves boost a timeScale fraction of the way to its target each frame; at target 1.8
            // from 0 with timeScale 0.1 it reaches 0.18.
            this.boost = this.boost + ((this.throttle - this.idleThrottle) * 12.0F - this.boost) * this.game.canvas.timeScale;
        } else {
            this.boost = 0.0F;
        }

        if (!this.inAir) {
            // In the air pedals, steering and gear freeze, but updatePhysics still moves the car
            // with its current values.
            this.updateControls();
        }

        this.updatePhysics();
        this.position[0] = this.posX;
        this.position[2] = -this.posZ;
    }

    /**
     * Expects render-space x and z (the same space as position). It keeps segmentIndex on the
     * segment whose projection fraction lies in [0,1) and derives the road width at the car and
     * the lane. Past the road edge it pushes the car in, bounces its velocity and spins it. It
     * then integrates vertical motion and landing. A segment change moves at most one segment per
     * call.
     */
    public final void updateOnTrack(float x, float z) {
        boolean changedSegment = false;
        // This first projection also refreshes leftSide; the reprojection after a segment change
        // keeps that side value.
        this.nearestPoint = this.projectOntoSegment(x, z, this.segmentIndex, true);
        if (this.nearestPoint[3] >= 1.0F || this.nearestPoint[3] < 0.0F) {
            changedSegment = true;
            if (this.nearestPoint[3] >= 1.0F) {
                this.nearestPoint[3] -= 1.0F;
                ++this.segmentIndex;
                this.lapCount = this.lapCount + 1;
            } else {
                this.nearestPoint[3] += 1.0F;
                --this.segmentIndex;
                this.lapCount = this.lapCount - 1;
            }

            // Checked before segmentIndex wraps, so it counts raw crossings rather than returns to
            // segment 0.
            if (this.lapCount >= this.game.segmentCount) {
                this.game.alwaysRenderPlayer = true;
                this.game.gameState = 11;
            }

            if (this.segmentIndex >= this.game.segmentCount) {
                this.segmentIndex = 0;
            } else if (this.segmentIndex < 0) {
                this.segmentIndex = this.game.segmentCount - 1;
            }

            // Reprojects onto the new segment, giving a fresh t in place of the one adjusted
            // above.
            this.nearestPoint = this.projectOntoSegment(x, z, this.segmentIndex, false);
            if (this.game.airborne) {
                this.game.pendingCameraMove = true;
            }

            // Index of the pair at the far end of the segment, wrapped: with 10 segments and
            // segmentIndex 9 it is (18 + 2) % 20 = 0, the start pair.
            int nextPair = (this.segmentIndex * 2 + 2) % (this.game.segmentCount * 2);
            float dxA = this.game.splinePoints[0][this.segmentIndex * 2] - this.game.splinePoints[0][this.segmentIndex * 2 + 1];
            float dzA = this.game.splinePoints[2][this.segmentIndex * 2] - this.game.splinePoints[2][this.segmentIndex * 2 + 1];
            this.segmentWidthA = (float) Math.sqrt(dxA * dxA + dzA * dzA) / 2.0F - 2.0F;
            float dxB = this.game.splinePoints[0][nextPair] - this.game.splinePoints[0][nextPair + 1];
            float dzB = this.game.splinePoints[2][nextPair] - this.game.splinePoints[2][nextPair + 1];
            this.segmentWidthB = (float) Math.sqrt(dxB * dxB + dzB * dzB) / 2.0F - 2.0F;
        }

        // Linear blend of the two end widths: A = 20, B = 30 and t = 0.4 give 24, making
        // innerRadius 19.
        this.roadWidth = this.segmentWidthA + (this.segmentWidthB - this.segmentWidthA) * this.nearestPoint[3];
        this.innerRadius = this.roadWidth - 5.0F;
        this.distanceSquared = (x - this.nearestPoint[0]) * (x - this.nearestPoint[0]) + (z - this.nearestPoint[2]) * (z - this.nearestPoint[2]);
        float laneWidth;
        // A lane boundary lies at 0.265625 of roadWidth from the centre; for roadWidth 24 that is
        // 6.375, compared squared as about 40.64. A distance exactly on the boundary leaves lane
        // unchanged.
        float laneThreshold = (laneWidth = this.roadWidth * 0.265625F) * laneWidth;
        if (!this.leftSide && this.distanceSquared > laneThreshold) {
            this.lane = 0;
        } else if (!this.leftSide && this.distanceSquared < laneThreshold) {
            this.lane = 1;
        } else if (this.leftSide && this.distanceSquared < laneThreshold) {
            this.lane = 2;
        } else if (this.leftSide && this.distanceSquared > laneThreshold) {
            this.lane = 3;
        }

        this.outOfBounds = false;
        this.offRoad = false;
        // Only an active car is held to the road. Past innerRadius it counts as off road and
        // switches to the state-1 grip and drag values. Past roadWidth it is also pushed and
        // bounced.
        if (this.distanceSquared > this.innerRadius * this.innerRadius && this.active) {
            this.offRoad = true;
            this.lateralSkid = true;
            this.stateIndex = 1;
            this.skidMarkMesh.getVertexBuffer().setDefaultColor(-16768512);
            if (this.distanceSquared > this.roadWidth * this.roadWidth) {
                this.outOfBounds = true;
                // The push covers correctionFactor times (1 - R^2/d^2) of the vector to
                // nearestPoint. With R = 24 and d = 30 that is 0.5 * 0.36 = 0.18 of it. posZ takes
                // the negated z part because it is stored flipped.
                float pushX = (this.nearestPoint[0] - x) * (1.0F - this.roadWidth * this.roadWidth / this.distanceSquared) * this.correctionFactor;
                float pushZ = (this.nearestPoint[2] - z) * (1.0F - this.roadWidth * this.roadWidth / this.distanceSquared) * this.correctionFactor;
                this.posX += pushX;
                this.posZ -= pushZ;
                int next = this.segmentIndex + 1;
                if (next >= this.game.segmentCount) {
                    next = 0;
                }

                float segmentDx = this.game.segmentMidpoint(0, next) - this.game.segmentMidpoint(0, this.segmentIndex);
                float segmentDz = this.game.segmentMidpoint(2, next) - this.game.segmentMidpoint(2, this.segmentIndex);
                float segmentLength = (float) Math.sqrt(segmentDx * segmentDx + segmentDz * segmentDz);
                // Unit normal of the segment in the horizontal plane, from the segment direction
                // (dx, dz) rotated to (dz, -dx).
                float normalX = segmentDz / segmentLength;
                float normalZ = -segmentDx / segmentLength;
                float restitution = 1.8F;
                float vx = this.velocityX;
                // velocityZ is negated to bring the velocity into the same render space as the
                // normal.
                float vz = -this.velocityZ;
                // bounce the velocity off the road edge
                float normalSpeed = vx * normalX + vz * normalZ;
                float tangentSpeed = -vx * normalZ + vz * normalX;
                // With restitution 1.8 this equals n - 1.4n = -0.4n: the normal component reverses
                // at 40% of its size while the tangent part is kept.
                float bouncedSpeed = normalSpeed + (1.0F + restitution) * -normalSpeed / 2.0F;
                this.velocityX = bouncedSpeed * normalX - tangentSpeed * normalZ;
                this.velocityZ = -(bouncedSpeed * normalZ + tangentSpeed * normalX);
                if (!this.game.flipped) {
                    // Picks a spin direction for the impact. In a forward gear key 2 always gives
                    // -1 and key 3 always gives +1 on either side, because the side flips cancel.
                    // Without either key, the sign follows the velocity test and the side. Reverse
                    // gear inverts every case.
                    int spinDirection = 1;
                    if (this.gear == -1) {
                        spinDirection = -1;
                    }

                    if (this.game.canvas.keyStates[2]) {
                        spinDirection *= -1;
                        if (this.leftSide) {
                            spinDirection *= -1;
                        }
                    } else if (this.game.canvas.keyStates[3]) {
                        spinDirection *= -1;
                        if (!this.leftSide) {
                            spinDirection *= -1;
                        }
                    } else if (this.velocityX * normalZ + normalX * this.velocityZ > 0.0F) {
                        spinDirection *= -1;
                    }

                    if (this.leftSide) {
                        spinDirection *= -1;
                    }

                    this.yawRate += spinDirection * 3.0F * this.game.canvas.timeScale;
                    this.heading += spinDirection * 0.5F * this.game.canvas.timeScale;
                }

                // posX/posZ were just pushed, so position is refreshed here rather than waiting
                // for the next update.
                this.position[0] = this.posX;
                this.position[2] = -this.posZ;
            }
        } else {
            this.stateIndex = 0;
            this.skidMarkMesh.getVertexBuffer().setDefaultColor(-13421773);
        }

        // Gravity is 12 units per unit of time squared. Landing below the track height snaps
        // position[1] up. The penetration divided by timeScale is added to verticalSpeed so the
        // car carries that lift over rises. This is skipped right after a segment change so a
        // height jump between segments isn't turned into speed.
        if (this.active) {
            this.verticalSpeed -= 12.0F * this.game.canvas.timeScale;
            this.position[1] += this.verticalSpeed * this.game.canvas.timeScale;
            if (this.position[1] < this.nearestPoint[1]) {
                if (!changedSegment) {
                    this.verticalSpeed += (this.nearestPoint[1] - this.position[1]) / this.game.canvas.timeScale;
                }

                this.position[1] = this.nearestPoint[1];
                this.inAir = false;
            } else {
                this.inAir = true;
            }

            if (this.game.useShadows) {
                // Shadows fade with height above the track: 0.5 at one unit up, fully transparent
                // from two.
                float shadowAlpha = 1.0F - (this.position[1] - this.nearestPoint[1]) * 0.5F;
                if (shadowAlpha > 1.0F) {
                    shadowAlpha = 1.0F;
                } else if (shadowAlpha < 0.0F) {
                    shadowAlpha = 0.0F;
                }

                this.shadowMeshes[0].setAlphaFactor(shadowAlpha);
                this.shadowMeshes[1].setAlphaFactor(shadowAlpha);
                this.shadowMeshes[2].setAlphaFactor(shadowAlpha);
            }
        } else {
            // An inactive car gets no gravity term. On the ground its vertical speed decays by
            // 0.75 of itself per unit of time, and in the air it loses 9 per unit of time.
            this.position[1] += this.verticalSpeed * this.game.canvas.timeScale;
            float deceleration;
            if (this.position[1] < this.nearestPoint[1]) {
                this.position[1] = this.nearestPoint[1];
                deceleration = this.verticalSpeed * 0.75F;
            } else {
                deceleration = 9.0F;
            }

            this.verticalSpeed = this.verticalSpeed - deceleration * this.game.canvas.timeScale;
        }

        if (this.outOfBounds) {
            this.game.clearFirstFrame();
        } else {
            this.game.firstFrame = true;
        }

    }

    /**
     * Projects the horizontal point (x, z) onto the infinite line from track point index to the
     * next point, wrapping past the last to 0. It returns a new array {x, y, z, t} with height
     * interpolated linearly; t is not clamped, so t < 0 or t >= 1 tells updateOnTrack to change
     * segment. Example: segment (0,0) to (10,0) and point (5,3) give t = 0.5 and a centre point at
     * (5, y, 0). Consecutive points must differ, or lengthSquared is zero.
     */
    private float[] projectOntoSegment(float x, float z, int index, boolean updateSide) {
        float nextX;
        float nextY;
        float nextZ;
        if (index + 1 < this.game.segmentCount) {
            nextX = this.game.segmentMidpoint(0, index + 1);
            nextY = this.game.segmentMidpoint(1, index + 1);
            nextZ = this.game.segmentMidpoint(2, index + 1);
        } else {
            nextX = this.game.segmentMidpoint(0, 0);
            nextY = this.game.segmentMidpoint(1, 0);
            nextZ = this.game.segmentMidpoint(2, 0);
        }

        float segmentDx = nextX - this.game.segmentMidpoint(0, index);
        float segmentDz = nextZ - this.game.segmentMidpoint(2, index);
        float relativeX = x - this.game.segmentMidpoint(0, index);
        float relativeZ = z - this.game.segmentMidpoint(2, index);
        float dot = relativeX * segmentDx + relativeZ * segmentDz;
        float lengthSquared = segmentDx * segmentDx + segmentDz * segmentDz;
        if (updateSide) {
            // Sign of the 2D cross product of segment direction and offset; for the example above
            // 10 * 3 - 5 * 0 = 30 > 0, so leftSide is true.
            this.leftSide = segmentDx * relativeZ - relativeX * segmentDz > 0.0F;
        }

        // x, y, z of the projected point and the fraction along the segment
        float[] result = new float[4];
        result[3] = dot / lengthSquared;
        result[0] = this.game.segmentMidpoint(0, index) + result[3] * segmentDx;
        result[1] = this.game.segmentMidpoint(1, index) + result[3] * (nextY - this.game.segmentMidpoint(1, index));
        result[2] = this.game.segmentMidpoint(2, index) + result[3] * segmentDz;
        return result;
    }

    /**
     * Turns the state left by update and updateOnTrack into scene changes: sparks at the edge,
     * trail size and alpha, skid-mark transforms, shadow placement, wheel spin, body orientation
     * along the track slope, pitch and roll, and the moving reflection map. It writes to shared
     * RaceScene scratch such as objectTransform and sparkTransform.
     */
    public final void updateVisuals() {
        if (this.outOfBounds && this.game.useSparkEffect) {
            // Dividing the track-to-car vector by roadWidth gives about one unit of offset at the
            // edge, placing the spark just beyond the car.
            float offsetX = (this.position[0] - this.nearestPoint[0]) / this.roadWidth;
            float offsetZ = (this.position[2] - this.nearestPoint[2]) / this.roadWidth;
            this.game.sparkTransform.setIdentity();
            this.game.sparkTransform.postTranslate(this.position[0] + offsetX, this.position[1], this.position[2] + offsetZ);
            this.game.sparkVisible = true;
        }

        if (this.game.useTrail) {
            // At speed 30 the trail is 1.2 long; accelerating with boost 1.8 stretches it to 3.36.
            // Alpha at topSpeed is 0.8.
            float trailLength = this.speed * 0.04F;
            if (this.accelerating) {
                trailLength *= 1.0F + this.boost;
            }

            this.trailMesh.setAlphaFactor(this.speed * 0.8F / this.topSpeed);
            this.trailMesh.setScale(this.carWidth / 2.0F - 0.1F, 0.9F, trailLength);
        }

        if (this.speed < 0.5F) {
            this.lateralSkid = false;
            this.longitudinalSkid = false;
        }

        if ((this.lateralSkid || this.longitudinalSkid) && !this.inAir) {
            // Looks from the car against its velocity; velocityZ enters with a plus because render
            // z is the negated physics z. Entries 3 and 11 of the row-major matrix are the x and z
            // translation, reused per wheel.
            float[] markMatrix = MathUtilsKt.buildLookAt(this.position[0], this.position[1], this.position[2], this.position[0] - this.velocityX, this.position[1], this.position[2] + this.velocityZ, 0.0F, 1.0F, 0.0F, 0.1F, 1.0F, -this.skidTrail);
            float baseX = markMatrix[3];
            float baseZ = markMatrix[11];
            float frontOffset = this.axleOffset - 0.2F;
            float halfWidth = this.bodyWidth / 2.0F - 0.2F;
            // Each wheel offset is (±halfWidth, ±axle offset) rotated by heading; the defaults
            // give halfWidth 0.725 and a front offset of 1.05.
            float frontLeftX = halfWidth * this.cosHeading - -frontOffset * -this.sinHeading;
            float frontLeftZ = -frontOffset * this.cosHeading + halfWidth * -this.sinHeading;
            float frontRightX = -halfWidth * this.cosHeading - -frontOffset * -this.sinHeading;
            float frontRightZ = -frontOffset * this.cosHeading + -halfWidth * -this.sinHeading;
            markMatrix[3] = baseX + frontLeftX;
            markMatrix[11] = baseZ - frontLeftZ;
            this.frontLeftTransform.set(markMatrix);
            markMatrix[3] = baseX + frontRightX;
            markMatrix[11] = baseZ - frontRightZ;
            this.frontRightTransform.set(markMatrix);
            float rearOffset = -this.axleOffset;
            float rearLeftX = halfWidth * this.cosHeading - -rearOffset * -this.sinHeading;
            float rearLeftZ = -rearOffset * this.cosHeading + halfWidth * -this.sinHeading;
            float rearRightX = -halfWidth * this.cosHeading - -rearOffset * -this.sinHeading;
            float rearRightZ = -rearOffset * this.cosHeading + -halfWidth * -this.sinHeading;
            markMatrix[3] = baseX + rearLeftX;
            markMatrix[11] = baseZ - rearLeftZ;
            this.rearLeftTransform.set(markMatrix);
            markMatrix[3] = baseX + rearRightX;
            markMatrix[11] = baseZ - rearRightZ;
            this.rearRightTransform.set(markMatrix);
            if (this.skidTrail < 7.0F) {
                // The mark lengthens by 0.15 * speed per unit of time until it reaches at least 7,
                // and resets to zero as soon as skidding stops or the car leaves the ground.
                this.skidTrail = this.skidTrail + 0.15F * this.speed * this.game.canvas.timeScale;
            }
        } else {
            this.skidTrail = 0.0F;
        }

        if (this.game.useShadows) {
            float directionX = -this.cosHeading;
            // The shadow stays on the track surface by dropping by the car's height above
            // nearestPoint.
            float shadowY = -0.45F - (this.position[1] - this.nearestPoint[1]);
            float directionZ = this.sinHeading;
            this.shadowMeshes[0].setTranslation(0.0F, shadowY, 0.0F);
            Mesh sideShadow = this.shadowMeshes[1];
            // Side and end quads move to whichever side and end the heading's cosine and sine
            // signs select. The matrices below then turn them using the same heading components.
            float sideOffset = directionX < 0.0F ? this.carWidth : -this.carWidth;
            sideShadow.setTranslation(sideOffset / 2.0F, shadowY, 0.0F);
            Mesh endShadow = this.shadowMeshes[2];
            float endOffset;
            if (directionZ < 0.0F) {
                endOffset = this.carLength;
            } else {
                endOffset = -this.carLength;
            }

            endShadow.setTranslation(0.0F, shadowY, endOffset / 2.0F);
            float[] sideMatrix = new float[]{-directionX, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, -directionZ, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
            this.game.objectTransform.set(sideMatrix);
            this.shadowMeshes[1].setTransform(this.game.objectTransform);
            float[] endMatrix = new float[]{-1.0F, 0.0F, directionX, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, directionZ, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
            this.game.objectTransform.set(endMatrix);
            this.shadowMeshes[2].setTransform(this.game.objectTransform);
        } else {
            // The single-quad shadow shifts 0.4 units along the heading's sine and negated cosine
            // and drops with the car's height.
            this.shadowMeshes[0].setTranslation(-this.cosHeading * 0.4F, -0.45F - (this.position[1] - this.nearestPoint[1]), this.sinHeading * 0.4F);
        }

        if (this.game.menuRequested && this.lineGroup != null) {
            float lineLength = (float) Math.sqrt((this.position[0] - this.nearestPoint[0]) * (this.position[0] - this.nearestPoint[0]) + (this.position[1] - this.nearestPoint[1]) * (this.position[1] - this.nearestPoint[1]) + (this.position[2] - this.nearestPoint[2]) * (this.position[2] - this.nearestPoint[2]));
            float[] lineMatrix = MathUtilsKt.buildLookAt(this.nearestPoint[0], this.nearestPoint[1], this.nearestPoint[2], this.position[0], this.position[1], this.position[2], 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, lineLength);
            this.game.objectTransform.set(lineMatrix);
            this.lineGroup.setTransform(this.game.objectTransform);
        }

        if (this.game.useWheels) {
            int wheelDirection = 1;
            if (this.gear == -1) {
                wheelDirection = -1;
            }

            // Spin per frame is speed * timeScale * 45.45 degrees about the y axis; reverse gear
            // flips the axis.
            this.wheelMeshes[0].postRotate(this.speed * this.game.canvas.timeScale * 45.45F, 0.0F, wheelDirection, 0.0F);
            this.wheelMeshes[1].postRotate(this.speed * this.game.canvas.timeScale * 45.45F, 0.0F, wheelDirection, 0.0F);
        }

        // direction to a point slightly ahead on the track
        float aheadX;
        float aheadY;
        float startZ;
        float deltaZ;
        float fraction;
        // Samples the centre line lookAhead beyond nearestPoint, carrying into the next segment
        // when t + lookAhead reaches 1. For t = 0.7 it samples the next segment at 0.2. The result
        // is relative to nearestPoint.
        if (this.nearestPoint[3] + this.lookAhead < 1.0F) {
            int next = this.segmentIndex + 1;
            if (next >= this.game.segmentCount) {
                next = 0;
            }

            aheadX = this.game.segmentMidpoint(0, this.segmentIndex) + (this.game.segmentMidpoint(0, next) - this.game.segmentMidpoint(0, this.segmentIndex)) * (this.nearestPoint[3] + this.lookAhead) - this.nearestPoint[0];
            aheadY = this.game.segmentMidpoint(1, this.segmentIndex) + (this.game.segmentMidpoint(1, next) - this.game.segmentMidpoint(1, this.segmentIndex)) * (this.nearestPoint[3] + this.lookAhead) - this.nearestPoint[1];
            startZ = this.game.segmentMidpoint(2, this.segmentIndex);
            deltaZ = this.game.segmentMidpoint(2, next) - this.game.segmentMidpoint(2, this.segmentIndex);
            fraction = this.nearestPoint[3] + this.lookAhead;
        } else {
            int next = this.segmentIndex + 1;
            if (next >= this.game.segmentCount) {
                next = 0;
            }

            int afterNext = next + 1;
            if (afterNext >= this.game.segmentCount) {
                afterNext = 0;
            }

            aheadX = this.game.segmentMidpoint(0, next) + (this.game.segmentMidpoint(0, afterNext) - this.game.segmentMidpoint(0, next)) * (this.nearestPoint[3] + this.lookAhead - 1.0F) - this.nearestPoint[0];
            aheadY = this.game.segmentMidpoint(1, next) + (this.game.segmentMidpoint(1, afterNext) - this.game.segmentMidpoint(1, next)) * (this.nearestPoint[3] + this.lookAhead - 1.0F) - this.nearestPoint[1];
            startZ = this.game.segmentMidpoint(2, next);
            deltaZ = this.game.segmentMidpoint(2, afterNext) - this.game.segmentMidpoint(2, next);
            fraction = this.nearestPoint[3] + this.lookAhead - 1.0F;
        }

        float aheadZ;
        // The horizontal perpendicular (aheadZ, 0, -aheadX) crossed with the ahead vector gives an
        // up vector that tilts with the track's slope.
        float perpendicularX = aheadZ = startZ + deltaZ * fraction - this.nearestPoint[2];
        float perpendicularZ = -aheadX;
        float crossX = aheadY * perpendicularZ - aheadZ * 0.0F;
        float crossY = aheadZ * perpendicularX - aheadX * perpendicularZ;
        float crossZ = aheadX * 0.0F - aheadY * perpendicularX;
        float inverseLength = 1.0F / MathUtilsKt.nonZero((float) Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ));
        float upX = crossX * inverseLength;
        float upY = crossY * inverseLength;
        float upZ = crossZ * inverseLength;
        // side = up x (1,0,0) and forward = side x up complete the frame; the matrix columns are
        // forward, up and -side, with position as translation.
        float sideX = upY * 0.0F - upZ * 0.0F;
        float sideY = upZ * 1.0F - upX * 0.0F;
        float sideZ = upX * 0.0F - upY * 1.0F;
        float forwardX = sideY * upZ - sideZ * upY;
        float forwardY = sideZ * upX - sideX * upZ;
        float forwardZ = sideX * upY - sideY * upX;
        float[] bodyMatrix;
        (bodyMatrix = new float[16])[0] = forwardX;
        bodyMatrix[1] = upX;
        bodyMatrix[2] = -sideX;
        bodyMatrix[3] = this.position[0];
        bodyMatrix[4] = forwardY;
        bodyMatrix[5] = upY;
        bodyMatrix[6] = -sideY;
        bodyMatrix[7] = this.position[1];
        bodyMatrix[8] = forwardZ;
        bodyMatrix[9] = upZ;
        bodyMatrix[10] = -sideZ;
        bodyMatrix[11] = this.position[2];
        bodyMatrix[12] = 0.0F;
        bodyMatrix[13] = 0.0F;
        bodyMatrix[14] = 0.0F;
        bodyMatrix[15] = 1.0F;
        this.bodyTransform.set(bodyMatrix);
        // Heading turns the slope-aligned frame about its own up axis; the 0.5 lift raises the
        // body above the contact point.
        this.bodyTransform.postRotate((float) Math.toDegrees(-this.heading), 0.0F, 1.0F, 0.0F);
        this.bodyTransform.postTranslate(0.0F, 0.5F, 0.0F);
        // setOrientation replaces the mesh's previous rotation, so pitch and roll do not
        // accumulate across frames.
        this.bodyMesh.setOrientation((float) Math.toDegrees(this.pitch), 1.0F, 0.0F, 0.0F);
        if (this.offRoad) {
            // Off road, roll gets a random jitter scaled by 0.07 on top of the physics roll.
            this.roll += (MathUtilsKt.nextRandomFloat() - 0.5F) * 0.07F;
        }

        this.bodyMesh.postRotate((float) Math.toDegrees(this.roll), 0.0F, 0.0F, -1.0F);
        if (this.game.useReflections) {
            // The inverted camera transform with translation zeroed keeps only the view rotation,
            // so the reflection follows the camera. The spin advances 0.25 * speed degrees per
            // unit of time and wraps past 360.
            this.game.objectTransform = new Transform(this.game.chaseCamera.transform);
            this.game.objectTransform.invert();
            float[] cameraMatrix = new float[16];
            this.game.objectTransform.get(cameraMatrix);
            cameraMatrix[11] = 0.0F;
            cameraMatrix[7] = 0.0F;
            cameraMatrix[3] = 0.0F;
            this.game.objectTransform.set(cameraMatrix);
            this.spinAngle += this.speed * this.game.canvas.timeScale * 0.25F;
            if (this.spinAngle > 360.0F) {
                this.spinAngle -= 360.0F;
            }

            this.game.objectTransform.postRotate(this.spinAngle, 0.0F, 0.0F, -1.0F);
            this.reflectionTexture.setTransform(this.game.objectTransform);
        }

    }

    /**
     * Places the car in render space and mirrors x and negated z into posX/posZ. Writing position
     * alone would be overwritten by the next update.
     */
    public final void setPosition(float x, float y, float z) {
        this.position[0] = x;
        this.position[1] = y;
        this.position[2] = z;
        this.posX = this.position[0];
        this.posZ = -this.position[2];
    }

    /**
     * One explicit step of the car model in the physics plane. It splits velocity into forward and
     * lateral parts relative to heading and computes drive, brake, drag and cornering forces
     * capped by grip. It updates rpm, yaw, pitch and roll, then integrates yawRate, heading,
     * velocity and posX/posZ in that order, so position uses the new velocity.
     */
    private void updatePhysics() {
        this.sinHeading = (float) Math.sin(this.heading);
        this.cosHeading = (float) Math.cos(this.heading);
        // Velocity direction from atan(vx / vz), adding pi when vz is negative. When |vz| is at
        // most 1e-7 it uses ±pi/2 by the sign of vx, or 0 when stationary.
        float velocityAngle = (float) (this.velocityZ > 1.0E-7F ? MathUtilsKt.atanApprox(this.velocityX / this.velocityZ) : (this.velocityZ < -1.0E-7F ? Math.PI + MathUtilsKt.atanApprox(this.velocityX / this.velocityZ) : 1.5707963267948966 * sign(this.velocityX)));
        float slipAngle = velocityAngle - this.heading;
        this.speed = (float) Math.sqrt(this.velocityX * this.velocityX + this.velocityZ * this.velocityZ);
        float lateralSpeed = -this.speed * (float) Math.sin(slipAngle);
        float forwardSpeed = this.speed * (float) Math.cos(slipAngle);
        float driveForce;
        float traction;
        if (this.gear == 0) {
            driveForce = 0.0F;
            traction = this.throttlePedal;
        } else {
            // Gear 2 (ratio 0.566) at full pedal aims at 0.566 * 60 = 33.96. driveForce grows with
            // the shortfall from that and with throttle, and is divided by the squared ratio, so
            // low gears pull harder.
            float targetSpeed = this.gearRatios[this.gear + 1] * this.topSpeed * this.throttlePedal;
            driveForce = (targetSpeed - forwardSpeed) * this.throttle / MathUtilsKt.nonZero(this.gearRatios[this.gear + 1] * this.gearRatios[this.gear + 1]);
            traction = this.throttlePedal * Math.abs(forwardSpeed / targetSpeed);
        }

        // Brake is divided by timeScale so that, once multiplied by timeScale on integration, it
        // removes the same speed per frame at any frame rate. Brake and drag both oppose forward
        // motion.
        float longitudinalForce = driveForce - (this.brakePedal / this.game.canvas.timeScale + this.dragCoeffs[this.stateIndex]) * sign(forwardSpeed);
        // The force that would cancel lateral slip, plus the steering term, within one step;
        // beyond lateralGrip it is capped and counts as a skid.
        float lateralForce = (-forwardSpeed * this.steerAngle * this.axleOffset / this.speedScale - lateralSpeed) / this.game.canvas.timeScale;
        if (Math.abs(lateralForce) > this.lateralGrip[this.stateIndex]) {
            lateralForce = this.lateralGrip[this.stateIndex] * sign(lateralForce);
            // A capped force averages traction with the pedal, pushing rpm toward the pedal
            // position while wheels slip.
            traction = (this.throttlePedal + traction) * 0.5F;
            this.lateralSkid = true;
        } else {
            this.lateralSkid = false;
        }

        if (Math.abs(longitudinalForce) > this.longitudinalGrip[this.stateIndex]) {
            longitudinalForce = this.longitudinalGrip[this.stateIndex] * sign(longitudinalForce);
            traction = (this.throttlePedal + traction) * 0.5F;
            this.longitudinalSkid = true;
        } else {
            this.longitudinalSkid = false;
        }

        if (traction < 0.07F) {
            traction = 0.07F;
        } else if (traction > 1.2F) {
            traction = 1.2F;
        }

        // rpm moves a fraction 8 * timeScale toward traction * torque each frame; with traction 1
        // and timeScale 0.05 it covers 40% of the gap to 8000.
        this.rpm = traction * this.torque * this.game.canvas.timeScale * 8.0F + this.rpm * (1.0F - this.game.canvas.timeScale * 8.0F);
        float gearFactor = this.gear == 0 ? 0.0F : 2.0F / MathUtilsKt.nonZero(Math.abs(this.gearRatios[this.gear + 1]) * this.topSpeed);
        float yawAcceleration = (this.steerAngle * forwardSpeed / MathUtilsKt.nonZero(this.speedScale) - this.yawRate + lateralSpeed * this.throttlePedal * gearFactor) / this.game.canvas.timeScale;
        // The yaw change allowed shrinks linearly to zero at topSpeed: state 0, forward 30 and top
        // 60 give 10 * 30 / 60 = 5.
        float yawLimit = this.steerBounds[this.stateIndex] * (this.topSpeed - forwardSpeed) / MathUtilsKt.nonZero(this.topSpeed);
        if (Math.abs(yawAcceleration) > yawLimit) {
            yawAcceleration = sign(yawAcceleration) * yawLimit;
        }

        float pitchBlend = this.game.canvas.timeScale * this.pitchRate;
        // Pitch eases toward longitudinal force over grip * 5 * 2.3. A force at the state-0 grip
        // limit of 20 settles near 0.087 rad, and roll by the same rule near 0.108 rad.
        this.pitch = this.pitch * (1.0F - pitchBlend) + longitudinalForce / MathUtilsKt.nonZero(this.longitudinalGrip[this.stateIndex] * this.dampingFactor * this.inertiaFactor) * pitchBlend;
        float rollBlend = this.game.canvas.timeScale * this.rollRate;
        this.roll = this.roll * (1.0F - rollBlend) + lateralForce / MathUtilsKt.nonZero(this.lateralGrip[this.stateIndex] * this.dampingFactor * this.bodyWidth) * rollBlend;
        // Forces are rotated from car axes into the physics plane by heading.
        float accelerationZ = longitudinalForce * this.cosHeading + lateralForce * this.sinHeading;
        float accelerationX = longitudinalForce * this.sinHeading - lateralForce * this.cosHeading;
        this.yawRate += yawAcceleration * this.game.canvas.timeScale;
        this.heading += this.yawRate * this.game.canvas.timeScale;
        this.velocityX += accelerationX * this.game.canvas.timeScale;
        this.velocityZ += accelerationZ * this.game.canvas.timeScale;
        this.posX += this.velocityX * this.game.canvas.timeScale;
        this.posZ += this.velocityZ * this.game.canvas.timeScale;
    }

    /**
     * Reads the keys into pedals, steering and gear. Key 1 brakes, keys 2 and 3 steer and key 0
     * kicks or shifts. While game.alwaysRenderPlayer is set it writes fixed key states into the
     * shared keyStates array, so other readers see them too.
     */
    private void updateControls() {
        if (this.game.alwaysRenderPlayer) {
            this.stateIndex = 2;
            this.game.canvas.keyStates[1] = true;
            this.game.canvas.keyStates[2] = true;
            this.game.canvas.keyStates[3] = false;
        }

        if (!this.game.canvas.keyStates[1]) {
            // Without key 1 the throttle pedal rises to 1 and the brake falls to 0 at throttleRate
            // per unit of time; holding key 1 reverses both, down to a 0.1 throttle floor.
            this.throttlePedal += this.game.canvas.timeScale * this.throttleRate;
            if (this.throttlePedal > 1.0F) {
                this.throttlePedal = 1.0F;
            }

            this.brakePedal -= this.game.canvas.timeScale * this.throttleRate;
            if (this.brakePedal < 0.0F) {
                this.brakePedal = 0.0F;
            }
        } else {
            this.throttlePedal -= this.game.canvas.timeScale * this.throttleRate;
            if (this.throttlePedal < 0.1F) {
                this.throttlePedal = 0.1F;
            }

            this.brakePedal += this.game.canvas.timeScale * this.throttleRate;
            if (this.brakePedal > 1.0F) {
                this.brakePedal = 1.0F;
            }
        }

        // steering range shrinks with speed
        float steerDivisor = 1.0F + this.speed * 0.2F;
        this.speedScale = 1.4F + this.speed * 0.035F;
        if (this.game.canvas.keyStates[2]) {
            this.steerAngle = this.steerAngle - this.game.canvas.timeScale * this.steerRate;
        } else if (this.game.canvas.keyStates[3]) {
            this.steerAngle = this.steerAngle + this.game.canvas.timeScale * this.steerRate;
        } else {
            // Released steering decays by 4.54 per unit of time and snaps to zero below 0.05 rad.
            this.steerAngle -= this.steerAngle * 4.54F * this.game.canvas.timeScale;
            if (Math.abs(this.steerAngle) < 0.05F) {
                this.steerAngle = 0.0F;
            }
        }

        if (this.steerAngle < -this.maxSteer / steerDivisor) {
            this.steerAngle = -this.maxSteer / steerDivisor;
        } else if (this.steerAngle > this.maxSteer / steerDivisor) {
            this.steerAngle = this.maxSteer / steerDivisor;
        }

        // Upshift happens at warmupFrames 5, on key 0 in neutral or reverse, or above 6000 rpm in
        // a forward gear without brake. Otherwise key 1 steps down from gear 1 or 0 toward
        // reverse, and below 2000 rpm above gear 1. Each call changes gear by at most one.
        if (this.warmupFrames != 5 && (!this.game.canvas.keyStates[0] || this.gear > 0) && (this.game.canvas.keyStates[1] || this.gear <= 0 || !(this.rpm > 6000.0F))) {
            if ((this.game.canvas.keyStates[1] && this.gear <= 1 || this.rpm < 2000.0F && this.gear > 1) && this.gear > -1) {
                this.gear = this.gear - 1;
            }
        } else if (this.gear < this.maxGear) {
            this.gear = this.gear + 1;
        }

        if (this.warmupFrames <= 5) {
            ++this.warmupFrames;
        }

    }

    /**
     * Returns -1, 0 or 1; zero maps to 0, so forces computed with it vanish at rest.
     */
    private static int sign(float value) {
        return value > 0.0F ? 1 : (value < 0.0F ? -1 : 0);
    }
}
