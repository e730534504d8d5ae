/**
 * Flags read by GameCanvas. Nothing sets menuPending, so it stays false.
 */
public final class GameFlags {
    /**
     * A static boolean without an initializer starts as false.
     */
    public static boolean menuPending;
}
