/** A shot fired by the player. */
final class Decal {
    /**
     * Position, speed and acceleration are plain ints, zero until the game sets them.
     */
    int x, y, vx, vy, accelY;
}
