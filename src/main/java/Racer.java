// AI-controlled opponent racer
public final class Racer {
    /**
     * Extra rotation in degrees, eased toward targetYaw and applied about the car's up axis on top
     * of its heading each frame.
     */
    private float yaw = 0.0f;
    public float targetYaw = 0.0f;
    /**
     * 0 is normal driving, and only then does the racer aim, steer and accelerate. Other phases
     * coast and tumble, and an inactive racer in phase 2 is not updated at all.
     */
    public int phase = 0;
    public float distanceSquared = 0.0f;
    public float carWidth = 1.0f;
    public float verticalVelocity = 0.0f;
    /**
     * Row-major world transform, written only while active.
     */
    public float[] matrix = new float[16];
    public int index = 0;
    /**
     * Set once the racer has aimed two segments ahead; it blocks further aiming until the next
     * boundary crossing clears it.
     */
    private boolean pendingTurn = false;
    public int rank = 0;
    public boolean active = false;
    public float mass = 100.0f;
    /**
     * With damping 2, a pull of 40 gives a steady speed of 40 / 2 = 20 along the heading.
     */
    private float pullStrength = 40.0f;
    private float steerResponse = 1.0f;
    private float dampingRate = 2.0f;
    private float blendThreshold = 0.7f;
    public int segment = 0;
    /**
     * Lanes come in pairs, 0 with 1 and 2 with 3, and lane changes below switch within a pair.
     */
    public int lane = 2;
    /**
     * Step applied to segment at each boundary crossing, +1 or -1.
     */
    public int direction = 1;
    public float velocityX = 0.01f;
    public float velocityZ = 0.01f;
    public float[] position = {0.0f, 0.0f, 0.0f};
    public float[] heading = {0.0f, 0.0f, 0.0f};
    public float[] target = {0.0f, 0.0f, 0.0f};
    public float health = 1.85f;
    public float carLength = 4.4f;
    /**
     * x, y, z of the closest centre-line point and, at index 3, progress along the current
     * segment.
     */
    public float[] trackPoint = {0.0f, 0.0f, 0.0f, 0.0f};
    public RaceScene track;

    public final void release() {
        this.position = null;
        this.trackPoint = null;
    }

    public Racer(RaceScene track, int id) {
        this.track = track;
        this.index = id;
    }

    public final void setPosition(float x, float y, float z) {
        this.position[0] = x;
        this.position[1] = y;
        this.position[2] = z;
    }

    public final void update(boolean active) {
        boolean crossedBoundary;

        this.active = active;
        // Skipped only when inactive in phase 2; otherwise an inactive racer still moves and
        // settles on the track.
        if (active || this.phase != 2) {

            crossedBoundary = false;
            // Explicit Euler step in X and Z; projectOntoTrack returns a new array every frame.
            this.position[0] = this.position[0] + this.velocityX * this.track.canvas.timeScale;
            this.position[2] = this.position[2] + this.velocityZ * this.track.canvas.timeScale;
            this.trackPoint = this.projectOntoTrack(this.position[0], this.position[2], this.segment);
            this.distanceSquared = (this.position[0] - this.trackPoint[0]) * (this.position[0] - this.trackPoint[0]) + (this.position[2] - this.trackPoint[2]) * (this.position[2] - this.trackPoint[2]);

            // Progress of 1 or more means the racer passed the next midpoint. The segment then
            // steps by direction and wraps, so segment 9 of 10 going forward becomes 0.
            if (this.trackPoint[3] >= 1.0f) {
                crossedBoundary = true;
                this.trackPoint[3] = this.trackPoint[3] - 1.0f;
                this.segment = this.segment + this.direction;

                if (this.segment >= this.track.segmentCount) {
                    this.segment = 0;
                } else if (this.segment < 0) {
                    this.segment = this.track.segmentCount - 1;
                }

                if (active && this.phase == 0) {
                    // Reverse travellers take lane 0 if the player is in lane 1, else lane 1.
                    if (this.direction == -1) {
                        this.lane = this.track.player.lane == 1 ? 0 : 1;
                    }

                    // Any other opponent slot (the slot equal to rank is skipped) that shares lane
                    // and segment flips this racer to the paired lane. The loop continues after a
                    // flip, so a later match can flip it back.
                    for (int opponentIdx = 0; opponentIdx < this.track.opponentCount; opponentIdx++) {
                        if (opponentIdx != this.rank && this.track.opponents[opponentIdx].lane == this.lane && this.track.opponents[opponentIdx].segment == this.segment) {
                            switch (this.lane) {
                                case 0:
                                    this.lane = 1;
                                    break;
                                case 1:
                                    this.lane = 0;
                                    break;
                                case 2:
                                    this.lane = 3;
                                    break;
                                case 3:
                                    this.lane = 2;
                                    break;
                            }
                        }
                    }
                }

                // On entering a new segment, aims one segment ahead unless a pending turn already
                // aimed there.
                if (!this.pendingTurn && this.phase == 0) {
                    this.aimAhead(1, false);
                }

                this.pendingTurn = false;

            } else if (this.trackPoint[3] >= this.blendThreshold) {
                // From progress 0.7 the racer aims two segments ahead once. At 0.75 on segment 4
                // it targets segment 6; on entering 5, pendingTurn suppresses aiming at 5 + 1,
                // which is that same segment.
                if (!this.pendingTurn && this.phase == 0) {
                    this.aimAhead(2, true);
                }
            }

            // Each step removes dampingRate times timeScale of the velocity, 3.2% at timeScale
            // 0.016. Speeds under 0.01 snap to zero, so the tumbling branch below stops rotating.
            this.velocityX -= this.velocityX * this.dampingRate * this.track.canvas.timeScale;
            this.velocityZ -= this.velocityZ * this.dampingRate * this.track.canvas.timeScale;

            if (Math.abs(this.velocityX) < 0.01f) {
                this.velocityX = 0.0f;
            }
            if (Math.abs(this.velocityZ) < 0.01f) {
                this.velocityZ = 0.0f;
            }

            // Gravity of 12 per second squared, then a floor at track height. When the racer lands
            // below the floor on a frame without a boundary crossing, upward velocity gains enough
            // to close the gap in one step: 0.1 below at timeScale 0.05 adds 2.
            this.verticalVelocity -= 12.0f * this.track.canvas.timeScale;
            this.position[1] = this.position[1] + this.verticalVelocity * this.track.canvas.timeScale;

            if (this.position[1] < this.trackPoint[1]) {
                if (!crossedBoundary) {
                    this.verticalVelocity += (this.trackPoint[1] - this.position[1]) / this.track.canvas.timeScale;
                }
                this.position[1] = this.trackPoint[1];
            }

            // A forward traveller on the player's segment that is behind the player (smaller
            // progress) and in the same 2/3 lane moves to the other lane to pass. If it is ahead
            // and in the other lane, it moves into the player's lane.
            if (active && this.direction == 1 && this.segment == this.track.player.segmentIndex && !this.pendingTurn && this.phase == 0) {
                if (this.trackPoint[3] < this.track.player.nearestPoint[3]) {
                    if (this.lane == 2 && this.track.player.lane == 2) {
                        this.lane = 3;
                        this.aimAhead(1, false);
                    } else if (this.lane == 3 && this.track.player.lane == 3) {
                        this.lane = 2;
                        this.aimAhead(1, false);
                    }
                } else if (this.lane == 3 && this.track.player.lane == 2) {
                    this.lane = 2;
                    this.aimAhead(1, false);
                } else if (this.lane == 2 && this.track.player.lane == 3) {
                    this.lane = 3;
                    this.aimAhead(1, false);
                }
            }

            if (this.phase == 0) {
                // Steers through the track's shared scratch vector, whose content is valid only
                // inside this block. The heading eases by timeScale times steerResponse and is
                // renormalized only when active.
                this.track.scratchVector[0] = this.target[0] - this.position[0];
                this.track.scratchVector[1] = this.target[1] - this.position[1];
                this.track.scratchVector[2] = this.target[2] - this.position[2];
                this.track.scratchVector = MathUtilsKt.normalize(this.track.scratchVector);
                this.heading[0] = this.heading[0] + (this.track.scratchVector[0] - this.heading[0]) * this.track.canvas.timeScale * this.steerResponse;
                this.heading[1] = this.heading[1] + (this.track.scratchVector[1] - this.heading[1]) * this.track.canvas.timeScale * this.steerResponse;
                this.heading[2] = this.heading[2] + (this.track.scratchVector[2] - this.heading[2]) * this.track.canvas.timeScale * this.steerResponse;

                if (active) {
                    this.heading = MathUtilsKt.normalize(this.heading);
                }
            }

            if (active) {
                if (this.phase == 0) {
                    // Side is the horizontal perpendicular of the heading, and up is side cross
                    // heading. The columns hold side, up and minus heading, so matrix[4], side's
                    // Y, is zero.
                    float sideX = -this.heading[2];
                    float sideY = 0.0f;
                    float sideZ = this.heading[0];
                    float upX = sideY * this.heading[2] - sideZ * this.heading[1];
                    float upY = sideZ * this.heading[0] - sideX * this.heading[2];
                    float upZ = sideX * this.heading[1] - sideY * this.heading[0];

                    this.matrix[0] = sideX;
                    this.matrix[1] = upX;
                    this.matrix[2] = -this.heading[0];
                    this.matrix[3] = this.position[0];
                    this.matrix[4] = 0.0f;
                    this.matrix[5] = upY;
                    this.matrix[6] = -this.heading[1];
                    this.matrix[7] = this.position[1];
                    this.matrix[8] = sideZ;
                    this.matrix[9] = upZ;
                    this.matrix[10] = -this.heading[2];
                    this.matrix[11] = this.position[2];
                    this.matrix[12] = 0.0f;
                    this.matrix[13] = 0.0f;
                    this.matrix[14] = 0.0f;
                    this.matrix[15] = 1.0f;

                    // The eased yaw is post-multiplied in the shared objectTransform, and the
                    // heading is read back from the rotated Z column, so yaw also turns the
                    // direction of travel.
                    this.yaw = this.yaw + (this.targetYaw - this.yaw) * this.track.canvas.timeScale;

                    this.track.objectTransform.set(this.matrix);
                    this.track.objectTransform.postRotate(this.yaw, 0.0f, 1.0f, 0.0f);
                    this.track.objectTransform.get(this.matrix);

                    this.heading[0] = -this.matrix[2];
                    this.heading[1] = -this.matrix[6];
                    this.heading[2] = -this.matrix[10];

                } else {
                    // Non-driving phases only move the matrix and, while the car still moves,
                    // tumble it by -100 times timeScale degrees per step. The axis is the
                    // horizontal velocity tilted up by a quarter of the speed, passed through the
                    // inverse transform because postRotate works in the local frame; the second
                    // invert restores the transform.
                    this.matrix[3] = this.position[0];
                    this.matrix[7] = this.position[1];
                    this.matrix[11] = this.position[2];

                    if (this.velocityX != 0.0f || this.velocityZ != 0.0f) {
                        this.track.objectTransform.set(this.matrix);
                        float quarterSpeed = (float) Math.sqrt(this.velocityX * this.velocityX + this.velocityZ * this.velocityZ) * 0.25f;
                        float[] rotationAxis = {this.velocityX, quarterSpeed, this.velocityZ, 1.0f};
                        this.track.objectTransform.invert();
                        this.track.objectTransform.transform(rotationAxis);
                        this.track.objectTransform.invert();
                        this.track.objectTransform.postRotate(-this.track.canvas.timeScale * 100.0f, rotationAxis[0], rotationAxis[1], rotationAxis[2]);
                        this.track.objectTransform.get(this.matrix);
                    }
                }
            }

            if (this.phase == 0) {
                // Acceleration acts only in X and Z; vertical motion comes from gravity and the
                // floor above. targetYaw decays toward zero at the damping rate.
                this.velocityX += this.heading[0] * this.track.canvas.timeScale * this.pullStrength;
                this.velocityZ += this.heading[2] * this.track.canvas.timeScale * this.pullStrength;
                this.targetYaw -= this.targetYaw * this.dampingRate * this.track.canvas.timeScale;
            }
        }
    }

    /**
     * Wraps the target segment once, so offset must be smaller than segmentCount. Segment 9 of 10
     * going forward with offset 2 gives 11, wrapped to 1.
     */
    public final void aimAhead(int offset, boolean flagTurn) {
        int targetSegment = this.segment + this.direction * offset;

        if (targetSegment >= this.track.segmentCount) {
            targetSegment -= this.track.segmentCount;
        } else if (targetSegment < 0) {
            targetSegment += this.track.segmentCount;
        }

        this.target[0] = this.track.getLaneCoord(0, targetSegment, this.lane);
        this.target[1] = this.track.getLaneCoord(1, targetSegment, this.lane);
        this.target[2] = this.track.getLaneCoord(2, targetSegment, this.lane);

        if (flagTurn) {
            this.pendingTurn = true;
        }
    }

    // Projects a point onto the current segment; index 3 of the result is the progress along it
    private float[] projectOntoTrack(float px, float pz, int seg) {
        // The next midpoint is taken in travel direction, with wrap-around. Progress t is the XZ
        // offset dotted with the segment direction, over that direction's squared length. It is
        // unclamped: below 0 behind this midpoint, 1 or more past the next, and height is
        // interpolated by t. With midpoints (0,0,0) and (10,5,0) and a point at x 4, z 3, t =
        // 40/100 = 0.4, giving (4, 2, 0).
        float nextMidX;
        float nextMidY;
        float nextMidZ;

        if (this.direction == 1) {
            if (seg + 1 < this.track.segmentCount) {
                nextMidX = this.track.segmentMidpoint(0, seg + 1);
                nextMidY = this.track.segmentMidpoint(1, seg + 1);
                nextMidZ = this.track.segmentMidpoint(2, seg + 1);
            } else {
                nextMidX = this.track.segmentMidpoint(0, 0);
                nextMidY = this.track.segmentMidpoint(1, 0);
                nextMidZ = this.track.segmentMidpoint(2, 0);
            }
        } else if (seg - 1 >= 0) {
            nextMidX = this.track.segmentMidpoint(0, seg - 1);
            nextMidY = this.track.segmentMidpoint(1, seg - 1);
            nextMidZ = this.track.segmentMidpoint(2, seg - 1);
        } else {
            nextMidX = this.track.segmentMidpoint(0, this.track.segmentCount - 1);
            nextMidY = this.track.segmentMidpoint(1, this.track.segmentCount - 1);
            nextMidZ = this.track.segmentMidpoint(2, this.track.segmentCount - 1);
        }

        float dirX = nextMidX - this.track.segmentMidpoint(0, seg);
        float dirZ = nextMidZ - this.track.segmentMidpoint(2, seg);
        float offsetX = px - this.track.segmentMidpoint(0, seg);
        float offsetZ = pz - this.track.segmentMidpoint(2, seg);

        float[] result = new float[4];
        result[3] = (offsetX * dirX + offsetZ * dirZ) / (dirX * dirX + dirZ * dirZ);
        result[0] = this.track.segmentMidpoint(0, seg) + result[3] * dirX;
        result[1] = this.track.segmentMidpoint(1, seg) + result[3] * (nextMidY - this.track.segmentMidpoint(1, seg));
        result[2] = this.track.segmentMidpoint(2, seg) + result[3] * dirZ;

        return result;
    }
}
