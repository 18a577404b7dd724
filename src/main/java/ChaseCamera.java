/*
 * Positions the race camera each frame from the player's car and drives two view-dependent
 * effects. The constructor sets the perspective and adds the camera to its own root group. It then
 * picks the first mode through nextMode and, under the alternate shading option, adds a blended
 * overlay mesh at z = -1 in the same group. update builds the transform from fixed offsets on the
 * car's body transform in modes 1, 2 and 3 and in the look-back view, or from an eased look-at in
 * mode 0. From that transform it places the border transform at the eye, then either fades the
 * overlay by view direction or scrolls the background crop by the change in heading.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

// Chase camera with follow, fixed, and overhead modes
public final class ChaseCamera {
    /**
     * Camera pose written by update. Modes 1-3 and look-back replace it with a fresh copy of the
     * body transform, while mode 0 overwrites it in place with set, so mode 0 reuses whichever
     * object is current.
     */
    public Transform transform = new Transform();
    public float fov = 60.0f;
    /**
     * When set, the next update recomputes the boost-based field of view once, even if the player
     * is not accelerating, and then clears it.
     */
    public boolean fovDirty = false;
    public boolean shaded = false;
    /**
     * Active follow parameters copied from the tables by nextMode; followDistance is then eased
     * every frame in mode 0.
     */
    public float followDistance;
    public float heightOffset;
    public float targetHeight;
    public float scrollOffset = 0.0f;
    /**
     * Tables indexed by mode. Only mode 0 of update reads distance, height and target height from
     * them; modes 1-3 use hard-coded offsets.
     */
    private final float[] distanceTable = {8.0f, 0.1f, 0.1f, 4.7f};
    private final float[] heightTable = {2.5f, 1.0f, 40.0f, 2.5f};
    private final float[] targetHeightTable = {2.5f, 1.0f, 0.0f, 2.5f};
    /**
     * Eye position before heightOffset is added; mode 0 eases it toward the car or, while
     * airborne, toward the game's target point.
     */
    public float cameraY = 10.0f;
    public float cameraX = 0.0f;
    public float cameraZ = 0.0f;
    /**
     * Heading of the camera's local Z axis in degrees, kept next to the previous frame's value so
     * update can turn the heading change into background scroll.
     */
    public float headingAngle = 0.0f;
    public float previousHeading = 0.0f;
    /**
     * Starts at 3 so the constructor's nextMode call wraps it to 0.
     */
    public int mode = 3;
    public Group root = new Group();
    public boolean firstFrame = true;
    public Camera camera = new Camera();
    public RaceScene game;
    public Mesh shadeMesh;
    public float aspectRatio = 0.0f;

    /**
     * Drops the scene references; a later update call would dereference the nulled transform.
     */
    public final void release() {
        this.transform = null;
        this.root = null;
        this.camera = null;
        this.shadeMesh = null;
    }

    /**
     * Sets the mode 0 eye position directly; update's easing then continues from these values.
     */
    public final void setCameraTarget(float x, float y, float z) {
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }

    public ChaseCamera(int screenWidth, int screenHeight, RaceScene game) {
        this.game = game;
        // The cast avoids integer division: 320 by 240 gives 1.333 rather than 1.
        this.aspectRatio = (float)screenWidth / screenHeight;
        // The far clip plane is the track radius, and update reuses the same value every frame.
        this.camera.setPerspective(this.fov, this.aspectRatio, 0.5f, game.trackRadius);
        this.root.addChild(this.camera);
        this.nextMode();

        // The overlay exists only under this option, and update touches shadeMesh only under the
        // same option.
        if (game.useAltShading) {
            Appearance appearance = new Appearance();
            // Layer 55 puts it late in M3G's ascending layer order. With depth test and depth
            // write off, it is drawn over the scene and hides nothing drawn after it.
            appearance.setLayer(55);
            CompositingMode compositingMode = new CompositingMode();
            compositingMode.setBlending(CompositingMode.ALPHA_ADD);
            compositingMode.setDepthTestEnable(false);
            compositingMode.setDepthWriteEnable(false);
            appearance.setCompositingMode(compositingMode);

            // Byte positions for one quad, scaled by 1.0 below; the unset entries, including every
            // third component, stay zero, so the quad lies flat in its local z = 0 plane.
            byte[] positions = new byte[12];
            positions[0] = 2;
            positions[1] = 2;
            positions[3] = -2;
            positions[4] = 2;
            positions[6] = 2;
            positions[7] = -2;

            positions[9] = -2;
            positions[10] = -2;
            // Four vertices of three byte components each.
            VertexArray vertexPositions = new VertexArray(positions.length / 3, 3, 1);
            vertexPositions.set(0, positions.length / 3, positions);

            VertexBuffer vertexBuffer = new VertexBuffer();
            vertexBuffer.setPositions(vertexPositions, 1.0f, null);
            vertexBuffer.setDefaultColor(-10526976);

            // Index 0 keeps its default zero, giving the strip 0, 1, 2, 3: two triangles covering
            // the quad.
            int[] stripIndices = new int[4];

            stripIndices[1] = 1;
            stripIndices[2] = 2;
            stripIndices[3] = 3;

            TriangleStripArray stripArray = new TriangleStripArray(stripIndices, new int[] {4});

            this.shadeMesh = new Mesh(vertexBuffer, stripArray, appearance);
            // One unit along -Z, the direction an M3G camera looks.
            this.shadeMesh.setTranslation(0.0f, 0.0f, -1.0f);
            this.root.addChild(this.shadeMesh);
        }
    }

    /**
     * Cycles 0, 1, 3, 0, stepping over index 2, so that table entry is reachable only by assigning
     * mode directly. From 1 the increment gives 2 and the skip gives 3; from 3 it gives 4, which
     * wraps to 0.
     */
    public final void nextMode() {
        this.mode++;
        if (this.mode == 2) {
            this.mode++;
        }
        if (this.mode >= this.heightTable.length) {
            this.mode = 0;
        }
        this.followDistance = this.distanceTable[this.mode];
        this.heightOffset = this.heightTable[this.mode];
        this.targetHeight = this.targetHeightTable[this.mode];
    }

    /**
     * Rebuilds the pose only while gameState is 2; otherwise the last transform is kept, but the
     * border and background steps below still run on it. targetPosition is the car point, as x, y,
     * z, that mode 0 follows.
     */
    public final void update(float[] targetPosition) {
        float[] transformMatrix;

        if (this.game.gameState == 2) {
            float toTargetX;
            float toTargetZ;
            float distance;
            float targetDistance;
            // Airborne or mode 2 views use a plain 60 degrees. Otherwise boost widens the view by
            // 30 per unit of boost, so boost 0.5 gives 75. When neither condition holds, the
            // previous value is kept.
            if (this.game.airborne || this.mode == 2) {
                this.fov = 60.0f;
            } else if (this.game.player.accelerating || this.fovDirty) {
                this.fov = 60.0f + this.game.player.boost * 30.0f;
                this.fovDirty = false;
            }
            this.camera.setPerspective(this.fov, this.aspectRatio, 0.5f, this.game.trackRadius);

            // Look-back view: the body frame turned 180 degrees about Y, then moved 2.5 up and 8
            // along the turned frame's Z. Negating the roll and pitch axes rotates by the opposite
            // angle, which suits the turned frame.
            if (this.game.lookingBack) {
                this.transform = new Transform(this.game.player.bodyTransform);
                this.transform.postRotate(-180.0f, 0.0f, 1.0f, 0.0f);
                this.transform.postTranslate(0.0f, 2.5f, 8.0f);
                this.transform.postRotate((float)Math.toDegrees(this.game.player.roll), 0.0f, 0.0f, -1.0f);
                this.transform.postRotate((float)Math.toDegrees(this.game.player.pitch), -1.0f, 0.0f, 0.0f);
            } else {
                // Mode 1 sits 1 unit up inside the body frame, then applies the car's roll and
                // pitch.
                if (this.mode == 1) {
                    this.transform = new Transform(this.game.player.bodyTransform);
                    this.transform.postTranslate(0.0f, 1.0f, 0.0f);
                    this.transform.postRotate((float)Math.toDegrees(this.game.player.roll), 0.0f, 0.0f, 1.0f);
                    this.transform.postRotate((float)Math.toDegrees(this.game.player.pitch), 1.0f, 0.0f, 0.0f);
                } else if (this.mode == 2) {
                    this.transform = new Transform(this.game.player.bodyTransform);
                    this.transform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
                    this.transform.postTranslate(0.0f, 0.0f, 30.0f);
                } else if (this.mode == 3) {
                    this.transform = new Transform(this.game.player.bodyTransform);
                    this.transform.postTranslate(0.0f, 1.5f, 5.0f);
                    this.transform.postRotate((float)Math.toDegrees(this.game.player.roll), 0.0f, 0.0f, 1.0f);
                    this.transform.postRotate((float)Math.toDegrees(this.game.player.pitch), 1.0f, 0.0f, 0.0f);
                } else {
                    // While airborne, the eye eases toward the game's target point by timeScale
                    // times cameraSpeed per frame, and no follow distance is enforced.
                    if (this.game.airborne) {
                        this.cameraX += (this.game.targetX - this.cameraX) * this.game.canvas.timeScale * this.game.cameraSpeed;
                        this.cameraY += (this.game.targetY - this.cameraY) * this.game.canvas.timeScale * this.game.cameraSpeed;
                        this.cameraZ += (this.game.targetZ - this.cameraZ) * this.game.canvas.timeScale * this.game.cameraSpeed;
                        float[] freeRoamMatrix = MathUtilsKt.buildLookAt(this.cameraX, this.cameraY + this.heightOffset, this.cameraZ, targetPosition[0], targetPosition[1], targetPosition[2], 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f);
                        this.transform.set(freeRoamMatrix);
                    } else {
                        // Eye height eases toward the car, then a floor keeps the real eye,
                        // cameraY plus heightOffset, at least 1 above the car. With car y 0 and
                        // heightOffset 2.5, cameraY stays at least -1.5, so the eye is at least 1.
                        this.cameraY += (targetPosition[1] - this.cameraY) * this.game.canvas.timeScale;
                        if (targetPosition[1] - this.heightOffset + 1.0f > this.cameraY) {
                            this.cameraY = targetPosition[1] - this.heightOffset + 1.0f;
                        }
                        toTargetX = targetPosition[0] - this.cameraX;
                        toTargetZ = targetPosition[2] - this.cameraZ;
                        // Horizontal distance only; height is handled separately above.
                        distance = (float)Math.sqrt(toTargetX * toTargetX + toTargetZ * toTargetZ);
                        // The follow distance eases at half of timeScale toward a speed-dependent
                        // goal. Accelerating at top speed gives 8 + (0.5 - boost) * 2: 9 with no
                        // boost, 7 at boost 1. Coasting at top speed gives 8 + 2 = 10.
                        if (this.game.player.accelerating) {
                            targetDistance = this.distanceTable[this.mode] + (0.5f - this.game.player.boost) * this.game.player.speed * 2.0f / this.game.player.topSpeed;
                            this.followDistance += (targetDistance - this.followDistance) * this.game.canvas.timeScale / 2.0f;
                        } else {
                            targetDistance = this.distanceTable[this.mode] + this.game.player.speed * 2.0f / this.game.player.topSpeed;
                            this.followDistance += (targetDistance - this.followDistance) * this.game.canvas.timeScale / 2.0f;
                        }
                        // This works as a leash, not a spring. The eye is pulled in along the
                        // car-to-eye line only when it is farther than followDistance, so it never
                        // backs away when the car comes closer.
                        if (distance > this.followDistance) {
                            this.cameraX = targetPosition[0] - toTargetX * this.followDistance / distance;
                            this.cameraZ = targetPosition[2] - toTargetZ * this.followDistance / distance;
                        }

                        // Raises the look point by a third of the eye base's height above the car,
                        // so 3 above gives +1 and less downward pitch.
                        float pitchCompensation = 0.0f;
                        if (this.cameraY > targetPosition[1]) {
                            pitchCompensation = (this.cameraY - targetPosition[1]) / 3.0f;
                        }
                        float[] lookAtMatrix = MathUtilsKt.buildLookAt(this.cameraX, this.cameraY + this.heightOffset, this.cameraZ, targetPosition[0], targetPosition[1] + this.targetHeight + pitchCompensation, targetPosition[2], 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f);
                        this.transform.set(lookAtMatrix);
                    }
                }
            }
        }

        // Transform.get fills a row-major 4x4, so entries 3, 7 and 11 are the eye position; the
        // border follows the eye without rotating.
        transformMatrix = new float[16];
        this.transform.get(transformMatrix);
        this.game.borderTransform.setIdentity();
        this.game.borderTransform.postTranslate(transformMatrix[3], transformMatrix[7], transformMatrix[11]);

        if (this.game.useBorderMesh) {
            if (this.game.useAltShading) {
                // Entries 2 and 10 are the X and Z of the camera's local Z axis, so this is its
                // ground-plane heading. The fold maps it to 0..180, so -30 becomes 330, then 30.
                // Below 90 degrees the overlay fades in linearly: 0 gives alpha 1 and 45 gives
                // 0.5.
                float viewAngle = (float)Math.toDegrees(MathUtilsKt.atan2(transformMatrix[10], transformMatrix[2]));
                if (viewAngle < 0.0f) {
                    viewAngle += 360.0f;
                } else if (viewAngle > 360.0f) {
                    viewAngle -= 360.0f;
                }
                if (viewAngle > 180.0f) {
                    viewAngle = 360.0f - viewAngle;
                }
                if (viewAngle < 90.0f) {
                    this.shadeMesh.setAlphaFactor((90.0f - viewAngle) / 90.0f);
                    this.shaded = true;
                } else {
                    this.shaded = false;
                }
            }
        } else {
            // On the first frame the heading is copied, so its delta is zero. Deltas are wrapped
            // into -180..180 so crossing the atan2 seam scrolls the short way: 170 to -170 gives
            // -340, wrapped to +20, which adds 40 to the scroll.
            this.previousHeading = this.headingAngle;
            this.headingAngle = (float)Math.toDegrees(MathUtilsKt.atan2(transformMatrix[10], transformMatrix[2]));
            if (this.firstFrame) {
                this.previousHeading = this.headingAngle;
                this.firstFrame = false;
            }
            float headingDelta = this.headingAngle - this.previousHeading;
            if (headingDelta > 180.0f) {
                headingDelta -= 360.0f;
            } else if (headingDelta < -180.0f) {
                headingDelta += 360.0f;
            }

            this.scrollOffset = this.scrollOffset + headingDelta * 2.0f;
            // The offset is truncated to an int and passed as the crop x; nothing here wraps it,
            // so it grows with net turning.
            this.game.background.setCrop((int)this.scrollOffset, 0, this.game.canvas.screenWidth, this.game.canvas.screenHeight);
        }
    }
}
