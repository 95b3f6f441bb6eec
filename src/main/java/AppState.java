public class AppState {
    public static int selectedIndex;
    public static boolean forceRepaint;
    public static boolean ready;
    static Drawable game;
    private static int[] values = new int[16];
    private static int state;

    public static int get(int i) {
        return values[i];
    }

    public static void set(int i, int v) {
        values[i] = v;
    }

    public static int getState() {
        return state;
    }

    // States from 13 on belong to the game, which is told when one is left and entered
    public static void setState(int s) {
        if (state >= 13) {
            game.exitState();
        }
        state = s;
        if (s >= 13) {
            game.enterState();
            if (s == 19) {
                values[10] = 0;
            }
        }
    }

    public static void restoreState(int s) {
        state = s;
    }
}
