/** A monster or hazard of the level: black hole, UFO or one of the monster kinds. */
final class Block {
    /**
     * Plain int fields, zero until set; ClimbTest compares y with the camera.
     */
    int x, y, kind, speed, phaseX, phaseY, lastOffsetX, lastOffsetY, timer;
}
