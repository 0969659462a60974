/**
 * The path walker's route, read from the level file. Waypoints are screen pixels; each segment
 * takes segmentDurations[i] time units from waypoint i to the next.
 */
public final class Route {

	public Point[] waypoints;
	public int waypointCount;
	/**
	 * One duration per waypoint, the last included.
	 */
	public int[] segmentDurations;
}
