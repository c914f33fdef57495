import org.junit.Test;

public class ScratchTest {
    static String st() {
        int[] b = BattleField.allyStates[0];
        int[] p = BattleField.gridCells[0];
        return "screen=" + Game.screen + " state=" + BattleField.state + " score=" + BattleField.getTotalScore()
                + " idx=" + BattleField.currentIndex + " pm=" + BattleField.playerMode
                + " ball=" + b[1] + "@" + b[4] + "," + b[5] + " v=" + b[6] + "," + b[7]
                + " pad=" + p[4] + "/" + p[6] + " att=" + field("attemptsLeft") + " placed=" + field("placedCount")
                + " best=" + BattleField.bestLevel + " dist=" + BattleField.elapsedDistance
                + " fade=" + BattleField.fadeFrames + " paused=" + BattleField.paused + " enum=" + enums();
    }

    static String enums() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 27; i++) {
            if (BattleField.enumList[i]) {
                sb.append(i).append(' ');
            }
        }
        return sb.toString();
    }

    static Object field(String n) {
        try {
            return Started.field(BattleField.class, n);
        } catch (Exception e) {
            return "?";
        }
    }

    static int held = 0;

    static Object lockOf() throws Exception {
        return Started.field(Game.class, "lock");
    }

    /** Steers the paddle under ball 0. */
    static void steer() throws InterruptedException {
        int[] b = BattleField.allyStates[BattleField.firstActiveAlly()];
        int[] p = BattleField.gridCells[0];
        int c = p[4] + p[14] / 2;
        int want = b[4] < c - 200 ? 52 : b[4] > c + 200 ? 54 : 0;
        if (BattleField.playerMode == 2 && b[7] < 0 && b[5] < 5000) {
            // let the ball pass the top paddle: steer away from it
            want = b[4] < c + 1000 && b[4] > c - 1000 ? (b[4] < 3600 ? 54 : 52) : 0;
        }
        if (want != held) {
            if (held != 0) {
                Game.onKey(held, 1);
            }
            if (want != 0) {
                Game.onKey(want, 0);
            }
            held = want;
        }
    }

    @Test
    public void probe() throws Exception {
        int mode = Integer.getInteger("probe.mode", 1);
        boolean pilot = Boolean.getBoolean("probe.pilot");
        Started.item(mode - 1);
        Started.waitFor("message", () -> Game.screen == Game.MESSAGE);
        Thread.sleep(1500);
        Started.press(53);
        Started.waitFor("play", () -> Game.screen == Game.PLAY);
        Thread.sleep(300);
        System.out.println("PROBE start " + st());
        // paddle: left for 500 ms, then right for 500 ms
        Game.onKey(52, 0);
        Thread.sleep(500);
        System.out.println("PROBE after left 500ms " + st());
        Game.onKey(52, 1);
        Game.onKey(54, 0);
        Thread.sleep(500);
        System.out.println("PROBE after right 500ms " + st());
        Game.onKey(54, 1);
        Started.press(53);
        int lastState = -1;
        long end = System.currentTimeMillis() + Integer.getInteger("probe.ms", 20000);
        int i = 0;
        int lastFrames = -1;
        while (System.currentTimeMillis() < end && Game.screen == Game.PLAY) {
            if (pilot) {
                steer();
            }
            if (Boolean.getBoolean("probe.friend") && i == 40) {
                synchronized (lockOf()) {
                    int first = BattleField.cellInfo[0][7];
                    int count = BattleField.cellInfo[0][1];
                    boolean has = false;
                    for (int e = first; e < first + count; e++) {
                        has |= BattleField.getFrame(BattleField.cellData[e]) == 1;
                    }
                    if (!has) {
                        // as DisplayManager.placeLane does for its friend lane
                        BattleField.setFrame(BattleField.cellData[first + count - 1], 1);
                        BattleField.setBlend(BattleField.cellData[first + count - 1], 0);
                    }
                    System.out.println("PROBE friend cell on screen 0: " + (has ? "had one" : "set the last cell to frame 1"));
                }
            }
            if (Boolean.getBoolean("probe.jump") && i == 200) {
                java.lang.reflect.Method m = BattleField.class.getDeclaredMethod("selectGroup", int.class, boolean.class);
                m.setAccessible(true);
                synchronized (lockOf()) {
                    m.invoke(null, 4, false);
                }
                System.out.println("PROBE jumped to screen 4 " + st() + " control=" + BattleField.controlMode + " targets=" + field("targetCount")
                        + " info=" + java.util.Arrays.toString(BattleField.cellInfo[4]));
            }
            if (Boolean.getBoolean("probe.jump") && i == 600) {
                java.lang.reflect.Method m = BattleField.class.getDeclaredMethod("attackCell", int.class, int.class, int.class, boolean.class);
                m.setAccessible(true);
                synchronized (lockOf()) {
                    int first = BattleField.cellInfo[BattleField.currentIndex][7];
                    int count = BattleField.cellInfo[BattleField.currentIndex][1];
                    for (int e = first; e < first + count; e++) {
                        if (BattleField.isVisible(BattleField.cellData[e]) && BattleField.getFrame(BattleField.cellData[e]) == 3
                                && BattleField.getLayer(BattleField.cellData[e]) == 2) {
                            m.invoke(null, 5, e, 0, true);
                        }
                    }
                }
                System.out.println("PROBE destroyed the targets " + st() + " targets=" + field("targetCount"));
            }
            if (i == 200 && Integer.getInteger("probe.grant", -1) >= 0) {
                BattleField.enumList[Integer.getInteger("probe.grant")] = true;
                System.out.println("PROBE granted " + st());
            }
            if ((BattleField.allyStates[0][1] == 18 || BattleField.allyStates[0][1] == 17) && i % 20 == 0) {
                Started.press(53);
            }
            if (i % 40 == 0 || BattleField.state != lastState) {
                System.out.println("PROBE t=" + i * 25 + " " + st());
                lastState = BattleField.state;
            }
            if (Boolean.getBoolean("probe.activate") && BattleField.countAliveSlots() > 0 && BattleField.allyStates[0][1] == 16) {
                System.out.println("PROBE activating " + st());
                Started.press(53);
                System.out.println("PROBE activated " + st() + " beam=" + BattleField.gameConfig[0][0]
                        + " cannon=" + BattleField.cannonConfig[0][0] + "," + BattleField.cannonConfig[0][1] + "," + BattleField.cannonConfig[0][3]
                        + " drop=" + BattleField.delayTimer[0][0] + " ramp=" + BattleField.rampState + " boss=" + BattleField.bossMeter
                        + " wave=" + BattleField.eventPhase);
            }
            Thread.sleep(25);
            i++;
            if (BattleField.paused && i % 40 == 20) {
                System.out.println("PROBE dismiss dialog " + st());
                Started.press(53);
            }
            if (i % 400 == 0 && Game.frames == lastFrames) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    if (java.util.Arrays.toString(e.getValue()).contains("Game")) {
                        System.out.println("PROBE thread " + e.getKey().getName());
                        for (StackTraceElement el : e.getValue()) {
                            System.out.println("PROBE   " + el);
                        }
                    }
                }
            }
            if (i % 400 == 0 && i > 0 && Game.frames == lastFrames) {
                break;
            }
            if (i % 400 == 0) {
                lastFrames = Game.frames;
            }
        }
        System.out.println("PROBE end " + st() + " flagFired=" + field("flagFired"));
        if (Game.screen == Game.MESSAGE && Boolean.getBoolean("probe.jump")) {
            Thread.sleep(1500);
            Started.press(53);
            Started.waitFor("play", () -> Game.screen == Game.PLAY);
            Thread.sleep(500);
            System.out.println("PROBE next stage " + st() + " info0=" + java.util.Arrays.toString(BattleField.cellInfo[0]));
        }
    }
}
