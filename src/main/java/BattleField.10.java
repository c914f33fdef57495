/*
 * Runs a timed message screen. startMessage picks a text by message type and subtype, fills it
 * with game statistics, wraps it into lines and sets up a 3D scene. updateAndGetEvent then plays a
 * 500 ms intro phase and a typewriter reveal, and turns the input register into an event code.
 * render2 draws either the intro shapes or the 3D frame with text and a tiled image, while onEvent
 * fills the input register. All of these share one Object[]: scene in slot 0, floats in 1, image
 * in 2, wrapped lines in 3, and an int[10] control buffer in 4, which initBuffers and
 * ensureResources must fill before startMessage runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleField {

    /**
     * Sets the frame offset for an entity.
     * The value is scaled by cellHeight and stored in slot 2 of the int[] at state[0].
     */
    public static final void setFrameOffset(Object[] state, int value) {
        // Offsets are given in cells and stored in scaled units, so a value of 3 stores 3 *
        // cellHeight.
        value *= cellHeight;
        // Stores into state[0][2]
        ((int[]) state[0])[2] = value;
    }

    /**
     * Marks the entity as active.
     */
    private static void setActive(Object[] state) {
        // Sets the highest bit (0x80000000) of Flags at [0][0]
        ((int[]) state[0])[0] |= 0x80000000;
    }

    /**
     * Marks the entity as inactive.
     */
    private static void clearActive(Object[] state) {
        // Clears the highest bit (0x80000000) of Flags at [0][0]
        ((int[]) state[0])[0] &= 0x7fffffff;
    }

    /**
     * Initializes the entity state structure.
     * Constructs a bitmask for Attributes:
     * [HeightPacked(2bit) | Type(6bit) | SubType(3bit) | Dir(2bit)] ...
     */
    public static final void initState(Object[] state, int index, int type, int subtype, int extra, int x, int frameOffset) {
        // Only types 3, 4 and 5 get a specific facing (0, 1 and 3). Every other type falls back to
        // 0, so this switch never produces direction 2.
        int direction;
        switch (type) {
            case 3:
                direction = 0;
                break;
            case 4:
                direction = 1;
                break;
            case 5:
                direction = 3;
                break;
            default:
                direction = 0;
                break;
        }

        // Pack flags into int[0] (stored at arr[0])
        // Bitfield layout: 30-29: Height, 28-23: Type, 22-20: Sub, 11-10: Dir
        int packed = 0;
        // Each value is masked before shifting so an out-of-range argument cannot spill into a
        // neighbouring field. For example, index 5 & 3 packs as 1 and type 70 & 63 packs as 6.
        packed |= (index & 3) << 29; // Height Level (lvl)
        packed |= (type & 63) << 23; // Logical Type
        packed |= (subtype & 7) << 20; // Variant
        packed |= (direction & 3) << 10; // Facing Direction

        ((int[]) state[0])[0] = packed;

        setX(state, x);
        // The frame offset goes through setFrameOffset, so the cellHeight scaling is applied here
        // too.
        setFrameOffset(state, frameOffset);

        // Init sub-flags
        ((boolean[]) state[1])[0] = false;
        ((int[]) state[0])[3] = 0;
        ((boolean[]) state[1])[1] = false;
    }

    /**
     * Initializes the float buffer and the int state buffer.
     */
    public static void initBuffers(Object[] state) {
        // Fresh arrays replace whatever these slots held. Running this during a message discards
        // the rotation and every timer and index in the control buffer. render2 adds float[1] /
        // speedFactor to float[0] on each rotating frame.
        state[1] = new float[2]; // [0] rotation, [1] last tick
        state[4] = new int[10]; // General purpose state buffer

        // Initialize Rotation to 0
        ((float[]) state[1])[0] = 0.0f;
    }

    /**
     * Lazy-loads the overlay image and the 3D scene.
     */
    public static final void ensureResources(Object[] platform) {
        // [0] -> Scene3D2, [2] -> Image, [3] -> wrapped text lines
        if ((Image) platform[2] == null) {
            // The image is created only while the slot is empty, so repeated calls reuse it.
            platform[2] = Bitmap.create(327803, 0, 65536);
        }

        // The scene is created, initialized and started once. releaseResources leaves slot 0
        // alone, so a started scene survives a release.
        if ((Scene3D2) platform[0] == null) {
            platform[0] = new Scene3D2();
            ((Scene3D2) platform[0]).initialize();
            ((Scene3D2) platform[0]).start();
        }
    }

    /**
     * Releases heavy resources to free memory.
     */
    public static final void releaseResources(Object[] platform) {
        // Clearing slot 3 drops the wrapped lines. ensureResources restores the image but not the
        // lines, so only a new startMessage makes updateAndGetEvent and render2 usable again.
        platform[2] = null;
        platform[3] = null;
    }

    /**
     * Initializes the message screen.
     * Generates the text content based on message type and subtype.
     */
    public static final void startMessage(Object[] state, int p2, int type) {
        // state[4] is configuration/state buffer
        // Index 1: Message Type
        // Index 2: Message Subtype

        ((int[]) state[4])[1] = type;
        ((int[]) state[4])[2] = p2;

        // Send events based on type
        if (type == 2 && (p2 == 3 || p2 == 1)) {
            // Ids 14, 15, 13 and 37 are the same ids onEvent turns into input values: 14 and 15
            // become 1, 13 becomes 3, and 37 becomes 2.
            Device.sendEvent(15, 0);
        } else {
            Device.sendEvent(14, 0);
        }

        // Subtype 1 sends 13 for every message type, while 37 is sent only for type 2 with subtype
        // 3.
        if (p2 == 1) {
            Device.sendEvent(13, 0);

        } else if (type == 2 && p2 == 3) {
            Device.sendEvent(37, 0);
        }

        // When no branch below matches (for example type 1 with subtype 4), the text stays empty
        // and an empty string is wrapped.
        String messageText = "";
        String[] args; // Arguments for Device.formatText

        switch (((int[]) state[4])[1]) {
            case 1:
                if (((int[]) state[4])[2] == 0) {
                    messageText = Device.getText(141);
                } else if (((int[]) state[4])[2] == 1) {
                    // The remainder picks one of six topics, which is later passed to
                    // glowAppearanceArray as a format argument.
                    messageTopic = BattleField.nextRandom() % 6;

                    // Pick a random hint
                    int hintIdIndex = BattleField.nextRandom() % stageIds.length;

                    // The template is a randomly chosen stage hint followed by text 142 on the
                    // next line.
                    String template = Device.getText(stageIds[hintIdIndex]) + "\\n" + Device.getText(142);

                    // Difference since the last message
                    int currentDiff = currentTime;
                    // The shown difference is measured from the previous message. With currentTime
                    // 1200 and lastTime 1000 the argument is "+200"; with lastTime 1300 it is
                    // "-100"; zero shows as "+0". lastTime is then moved forward so the next
                    // message compares against this one.
                    int savedDiff = lastTime;
                    int diff = currentDiff - savedDiff;
                    lastTime = currentDiff;

                    // The argument order must match the template's placeholders. With
                    // elapsedDistance 12, the last two arguments become "3" and "13".
                    args = new String[] {
                            formatNumber(armorType),
                            formatNumber(jumps),
                            (diff >= 0 ? "+" : "-") + Math.abs(diff),
                            GameRenderer.glowAppearanceArray(messageTopic),
                            Integer.toString((elapsedDistance / 5) + 1),
                            Integer.toString(elapsedDistance + 1)
                    };

                    messageText = Device.formatText(template, args);

                } else if (((int[]) state[4])[2] == 3) {
                    messageTopic = BattleField.nextRandom() % 6;
                    String template = Device.getText(144);

                    // Subtype 3 resets the reference time without showing a difference, so the
                    // next subtype 1 message measures from this point.
                    lastTime = currentTime;

                    args = new String[] {
                            formatNumber(armorType),
                            formatNumber(jumps),
                            GameRenderer.glowAppearanceArray(messageTopic),
                            Integer.toString((elapsedDistance / 5) + 1),
                            Integer.toString(elapsedDistance + 1)
                    };

                    messageText = Device.formatText(template, args);

                } else if (((int[]) state[4])[2] == 2) {
                    // A random entry of levelIds supplies the first line, and text 143 follows it.
                    int i = BattleField.nextRandom() % levelIds.length;
                    String template = Device.getText(levelIds[i]) + "\\n" + Device.getText(143);

                    args = new String[] {
                            formatNumber(armorType),
                            formatNumber(jumps)
                    };

                    messageText = Device.formatText(template, args);
                }
                break;

            case 2:
                if (((int[]) state[4])[2] == 0) {
                    // The only argument is the fixed number 5.
                    args = new String[] { Integer.toString(5) };
                    messageText = Device.formatText(Device.getText(145), args);

                } else if (((int[]) state[4])[2] == 2) {
                    int i = BattleField.nextRandom() % levelIds.length;
                    String template = Device.getText(levelIds[i]) + "\\n" + Device.getText(146);

                    // bestLevel is shown one-based, so a stored 0 reads as "1".
                    args = new String[] {
                            Integer.toString(DCWall3D.maxCount),
                            Integer.toString(bestLevel + 1),
                            formatNumber(jumps)
                    };

                    messageText = Device.formatText(template, args);

                } else if (((int[]) state[4])[2] == 1) {
                    args = new String[] { Integer.toString(DCWall3D.maxCount) };
                    messageText = Device.formatText(Device.getText(150), args);

                } else if (((int[]) state[4])[2] == 4) {
                    messageText = Device.getText(147);

                } else if (((int[]) state[4])[2] == 5) {
                    messageText = Device.formatText(Device.getText(148), new String[] { formatNumber(jumps) });

                } else if (((int[]) state[4])[2] == 3) {
                    args = new String[] {
                            Integer.toString(bestLevel + 1),
                            formatNumber(jumps),
                            Integer.toString(DCWall3D.maxCount)
                    };
                    messageText = Device.formatText(Device.getText(149), args);
                }
                break;

            case 3:
                if (((int[]) state[4])[2] == 0) {
                    // Text ids and numbers are selected by difficulty (1-based)
                    int[] textIds = { 389, 390, 391, 392 };
                    // difficulty must be 1 to 4 because both tables are indexed with difficulty -
                    // 1. For example, difficulty 3 gives "140" and text 391.
                    int[] lens = { 100, 100, 140, 150 };

                    args = new String[] {
                            Integer.toString(lens[difficulty - 1]),
                            Device.getText(textIds[difficulty - 1])
                    };

                    messageText = Device.formatText(Device.getText(151), args);

                } else if (((int[]) state[4])[2] == 2) {
                    int i = BattleField.nextRandom() % levelIds.length;
                    String template = Device.getText(levelIds[i]) + "\\n" + Device.getText(152);

                    // bonusPoints >> 2 shows a quarter of the points (10 shows as 2). ammoCount2 /
                    // 1000 truncates (2500 shows as 2), matching the value submitScores sends for
                    // mode 3.
                    args = new String[] {
                            Integer.toString(elapsedDistance + currentIndex + 1),
                            Integer.toString(bonusPoints >> 2),
                            Integer.toString(ammoCount2 / 1000)
                    };

                    messageText = Device.formatText(template, args);
                }
                break;

            case 4:
                if (((int[]) state[4])[2] == 0) {
                    messageText = Device.getText(153);

                } else if (((int[]) state[4])[2] == 2) {
                    int i = BattleField.nextRandom() % levelIds.length;
                    String template = Device.getText(levelIds[i]) + "\\n" + Device.getText(154);

                    // The first argument combines elapsedDistance and currentIndex, one-based, as
                    // submitScores does for mode 4.
                    args = new String[] {
                            Integer.toString(elapsedDistance + currentIndex + 1),
                            formatNumber(armorType),
                            formatNumber(jumps)
                    };

                    messageText = Device.formatText(template, args);
                }
                break;
        }

        // --- Text Layout Processing ---

        // Index 6: Current Char Index Display
        ((int[]) state[4])[6] = 0;
        // Index 7: Current Line Index
        ((int[]) state[4])[7] = 0;

        // Wrap text into lines
        // state[3] : Word-wrapped string array (String[])
        state[3] = GameScreen.wrapText(messageText, DCWall3D.font, screenWidth - 16);

        // Set initial text on 3D renderer
        ((Scene3D2) state[0]).setText(((String[])state[3])[0]);

        // Determine 3D Visual Mode
        int visualMode = 3;
        // Subtype 1 draws a random mode from 0 to 3, and subtypes 2, 4 and 5 pick fixed modes.
        // Subtypes 0 and 3 keep the default of 3.
        switch (((int[]) state[4])[2]) {
            case 1:
                visualMode = BattleField.nextRandom() % 4;
                break;
            case 2:
                visualMode = 0;
                break;
            case 4:
                visualMode = 2;
                break;
            case 5:
                visualMode = 1;
                break;
        }
        ((Scene3D2) state[0]).setMode(visualMode);

        // Reset Timers
        // Index 3: Typing timer
        // Index 4: Line delay timer
        // Index 5: Total running time
        ((int[]) state[4])[3] = 0;
        ((int[]) state[4])[4] = 0;
        ((int[]) state[4])[5] = 0;
        ((int[]) state[4])[9] = 0;
        ((int[]) state[4])[8] = 0; // State 0 (intro animation)
        ((int[]) state[4])[0] = -1; // Input register
    }

    /**
     * Each call advances timers by tick milliseconds, steps the reveal, and returns -1 or an event
     * code derived from the input register. The register is consumed on every call, so input that
     * arrives between calls yields at most one event.
     */
    public static final int updateAndGetEvent(Object[] objects, int tick) {
        int event = -1;

        // Update time counter
        ((int[]) objects[4])[9] += tick;

        switch (((int[]) objects[4])[8]) {
            case 0: // State: intro animation
                // Wait for 500ms
                if (((int[]) objects[4])[9] >= 500) {
                    ((int[]) objects[4])[9] = 0;
                    ((int[]) objects[4])[8] = 1; // Move to Main Logic
                }
                break;

            case 1: { // State: Main (Typing / Active)
                // Index 3 holds time owed to the typewriter, and the loop below pays it off 40 ms
                // per character. Index 5 only grows; render2 uses it for scrolling, spin, bobbing
                // and the cursor blink.
                int totalTime = ((int[]) objects[4])[3] + tick;
                ((int[]) objects[4])[3] = totalTime;

                int cycleTime = ((int[]) objects[4])[5] + tick;
                ((int[]) objects[4])[5] = cycleTime;

                // Sync updates
                ((float[]) objects[1])[1] = tick;
                // The same tick is stored in float[1], where render2 reads it as the rotation
                // step.
                GameRenderer.addTime(tick);

                // Text Reveal Logic (Typewriter effect)
                if (((int[]) objects[4])[7] >= ((String[])objects[3]).length) {
                    // Completed all lines
                    if (((int[]) objects[4])[2] == 5) {
                        ((Scene3D2) objects[0]).clear();
                    }
                    // Once every line is shown, this branch runs on every later update, so
                    // finishText is called repeatedly, not once.
                    DCWall3D.finishText();
                } else {
                    // Typing line
                    if (((int[]) objects[4])[6] >= ((String[])objects[3])[((int[]) objects[4])[7]].length()) {
                        // Line finished, wait a bit
                        totalTime = ((int[]) objects[4])[4] + tick;
                        ((int[]) objects[4])[4] = totalTime;

                        // A fully typed line stays for 700 ms before index 7 advances. When index
                        // 7 reaches the line count, no new text is set and the next call enters
                        // the completion branch.
                        if (((int[]) objects[4])[4] >= 700) { // Wait 700ms
                            ((int[]) objects[4])[4] = 0;
                            ((int[]) objects[4])[3] = 0; // Reset type timer
                            ((int[]) objects[4])[6] = 0; // Reset char index

                            // Next Line
                            totalTime = ((int[]) objects[4])[7] + 1;
                            ((int[]) objects[4])[7] = totalTime;

                            if (((int[]) objects[4])[7] < ((String[])objects[3]).length) {
                                ((Scene3D2) objects[0])
                                        .setText(((String[])objects[3])[((int[]) objects[4])[7]]);
                            }
                        }
                    } else {
                        // Typing chars, 40ms per char
                        int typeSpeed = 40;
                        // Each pass spends 40 ms of owed time and reveals one character. A 100 ms
                        // tick from zero goes 100, 60, 20, -20, revealing three characters and
                        // leaving a 20 ms debt that delays the next one. Index 6 can pass the line
                        // length; the length check above and the clamp in drawMessage absorb that.
                        while (((int[]) objects[4])[3] > 0) {
                            ((int[]) objects[4])[3] -= typeSpeed;
                            ((int[]) objects[4])[6]++;
                        }
                    }
                }

                // Update 3D
                ((Scene3D2) objects[0]).update(tick);
            }
                break;
        }

        // Determine Event Return Code based on Type and Input

        // Input register is index [0]: -1 none, 1 confirm, 2 and 3 set by platform events

        if (((int[]) objects[4])[0] == 3) {
            // Input value 3 (mapped from platform event 13) overrides all other rules and always
            // gives event 7.
            event = 7;
        } else if (((int[]) objects[4])[0] == 1) {
            // A confirm on subtype 2 or 5 gives event 5 whatever the message type.
            switch (((int[]) objects[4])[2]) {
                case 2:
                case 5:
                    event = 5;
                    break;
                default:
                    event = -1;
                    break;
            }
        }

        // This table covers the remaining type and subtype pairs. Type 2 subtype 1 gives 9 on
        // confirm and 8 on input value 2. Type 1 subtype 3 gives 11 on confirm.
        if (event == -1) {
            // Fallback Logic depending on type with generic Input flags
            if (((int[]) objects[4])[1] == 1) {
                if (((int[]) objects[4])[2] == 3) {
                    if (((int[]) objects[4])[0] == 1) {
                        event = 11;
                    }
                } else if (((int[]) objects[4])[2] == 0) {
                    if (((int[]) objects[4])[0] == 1) {
                        event = 10;
                    }
                }
            } else if (((int[]) objects[4])[1] == 3) {
                if (((int[]) objects[4])[0] == 1) {
                    event = 12;
                }
            } else if (((int[]) objects[4])[1] == 4) {
                if (((int[]) objects[4])[0] == 1) {
                    event = 13;
                }
            } else if (((int[]) objects[4])[1] == 2) {
                if (((int[]) objects[4])[2] == 3 || ((int[]) objects[4])[2] == 1) {
                    if (((int[]) objects[4])[0] == 1) {
                        event = 9;
                    } else if (((int[]) objects[4])[0] == 2) {
                        event = 8;
                    }
                } else if (((int[]) objects[4])[2] == 0) {
                    if (((int[]) objects[4])[0] == 1) {
                        event = 8;
                    }
                }
            }
        }

        // Global catch-all
        if (event == -1 && ((int[]) objects[4])[0] == 1) {
            // A confirm that nothing above handled, such as type 1 subtype 1, ends as event 6 for
            // subtypes 0, 1, 3 and 4.
            if (((int[]) objects[4])[2] == 0 || ((int[]) objects[4])[2] == 1 || ((int[]) objects[4])[2] == 3
                    || ((int[]) objects[4])[2] == 4) {
                event = 6;
            }
        }

        // Reset input flag
        ((int[]) objects[4])[0] = -1;

        // The register was already reset to -1, so the next call reports nothing unless onEvent
        // stores a new input first.
        return event;
    }

    /**
     * Drawing depends on the phase in index 8. Any phase other than 0 or 1 draws nothing.
     */
    public static final void render2(Object[] objects, Graphics g) {
        int[] state = (int[]) objects[4];

        switch (state[8]) {
            case 0: // STATE_APPEAR
            {
                // Black background
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(0xFFFFFF);
                // Intro time from index 9 grows the shape in steps: a centre point below 200 ms,
                // then the middle half of a line, then a quarter-height bar starting at 3/8 of the
                // height, and finally a full white fill until the phase switches at 500 ms.
                int t = state[9];
                int w = screenWidth;
                int h = screenHeight;

                // Simple shape animation before the main state
                if (t < 200) {
                    // Point
                    g.drawLine(w >> 1, h >> 1, w >> 1, h >> 1);
                } else if (t >= 200 && t < 300) {
                    // Wider Line
                    g.drawLine(w >> 2, h >> 1, (w * 3) >> 2, h >> 1);
                } else if (t >= 300 && t < 400) {
                    // Solid Bar
                    g.fillRect(0, (h * 3) >> 3, w, h >> 2);
                } else {
                    // Full Fill
                    g.fillRect(0, 0, w, h);
                }
            }
                break;

            case 1: // STATE_MAIN / ACTIVE
                g.setColor(0x000000);
                // Background and 3D drawing go between beginFrame and endFrame. The 2D text and
                // tiles are drawn after endFrame, so they land on top.
                Scene3D.beginFrame(g);

                // Render Background
                int scrollX = 800 + (state[5] % 3500);
                // The scroll position cycles through 800 to 4299. For example, index 5 at 5000
                // gives 800 + 1500 = 2300.
                GameRenderer.drawBackgroundAt(scrollX);

                // Setup 3D Camera
                // LookAt(Eye x,y,z, Center x,y,z, Up x,y,z)
                Scene3D.lookAt(0.0F, -4000.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F);

                boolean textFinished = ((Scene3D2) objects[0]).isDone();
                // Both values come from the scene. The overlay transforms keep being applied until
                // the scene reports done and 6000 has elapsed.
                int exitTime = ((Scene3D2) objects[0]).getElapsed();

                // Overlay is drawn until done and 6000 elapsed
                if (!textFinished || exitTime < 6000) {
                    GameRenderer.drawOverlay.pushMatrix();

                    // Rotate the Banner
                    float animAngle = (state[5] / 40000.0f);
                    // The spin angle grows by 1 per 40000 ms of index 5, on top of a fixed tilt of
                    // 0.5 about the x axis.
                    GameRenderer.drawOverlay.rotate(animAngle, 0, 1, 0); // Spin
                    GameRenderer.drawOverlay.rotate(0.5f, 1, 0, 0); // Tilt

                    float scale = 0.6f;
                    GameRenderer.drawOverlay.scale(scale, scale, scale);

                    GameRenderer.drawOverlay.popMatrix();
                }

                // The bob follows a sine of index 5 in seconds, so one full swing takes about 6283
                // ms, with peak 0.03.
                float bob = 0.03f * (float) Math.sin(state[5] / 1000.0f); // Bobbing effect

                // Rotation divisor; grows after the text is done, rotation stops after 5000
                float speedFactor = 15000.0f;
                boolean rotating = true;
                if (textFinished) {
                    int fadeDur = 2000;
                    speedFactor = 1000.0f;
                    // After the scene is done, the bob fades linearly: full at elapsed 0, 0.75 at
                    // 250, and zero from 1000 on.
                    float speedProgress = Math.max((1000.0f - exitTime) / 1000.0f, 0.0f);

                    bob *= speedProgress;
                    if (exitTime > 5000) {
                        rotating = false; // Stop rotation
                    }
                    if (exitTime > 1000) {
                        // The divisor grows from 1000 after elapsed 1000 by 20000 per 2000 ms.
                        // Elapsed 2000 gives 11000 and elapsed 3000 gives 21000, so the spin slows
                        // until it stops after 5000.
                        speedFactor = 1000.0f + (20000.0f * ((float) (exitTime - 1000)) / fadeDur);
                    }
                }

                // The angle in float[0] grows by the last tick divided by speedFactor. A 50 ms
                // tick at 15000 adds about 0.0033 per frame. The angle is stored, so it persists
                // across frames.
                if (rotating) {
                    float valX = ((float[]) objects[1])[0];
                    float valY = ((float[]) objects[1])[1];
                    float valZ = speedFactor;

                    // Rotation step
                    valX += valY / valZ;
                    ((float[])objects[1])[0] = valX;
                }

                // Apply Main Rotation (objects[1][0])
                GameRenderer.drawBanner.pushMatrix();
                GameRenderer.drawBanner.rotate(((float[])objects[1])[0], 0, 0, 1); // Spin Z
                GameRenderer.drawBanner.rotate(bob, 1, 0, 0); // Bob X
                GameRenderer.drawBanner.popMatrix();

                ((Scene3D2) objects[0]).pushMatrix();
                ((Scene3D2) objects[0]).rotate(((float[])objects[1])[0], 0, 0, 1);
                ((Scene3D2) objects[0]).rotate(bob, 1, 0, 0);
                ((Scene3D2) objects[0]).translate(0, -500, 0);
                ((Scene3D2) objects[0]).popMatrix();

                ((Scene3D2) objects[0]).pushMatrix();
                ((Scene3D2) objects[0]).rotate(((float[])objects[1])[0], 0, 0, 1);
                ((Scene3D2) objects[0]).rotate(bob, 1, 0, 0);
                ((Scene3D2) objects[0]).translate(0, 500, 0);
                ((Scene3D2) objects[0]).rotate(0.5f, 0, 0, 1); // Tilt
                ((Scene3D2) objects[0]).popMatrix();

                // The 3D frame ends before any 2D drawing.
                Scene3D.endFrame(g);

                // 2D OVERLAY ELEMENTS
                drawMessage(objects, g, false); // Earlier lines, under the overlay

                // Tile the overlay image across the screen
                g.setClip(0, 0, screenWidth, screenHeight);
                // The image repeats every 32 pixels across and down, starting at y 1, covering
                // everything from the earlier text lines.
                for (int y = 1; y < screenHeight; y += 32) {
                    for (int x = 0; x < screenWidth; x += 32) {
                        g.drawImage((Image) objects[2], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The current line is drawn after the tiles so it stays visible above them.
                drawMessage(objects, g, true); // Current line, over the overlay
                break;
        }
    }

    /**
     * Event Loop Handler.
     * Maps key and platform events to the input register.
     */
    public static final void onEvent(Object[] state, int id, int type) {
        // Key event mapped to 53
        if (type == 0 && Device.getKeyCode(id) == 53) {
            ((int[]) state[4])[0] = 1;
        }

        // Platform Events
        if (type == 3) {
            // Platform ids 1, 14 and 15 act as a confirm, like key code 53. Id 13 stores 3, which
            // forces event 7, and id 37 stores 2, which only type 2 subtypes 1 and 3 turn into
            // event 8.
            if (id == 1) {
                ((int[]) state[4])[0] = 1;
            } else if (id == 14 || id == 15) {
                ((int[]) state[4])[0] = 1;
            } else if (id == 13) {
                ((int[]) state[4])[0] = 3;
            } else if (id == 37) {
                ((int[]) state[4])[0] = 2;
            }
        }
    }

    /**
     * Submits the score and the mode's result, and stores the mode 1 results.
     */
    public static void submitScores() {
        // Scores go to the boards only while active is false. Board 0 always gets getScore(), and
        // each mode from 1 to 4 adds its own board and value.
        if (!active) {
            int score = getScore();
            ScoreBoard.submit(0, new int[] { score }, null);
            if (gameMode == 1) {
                ScoreBoard.submit(2, new int[] { jumps }, null);
            } else if (gameMode == 2) {
                ScoreBoard.submit(1, new int[] { jumps }, null);
            } else if (gameMode == 3) {
                // The value is truncated to thousands, as in the type 3 message.
                ScoreBoard.submit(3, new int[] { ammoCount2 / 1000 }, null);
            } else if (gameMode == 4) {
                ScoreBoard.submit(4, new int[] { elapsedDistance + currentIndex + 1 }, null);
            }
        }
        // This part runs whether or not scores were submitted. In mode 1 with flagFired set,
        // jumps, attemptsLeft and armorType are copied into bonusTimer, frameCounter and
        // bonusCount. Otherwise bonusTimer and bonusCount are zeroed and frameCounter is left
        // unchanged.
        if (gameMode == 1) {
            if (flagFired) {
                bonusTimer = jumps;
                frameCounter = attemptsLeft;
                bonusCount = armorType;
                return;
            }
            bonusTimer = 0;
            bonusCount = 0;
        }
    }

    /**
     * Draws the wrapped text lines upwards from the middle of the screen, newest first.
     * With currentOnly set only the line being typed is drawn, otherwise only the earlier ones.
     */
    private static void drawMessage(Object[] state, Graphics g, boolean currentOnly) {
        // The shift pair rounds the font height down to an even value, so a height of 15 gives 14.
        int lineHeight = DCWall3D.font.getHeight() >> 1 << 1;
        // y starts one line below the middle because the loop subtracts before each draw, which
        // puts the newest line at the middle.
        int y = (screenHeight >> 1) + lineHeight;
        // Drawing starts at index 7, clamped to the last line once all lines are done. It walks
        // back to older lines and stops when the next y would go above the top.
        for (int line = Math.min(((int[]) state[4])[7], ((String[]) state[3]).length - 1); line >= 0 && (y -= lineHeight) >= 0; line--) {
            // currentOnly keeps just the line at index 7 and the other pass skips it. After
            // completion, index 7 equals the line count, so the current pass draws nothing and the
            // other pass draws every line.
            if ((!currentOnly || line == ((int[]) state[4])[7]) && (currentOnly || line != ((int[]) state[4])[7])) {
                int shown = ((int[]) state[4])[7] == line ? ((int[]) state[4])[6] : ((String[]) state[3])[line].length();
                // The line being typed shows index 6 characters, clamped because index 6 can
                // overshoot the line length. Earlier lines are shown whole.
                int end = Math.min(shown, ((String[]) state[3])[line].length());
                String text = ((String[]) state[3])[line].substring(0, end);
                DCWall3D.font.drawString(g, text, 8, y, 20);
                // Blinking cursor after the line being typed
                if (((int[]) state[4])[7] == line && ((int[]) state[4])[5] % 200 < 100) {
                    // The cursor is drawn for 100 ms out of every 200 ms of index 5, right after
                    // the visible text.
                    DCWall3D.font.drawString(g, "_", 8 + DCWall3D.font.stringWidth(text), y, 20);
                }
            }
        }
    }

    // =========================================================================
    // FIELDS
    // =========================================================================

    public static boolean active;

    /**
     * The type 1 messages show this value plus one, and divided by five plus one. Plus
     * currentIndex plus one, it is the mode 4 score.
     */
    public static int elapsedDistance;

    public static int ammoCount2;
    public static int gems;

    public static int gameMode;
    public static int difficulty;
    public static int bestLevel;
    public static int quality;

    public static int screenWidth;
    public static int screenHeight;

    public static int frameCounter;

    public static int bonusTimer;
    public static int bonusCount;
    /**
     * This is the scale factor setFrameOffset applies to stored offsets.
     */
    public final static int cellHeight;
    public static boolean boardDirty;
    /**
     * This is compared with lastTime in type 1 messages to show the signed change since the
     * previous message.
     */
    public static int currentTime;
    /**
     * This is moved to currentTime by type 1 subtypes 1 and 3.
     */
    public static int lastTime;

    private final static int[] statusTable;
    /**
     * This holds the last random topic from 0 to 5 picked for type 1 messages.
     */
    private static int messageTopic;
    public static int attemptsLeft;

    /**
     * This value appears in most messages, is submitted for modes 1 and 2, and is copied into
     * bonusTimer in mode 1.
     */
    public static int jumps;
    public static int armorType;
    private static int bonusPoints;
    private static boolean[] enabledAttacks;

    public static int[][] delayTimer;
    public static boolean dirty;
    public static int currentIndex;

    public static int[] achievedFlags;

    private static boolean flagFired;

}
