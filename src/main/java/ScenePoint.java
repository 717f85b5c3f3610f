/** A point of a theme's background scenery. */
final class ScenePoint {
    /**
     * Plain coordinates, zero until set; no bounds are kept here.
     */
    int x, y;
}
