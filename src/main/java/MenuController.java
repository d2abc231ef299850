/*
 * Runs the demo and menu flow for the numbered menu states. setState(1) reads the demo mode, URL
 * and image from settings. States 3, 4 and -1 open dialogs whose kind selects the soft-key labels
 * in paintButtons. The key and event handlers act on the state or event they are given. demoMode
 * and demoUrl change only in state 1, so later states use whatever state 1 last read.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuController {
    private static int state;
    private static String demoUrl;
    private static int demoMode;

    public static final void setState(int menuState) {
        state = menuState;

        if (menuState == 1) {
            String mode = App.getSetting("ms-demoMode");
            // A missing setting keeps the previous demoMode. A non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            if (mode != null) demoMode = Integer.valueOf(mode);
            demoUrl = App.getSetting("ms-demoUrl");
            // The demo image is replaced, or cleared when the file is absent.
            byte[] isImage = Resources.loadFile("demo.png");
            App.demoImage = isImage != null ? new Sprite(isImage) : null;
        } else if (menuState == 3) {
            Dialog fileDialog = App.createDialog(null,
                    App.getText(1) + "\n" + App.getText(302) + "\n\n" +
                            App.getText(329), null, null);
            // Kind 2 gives this dialog both soft-key labels in paintButtons.
            fileDialog.kind = 2;
            App.showDialog(fileDialog);
        } else if (menuState == 4 || menuState == -1) {
            // The current dialog is cleared before the new one is shown.
            App.currentDialog = null;
            Dialog dlg = App.createDialog(App.getText(304),
                    App.getText(demoMode == 2 ? 327 : 328), App.mainMenu, null);
            if (demoMode == 2) dlg.kind = 3;
            else dlg.kind = 0;
            App.showDialog(dlg);
        }
    }

    public static final void onLeftKey(int menuState) {
        if (menuState == 2) {
            App.showScreen(false, 0);
        } else if (menuState == 3) {
            App.openUrl(demoUrl);
        }
    }

    public static final void onRightKey(int menuState) {
        if (menuState == 2) {
            App.resumeGame();
        } else {
            App.showMenu(App.mainMenu, false, false);
            if (menuState == 0) {
                GameScreen.musicCommand(3, new int[]{0});
            }
        }
    }

    public static final boolean isDemoMode() {
        return demoMode != 0;
    }

    public static final Object getLabel(int labelId) {
        switch (labelId) {
            case 0:
                return App.getText(330);
            default:
                return null;
        }
    }

    public static final void handleEvent(int eventType, String label) {
        switch (eventType) {
            case 0:
                if (demoMode == 1) {
                    Dialog dlg = App.createDialog(App.getText(302),
                            App.getText(327), null, null);
                    dlg.kind = 1;
                    App.showDialog(dlg);
                } else if (demoMode == 2) {
                    App.openUrl(demoUrl);
                }
                break;
            case 1:
                // Labels are compared by reference, so they match only when they are the same
                // String instances that getText returns.
                if (label == App.getText(26)) {
                    App.openUrl(demoUrl);
                } else if (label == App.getText(27)) {
                    App.showDialog(App.mainMenu);
                }
                break;
        }
    }

    public static final void paintButtons(Graphics g) {
        String leftLabel = null;
        String rightLabel;

        // App.currentDialog must be non-null here.
        if (App.currentDialog.kind == 2) {
            leftLabel = App.getText(332);
            rightLabel = App.getText(333);
        } else if (App.currentDialog.kind == 3) {
            leftLabel = App.getText(334);
            rightLabel = App.getText(331);
        } else {
            rightLabel = App.getText(331);
        }

        if (leftLabel != null) {
            // Flags 36 are bottom plus left at x 2, and flags 40 are bottom plus right at x 238,
            // both on the baseline row y 303.
            BitmapFont.drawText(App.fontId, g, leftLabel, 2, 303, 36);
        }
        if (rightLabel != null) {
            BitmapFont.drawText(App.fontId, g, rightLabel, 238, 303, 40);
        }
    }
}
