/**
 * Shared switches read by Fighter's behaviours: extendedPatrol widens the energy-16 patrol, and
 * triggered wakes a watching variant 16 on level 3.
 */
public class GameFlags {

    public static boolean extendedPatrol = false;
    public static boolean triggered = false;
}
