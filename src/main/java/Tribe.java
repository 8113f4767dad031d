/*
 * Starts the game only once: it points NetworkThread at the configured server and loads the shared
 * images into statics of Game, ActionMenu and BattleScreen. It then builds the Game canvas, the
 * PacketCodec session, a NetworkThread around that session and the Heartbeat, starts the canvas
 * thread and shows the login form. Every form is built fresh into the form field and shown through
 * show, so commandAction always reads the form shown last, and inputCmd records which request the
 * ok command sends. quit sends a logout and waits for connected to drop before it stops the
 * network.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the images, starts the canvas, the network and the heartbeat, and shows the
 * login, register, character and text-input forms. The server's address is the JAD property
 * Game-Server or the system property game.server, else NetworkThread's default.
 */
public final class Tribe extends MIDlet implements CommandListener {

    /**
     * Set in startApp; the player and face screens and the tests reach the MIDlet through it.
     */
    public static Tribe instance;
    public static int minorVersion = 0;
    /**
     * Non-null after the first startApp, so a later startApp, as after a pause, returns at once.
     */
    public static Game screen;
    /**
     * Set once the network is up; quit stops waiting for the logout reply as soon as this turns
     * false.
     */
    public boolean connected;

    Form form;
    Command loginCommand = new Command("登录", Command.OK, 1);
    Command registerCommand = new Command("注册", Command.SCREEN, 2);
    Command exitCommand = new Command("退出", Command.EXIT, 3);
    Command okCommand = new Command("确定", Command.OK, 1);
    Command backCommand = new Command("返回", Command.BACK, 9);
    Command playersCommand = new Command("玩家", Command.SCREEN, 2);
    Command facesCommand = new Command("表情", Command.SCREEN, 3);
    Command blockedCommand = new Command("屏蔽", Command.SCREEN, 4);
    /**
     * The request the ok command sends: 87 for the character form, otherwise the cmd given to
     * showInput.
     */
    private int inputCmd;

    protected final void startApp() {
        if (screen != null) {
            return;
        }
        instance = this;
        String url = getAppProperty("Game-Server");
        if (url == null) {
            url = System.getProperty("game.server");
        }
        if (url != null) {
            NetworkThread.url = url;
        }
        // A failing image only prints a stack trace: that image and every one after it stay
        // unloaded, and startup goes on.
        try {
            Game.marker = Image.createImage("/marker.png");
            Game.marqueeIcon = Game.marker;
            Game.selectedMarker = Image.createImage("/cursor.png");
            Game.itemSheet = Image.createImage("/items.png");
            Game.iconImage = Game.itemSheet;
            Game.cellSheet = Image.createImage("/cells.png");
            Game.spriteImages = new Image[] { Image.createImage("/unit.png") };
            Game.animationSets = new AnimationSet[] { new AnimationSet(Game.spriteImages[0]) };
            ActionMenu.badgeImage = Image.createImage("/badge.png");
            ActionMenu.iconSheet = Image.createImage("/mark.png");
            BattleScreen.effectAnimations = new AnimationSet[BattleScreen.effectSheets.length];
            // Each effect slot gets its own Image from the same file and an AnimationSet over it.
            for (int i = 0; i < BattleScreen.effectSheets.length; i++) {
                BattleScreen.effectSheets[i] = Image.createImage("/effect.png");
                BattleScreen.effectAnimations[i] = new AnimationSet(BattleScreen.effectSheets[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must be set before any form is shown, since show calls Game.display.setCurrent.
        Game.display = Display.getDisplay(this);
        screen = new Game();
        // The codec exists before the NetworkThread that is handed it; the heartbeat, kept in
        // Game.waitLock, runs before the canvas thread starts.
        Game.session = new PacketCodec();
        Game.network = new NetworkThread(Game.session);
        Game.waitLock = new Heartbeat();
        Game.waitLock.start();
        connected = true;
        // The canvas runs as its own thread; showLogin then puts the login form in front of it.
        new Thread(screen).start();
        showLogin();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // Only raises Game.exiting; unlike quit, it neither logs out nor stops the network.
        Game.exiting = true;
    }

    public final void showLogin() {
        form = new Form("登录");
        form.append(new TextField("账号", "", 16, TextField.ANY));
        form.append(new TextField("密码", "", 16, TextField.PASSWORD));
        show(form, loginCommand, registerCommand, exitCommand);
    }

    public final void showCharacterForm() {
        form = new Form("创建角色");
        form.append(new TextField("角色名", "", 12, TextField.ANY));
        // Makes the ok command send request 87 with the entered name.
        inputCmd = 87;
        show(form, okCommand, exitCommand, null);
    }

    /** The text-input form; for chat (cmd 15) its commands pick players, faces or blocked players. */
    public final void showInput(int kind, int cmd, String title) {
        form = new Form(title);
        form.append(new TextField("", "", 64, TextField.ANY));
        inputCmd = cmd;
        // Marks the canvas as covered by a text form; close clears the mark.
        Game.awaitingInput = true;
        // Chat has no ok command: the message leaves through the commands of the player list.
        if (cmd == 15) {
            show(form, playersCommand, facesCommand, blockedCommand);
        } else {
            show(form, okCommand, null, null);
        }
        // Back is added in both cases, after show, so chat and plain input forms both have it.
        form.addCommand(backCommand);
    }

    /**
     * Adds a and whichever of b and c are non-null, makes this the listener and shows the form.
     */
    private void show(Form f, Command a, Command b, Command c) {
        f.addCommand(a);
        if (b != null) {
            f.addCommand(b);
        }
        if (c != null) {
            f.addCommand(c);
        }
        f.setCommandListener(this);
        Game.display.setCurrent(f);
    }

    public final void commandAction(Command c, Displayable d) {
        // Read before the dispatch from the first field of the current form: the account, the
        // character name or the input text.
        String text = ((TextField) form.get(0)).getString();
        if (c == loginCommand) {
            // Login sends the form itself as the payload of request 1.
            Game.sendRequest(form, 1);
        } else if (c == registerCommand) {
            // Two fields mean the login form, so the first press swaps in the three-field register
            // form; a press on that form sends request 3.
            if (form.size() == 2) {
                form = new Form("注册");
                form.append(new TextField("账号", "", 16, TextField.ANY));
                form.append(new TextField("密码", "", 16, TextField.PASSWORD));
                form.append(new TextField("确认密码", "", 16, TextField.PASSWORD));
                show(form, registerCommand, backCommand, null);
            } else {
                Game.sendRequest(form, 3);
            }
        } else if (c == exitCommand) {
            quit();
        } else if (c == okCommand && inputCmd == 87) {
            // An empty name is ignored and the form stays up.
            if (text.length() > 0) {
                Game.sendRequest(new Object[] { null, text }, 87);
                Game.setScreen(0);
            }
        } else if (c == okCommand) {
            // The text is kept in Game.searchText as well as sent as the payload of inputCmd, and
            // then the canvas comes back.
            Game.searchText = text;
            Game.sendRequest(text, inputCmd);
            close();
        } else if (c == playersCommand) {
            // Mode 0 lists players and mode 1 the blocked ones; both get the canvas, the form and
            // its title.
            new PlayerMenu(screen, form, form.getTitle(), 0);
        } else if (c == blockedCommand) {
            new PlayerMenu(screen, form, form.getTitle(), 1);
        } else if (c == facesCommand) {
            Game.display.setCurrent(new FacePickerCanvas(form));
        } else if (c == backCommand && form.size() == 3) {
            showLogin();
        } else if (c == backCommand) {
            close();
        }
    }

    private void close() {
        Game.awaitingInput = false;
        Game.display.setCurrent(screen);
    }

    /** Logs out when in the world (request 2), waits a little for the reply, and ends. */
    public final void quit() {
        // Below state 10 no logout is sent, and quitting is immediate.
        if (Game.gameState >= 10) {
            Game.sendRequest(null, 2);
            // At most 30 sleeps of 100 ms, about three seconds, cut short once connected turns
            // false.
            for (int i = 0; i < 30 && connected; i++) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }
        // The exit flag is raised before the network is asked to stop; only then is the platform
        // told the MIDlet is done.
        Game.exiting = true;
        Game.network.requestStop();
        notifyDestroyed();
    }
}
