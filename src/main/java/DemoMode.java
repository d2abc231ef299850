/**
 * Drives a demo flow from app state changes, alert actions and menu events. State 1 reads the demo
 * mode and URL settings and loads the demo image. States 3, 4 and -1 show alerts, and other states
 * do nothing beyond recording the state. onStateChanged(1) must run first: until then demoMode
 * stays 0 and demoUrl stays null, so isDemoEnabled is false and URL opens get null. The static
 * fields are shared by every handler.
 */
public final class DemoMode {
    private static int state;
    private static int demoMode; // 0 = off, 1 = show notice, 2 = open demo URL
    private static String demoUrl;

    public static void onStateChanged(int newState) {
        state = newState;

        AlertScreen alert;
        if (newState == 1) {
            String modeStr = MainApp.readSetting("ms-demoMode");
            if (modeStr != null) {
                // A setting that is not a decimal integer makes parseInt throw
                // NumberFormatException, which is not caught here.
                demoMode = Integer.parseInt(modeStr);
            }
            // Read whether or not the mode setting exists, so a missing setting leaves demoUrl
            // null.
            demoUrl = MainApp.readSetting("ms-demoUrl");

            byte[] pngData = ResourceLoader.readResource("demo.png");
            MainApp.demoImage = pngData != null ? new PngImage(pngData) : null;
        } else if (state == 3) {
            alert = MainApp.showAlert(null,
                    MainApp.getText(1) + "\n" +
                            MainApp.getText(302) + "\n\n" +
                            MainApp.getText(329), null, null);
            alert.alertType = 2;
            MainApp.showScreen(alert);
        } else if (state != 4 && state != -1) {
            return;
        } else {
            // Clear any queued alert so the one built below is what gets shown.
            MainApp.pendingAlert = null;
            alert = MainApp.showAlert(
                    MainApp.getText(304),
                    MainApp.getText(demoMode == 2 ? 327 : 328),
                    MainApp.mainScreen, null);
            if (demoMode == 2) {
                alert.alertType = 3;
            } else {
                alert.alertType = 0;
            }
            MainApp.showScreen(alert);
        }
    }

    public static void onAction(int action) {
        if (action == 2) {
            MainApp.showMenu(false, 0);
        } else if (action == 3) {
            MainApp.openUrl(demoUrl);
        }
    }

    public static boolean isDemoEnabled() {
        return demoMode != 0;
    }

    /**
     * Only mode 0 has a label; any other mode gives null.
     */
    public static Object getLabel(int mode) {
        switch (mode) {
            case 0:
                return MainApp.getText(330);
            default:
                return null;
        }
    }

    public static void onMenuEvent(int type, String command) {
        AlertScreen alert;
        switch (type) {
            // With demoMode 0 neither branch returns, so control runs on into default and nothing
            // happens.
            case 0:
                if (demoMode == 1) {
                    alert = MainApp.showAlert(MainApp.getText(330),
                            MainApp.getText(327), null, null);
                    alert.alertType = 1;
                    MainApp.showScreen(alert);
                    return;
                } else if (demoMode == 2) {
                    MainApp.openUrl(demoUrl);
                    return;
                }
                // fall through
            default:
                break;
            // The command is matched against the texts for ids 26 and 27; any other command does
            // nothing.
            case 1:
                if (command == MainApp.getText(26)) {
                    MainApp.openUrl(demoUrl);
                    return;
                } else if (command == MainApp.getText(27)) {
                    MainApp.showScreen(MainApp.mainScreen);
                    return;
                }
                break;
        }
    }
}
