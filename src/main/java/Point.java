/**
 * A pair of int coordinates, in pixels or in fixed point as the user decides.
 */
class Point {
	int x;
	int y;
}
