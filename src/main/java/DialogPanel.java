/**
 * The panel of state 10: GameCanvas shows the text set here until a key goes back. confirmed is
 * the prompt menu's answer, set when a cancellable timed panel closes.
 */
public final class DialogPanel {
    /**
     * Only written and read through the static field; nothing in DialogPanel itself changes it.
     */
    public static boolean confirmed;
    public static String text = "";

    /**
     * mode is not read; each call replaces text and sets GameCanvas.drawPhase back to -1.
     */
    public static void showText(String s, int mode) {
        text = s;
        GameCanvas.drawPhase = -1;
    }
}
