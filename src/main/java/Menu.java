/**
 * One screen of the game canvas; Game.screen is the top one, body the screen it was opened over.
 */
public final class Menu {

    public int type;
    public Object data;
    /**
     * Chains each screen to the one beneath it, down from Game.screen.
     */
    public Menu body;
    public boolean enabled = true;
}
