/**
 * Displays periodic nag messages on app start and
 * may limit number of game runs for trial versions.
 */
public final class TrialNag implements Runnable {
    
    /**
     * Raw value of setting 10: null turns the whole nag off, "nolink" keeps it on without the
     * website action, and any other value is passed to Game.openLink.
     */
    private String linkParam;
    
    boolean active;
    /**
     * Set once the link or action 6 is chosen; from then on update returns 0 without touching the
     * screens.
     */
    boolean finished;
    
    private GameScreen[] screens;
    /**
     * 0 is the trial message, 1 the run count message, 2 the exit message; changing it makes the
     * next update activate that screen.
     */
    int screenIndex = 0;
    /**
     * Compared by identity with screens[screenIndex] in update to notice that the index has moved.
     */
    GameScreen currentScreen;
    
    int frameCount;
    int delayMillis; // nag setting in milliseconds
    boolean exitRequested;
    
    // run count limit (if enabled) for trial version
    private int usageCount;
    private int usageLimit;
    
    // offer link to website on nag message
    private boolean linkEnabled;
    
    /**
     * Reads the nag settings, counts this run and
     * selects the run count message if the limit is exceeded.
     */
    public TrialNag() {
        // get link parameter (null = nag disabled)
        linkParam = Device.getSetting(10);
        active = (linkParam != null);
        linkEnabled = !"nolink".equals(linkParam);
        
        // set nag interval
        String s;
        if ((s = Device.getSetting(11)) != null) {
            // Setting 11 holds seconds, so "30" becomes 30000; a non-numeric value throws
            // NumberFormatException out of the constructor.
            delayMillis = Integer.parseInt(s) * 1000;
        }
        // set run count limit
        if ((s = Device.getSetting(12)) != null) {
            // A negative limit still counts runs, and since every count exceeds it the run count
            // screen is chosen at once.
            usageLimit = Integer.parseInt(s);
            // 0 runs = no limit
            if (usageLimit != 0) {
                // read in existing usage count
                byte[] data;
                if ((data = Device.readRecord("pc")) != null) {
                    // The count is one signed byte, so a count past 127 comes back negative. With
                    // limit 3, a stored 3 becomes 4, which exceeds 3 and selects screen 1.
                    usageCount = data[0];
                } else {
                    // On the first run the new byte starts at zero, so the count saved is 1.
                    data = new byte[1];
                }
                // add 1 to usage count
                data[0] = (byte) ++usageCount;
                
                // save usage count
                Device.writeRecord("pc", data);
                
                // if over limit
                if (usageCount > usageLimit) {
                    // show run count message
                    screenIndex = 1;
                }
            }
        }
    }
    
    /**
     * Handle key events.
     * @param keyCode Key code.
     * @return true Event has been handled.
     */
    public final boolean handleKey(int keyCode) {
        if (active) {
            // return to the first screen, or the run count screen when over the limit
            if (keyCode == 2) {
                Device.refresh();
                // The new index takes effect on the next update call, which sees that
                // currentScreen no longer matches and activates the chosen screen.
                if (usageCount > usageLimit) {
                    screenIndex = 1;
                } else {
                    screenIndex = 0;
                }
                return true;
            } else if (keyCode == 4) {
                // Key 4 jumps to the exit screen, whose second action is 6 when over the limit and
                // 5 otherwise.
                exitRequested = false;
                // exit nag message
                screenIndex = 2;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Shows the trial nag messages and handles their commands.
     * @param keyCode Key code passed to the current screen.
     * @return 2 if the nag is inactive, 4 to signal exit, else 0
     */
    public final int update(int keyCode) {
        // 2 only ever comes back while inactive; an active nag returns 0 or 4.
        if(!active) return 2;
        
        // nothing more to do once the trial flow has finished
        if (finished) {
            return 0;
        }
        int signal = 0;
        
        // build screens on first use
        if (screens == null) {
            // Screens are built lazily and rebuilt after an exit signal clears them, which also
            // repeats the showMessage call in buildScreens.
            buildScreens();
        }
        
        // if current screen is shown, handle its commands
        if (currentScreen != null && currentScreen == screens[screenIndex]) {
            // A screen receives keys only from the call after it became current; the activating
            // call polls nothing and returns 0.
            int[] cmd;
            if ((cmd = currentScreen.pollEvent(keyCode)) != null) {
                // cmd[1] is an action code set in buildScreens: 1 from screen 0, 24 for the link,
                // 5 and 6 from screens 1 and 2.
                if (cmd[1] == 1) {
                    exitRequested = true;
                    // set exit signal
                    signal = 4;
                }
                // go to website
                else if (cmd[1] == 24) {
                    // open website URL parameter
                    Game.openLink(linkParam);
                    // Opening the link also ends the trial flow, so the application is destroyed
                    // further down in this same call.
                    finished = true;
                }
                else if (cmd[1] == 5) {
                    exitRequested = true;
                    // exit signal
                    signal = 4;
                }
                else if (cmd[1] == 6) {
                    finished = true;
                }
            }
        } else {
            // cache current screen
            currentScreen = screens[screenIndex];
            currentScreen.activate();
        }
        // on exit signal reset the nag flow
        if (signal != 0) {
            // Dropping the screens and returning to index 0 makes the next update rebuild them and
            // start again on the trial message, even when over the limit.
            screenIndex = 0;
            Device.releaseKeys();
            // discard current nag screens
            currentScreen = null;
            screens = null;
        }
        // trial flow finished: close the application
        if (finished) {
            try {
                // Reached only on the call that sets finished, since later calls return at the
                // check above; any exception from destroyApp is ignored.
                Game.midlet.destroyApp(false);
            } catch (Exception e) {
            }
        }
        return signal;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
    }
    
    /* Builds trial nag message.
     */
    public final void buildScreens() {
        // create trial message
        String trialMsg = Device.getText(536);
        // Runs left counts the current run: with limit 5 and this being run 2, 5 - 2 + 1 = 4 is
        // shown. The separator is a backslash followed by n, not a newline character.
        String trialEndMsg;
        
        // positive usage limit = on
        if (usageLimit > 0) {
            // append number of runs left
            trialMsg += "\\n" +
                    Device.format(Device.getText
                    (537), new String[]{
                        "" + (usageLimit - usageCount + 1)});
            // create run count message
            if (usageCount > usageLimit) {
                // String 538 is used only when the limit is exceeded; 539 covers both an
                // unexceeded limit and no limit.
                trialEndMsg = Device.getText(
                        538);
            } else {
                trialEndMsg = Device.getText(
                        539);
            }
        } else {
            trialEndMsg = Device.getText(539);
        }
        
        // additional display message & link for active trial message (if any)
        String screenMsg;
        String exitScreenMsg;
        if (linkEnabled) {
            // Runs on every build, before any screen exists, and only when the link is offered.
            Device.showMessage(24, 540, null, 0);
            screenMsg = trialEndMsg + "\\n" + Device.getText
                    (541);
            exitScreenMsg = Device.getText(542);
        } else {
            exitScreenMsg = Device.getText(543);
            screenMsg = trialEndMsg + "\\n" + exitScreenMsg;
        }
        // free trial menus
        screens = new GameScreen[3];
        final int trial_methods = 2;
        // free trial menu
        String title = Device.getText(544);
        
        // free trial
        screens[0] = new GameScreen();
        screens[0].init(1, trial_methods, 0);
        screens[0].setTitle(title, null);
        screens[0].addItem(1, 1, trialMsg, null, 0);
        // Screen 0 has only action 1, which update turns into the exit signal 4.
        screens[0].actions[0] = 1;
        screens[0].setPosition(Device.screenWidth(), Device.screenHeight(), false);
        
        // nag message
        screens[1] = new GameScreen();
        screens[1].init(1, trial_methods, 0);
        screens[1].setTitle(title, null);
        screens[1].addItem(1, 1, screenMsg, null, 0);
        
        // website link
        if (linkEnabled) {
            screens[1].actions[0] = 24;
        }
        screens[1].actions[1] = 6;
        screens[1].setPosition(Device.screenWidth(), Device.screenHeight(), false);
        
        // exit message
        screens[2] = new GameScreen();
        screens[2].init(1, trial_methods, 0);
        screens[2].setTitle(title, null);
        screens[2].addItem(1, 1, exitScreenMsg, null, 0);
        
        // website link
        if (linkEnabled) {
            screens[2].actions[0] = 24;
        }
        // second action depends on whether the run limit is exceeded
        if (usageCount > usageLimit) {
            // Over the limit the exit screen can only close the application; otherwise action 5
            // returns the exit signal and resets to screen 0.
            screens[2].actions[1] = 6;
        } else {
            screens[2].actions[1] = 5;
        }
        screens[2].setPosition(Device.screenWidth(), Device.screenHeight(), false);
    }
    
    // localization dependent values
    public final String getTitle() {
        // title
        if(!active) return null;
        else return Device.getText(545);
    }
}
