/*
 * Plays a timed 3D cut-scene and tracks achievement progress from shared static game counters.
 * interpolateCurve is called once per frame with a state array: it converts the elapsed
 * milliseconds in state[7][0] to seconds, poses 26 objects from per-object keyframe tracks, and
 * draws glows, pulses, a banner, the HUD panel and letterbox bars. Keyframe tracks use the format
 * read by loadAnimation and readShort and rescaled by convertKeys, and interpolateSplines writes
 * each blended pose into state[0]. checkAchievements compares the static counters with each
 * definition's target, marks newly reached ones and queues their indices in messageQueue.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleField {
	public static boolean shadowDrawsActive;
	public static int elapsedDistance, currentScrollX, cursorY, cursorX, gameMode, difficulty, elapsedMillis, gems,
			rewardB, bestLevel;
	public static boolean inputLocked, active;
	public static int coins, beetleKills, bearKills, bonusTotal, coinCount, ammoCount, deaths, healthPotions, rewardA,
			itemsCollected, jumps, capacity;
	public static Object[][] cellData;
	public static int currentIndex;
	/**
	 * Per-object flash start times in seconds, indexed by slot (object index minus 2).
	 */
	private static float[] zoneStarts;
	/**
	 * Flat groups of four floats per glow: start time, end time, x and y.
	 */
	private static float[] glowKeys;
	/**
	 * Two ints per object; the even entry is the object type (0, 1 or 2) that chooses model,
	 * keyframe rate and stride.
	 */
	private static int[] layoutData;
	/**
	 * Parallel to achievementDefs; 0 means not yet achieved, 1 is set once checkAchievements sees
	 * the target reached.
	 */
	public static int[] achievedFlags;
	/**
	 * Each row holds type in [0], target in [1] and a description id in [3].
	 */
	public static final int[][] achievementDefs;
	/**
	 * Receives an Integer achievement index for each newly completed achievement.
	 */
	private static Vector messageQueue;
	public static final int[] thresholds;

	public static final void interpolateCurve(Object[] state, Graphics graphics) {
		float time = 1.0F * ((int[]) state[7])[0] / 1000.0F;
		updateState(state, time);
		// Background style 2 while state[7][1] is below 20000, otherwise style 0.
		GameRenderer.drawBackground(graphics, ((int[]) state[7])[1] < 20000 ? 2 : 0);
		GameRenderer.prepareFrame();
		Scene3D.beginFrame(graphics);
		if (time < 20.4F) {
			// Horizon amplitude rises over the first second as 1.2*sin(2.152*t), about 1.0 at t=1;
			// the flag is false only between 11.3 and 13.0 seconds.
			GameRenderer.drawHorizon(1.2F * (float) Math.sin(2.151990975199149 * Math.min(time, 1.0F)),
					((int[]) state[7])[0] < 11300 || ((int[]) state[7])[0] > 13000);
		}

		// Each glow entry holds start, end, x and y
		for (int i = 0; i < glowKeys.length; i += 4) {
			if (time >= glowKeys[i] && time < glowKeys[i + 1]) {
				float elapsed = time - glowKeys[i];
				// Glow strength grows by 1536 per second since the glow began, e.g. 0.5 s in gives
				// 768.
				GameRenderer.drawGlowAt(glowKeys[i + 2], glowKeys[i + 3], (int) (elapsed * 6.0F * 256.0F));
			}
		}

		// Each pulse entry holds start, end, x, y, z and peak scale
		for (int i = 0; i < ((float[]) state[2]).length; i += 6) {
			float[] pulses = (float[]) state[2];
			if (time >= pulses[i] && time < pulses[i + 1]) {
				float elapsed = time - pulses[i];
				float duration = pulses[i + 1] - pulses[i];
				// Scale follows half a sine across the pulse's duration: zero at start and end,
				// the peak scale at the midpoint.
				float size = pulses[i + 5] * (float) Math.sin(3.141592653589793 * elapsed / duration);
				((Matrix3D) state[8]).push();
				((Matrix3D) state[8]).enabled = true;
				((Matrix3D) state[8]).angle = 45.0F;
				((Matrix3D) state[8]).translate(pulses[i + 2], pulses[i + 3], pulses[i + 4]);
				((Matrix3D) state[8]).scale(size, size, size);
				((Matrix3D) state[8]).pop();
			}
		}

		for (int index = 0; index < 26; index++) {
			float[] keys = ((float[][]) state[9])[index];
			float objectTime = time;
			int type = layoutData[index << 1];
			// Types 0 and 1 are posed only before 20.4 s; type 2 is posed at any time except 20.4
			// to 20.7 s.
			if ((type == 2 || !(objectTime >= 20.4F))
					&& (type != 2 || !(objectTime >= 20.4F) || !(objectTime < 20.7F))) {
				int slot = index - 2;
				float rawTime = objectTime;
				Matrix3D model = null;
				switch (type) {
				case 0:
					model = GameRenderer.skyModel;
					model.enabled = true;
					break;
				case 1:
					model = GameRenderer.groundModel;
					break;
				case 2: {
					// Every type 2 object shares one sprite; its animation is picked from the
					// object's position and the current scene phase.
					AnimatedSprite sprite = (AnimatedSprite) state[1];
					model = sprite;
					int position = slot + 1;
					int animation;
					if (objectTime < 13.0F) {
						animation = position >= 10 && position <= 15 ? 9 : 8;
					} else if (objectTime < 20.5F) {
						if (position <= 8) {
							animation = 18;
						} else {
							switch (position) {
							case 9:
							case 16:
								animation = 19;
								break;
							case 12:
							case 13:
							case 20:
							case 21:
								animation = 6;
								break;
							case 17:
							case 24:
								animation = 5;
								break;
							case 18:
							case 23:
								animation = 4;
								break;
							default:
								animation = 7;
								break;
							}
						}
					} else {
						switch (position) {
						case 1:
						case 14:
						case 23:
							animation = 1;
							break;
						case 3:
						case 4:
						case 6:
						case 10:
						case 11:
						case 19:
						case 22:
							animation = 0;
							break;
						case 7:
						case 12:
						case 17:
						case 18:
							animation = 2;
							break;
						default:
							animation = 3;
							break;
						}
					}
					sprite.setAnimation(animation);
					model.setColor(16777215);
					// During 7 to 12 seconds the keyframe lookup stays frozen at 7 s, while
					// rawTime keeps the real time for the flash below.
					if (objectTime > 7.0F && objectTime < 12.0F) {
						objectTime = 7.0F;
					}
					break;
				}
				default:
					break;
				}

				// Type 0 tracks have 30 keys per second with 3 floats each (position only); others
				// have 10 keys per second with 7 floats (position plus quaternion).
				float frame = (type == 0 ? 30.0F : 10.0F) * objectTime;
				int stride = type != 0 ? 7 : 3;
				int from = (int) frame;
				int to = from + 1;
				float fraction = frame - from;
				// Past the end of the track both keys clamp to the last one; e.g. 70 floats at
				// stride 7 is 10 keys, so at 0.95 s frame 9.5 gives from 9, and (9+2)*7=77 exceeds
				// 70, so from and to are both 9.
				if ((from + 2) * stride > keys.length) {
					from = to = keys.length / stride - 1;
				}
				interpolateSplines(state, keys, from, to, fraction, type != 0);

				if (model != null) {
					float[] pose = (float[]) state[0];
					model.push();
					// Pose indices 4 to 6 hold position; the 3D translation uses them in x, z, y
					// order.
					model.translate(pose[4], pose[6], pose[5]);
					if (type != 0) {
						model.rotateQuaternion(pose[0], pose[2], -pose[1], pose[3]);
					}
					if (type == 2) {
						model.translate(0.0F, 100.0F, 0.0F);
						if (rawTime > 7.0F && rawTime < 12.0F) {
							// A sprite flashes for 0.2 s starting at its zone time; once that
							// window is over its remaining drawing is skipped for the rest of the
							// 7 to 12 s hold.
							if (rawTime >= zoneStarts[slot] && rawTime < zoneStarts[slot] + 0.2F) {
								if (!((boolean[]) state[6])[slot]) {
									((boolean[]) state[6])[slot] = true;
								}
								// Fade from white while flashing
								int shade = 255 - (int) ((rawTime - zoneStarts[slot]) * 380.0F);
								model.setColor(shade << 16 | shade << 8 | shade);
								model.setMaterial(GameRenderer.flashMaterial);
							} else if (rawTime >= zoneStarts[slot] + 0.2F) {
								continue;
							}
						}
					}
					model.pop();

					float margin = 54;
					// Shadows are drawn only when the object is at least 54 units inside the grid
					// on both axes.
					if (pose[4] >= margin && pose[4] <= GameRenderer.gridWidth(20) - margin && pose[5] >= margin
							&& pose[5] <= GameRenderer.gridHeight(17) - margin) {
						if (type == 0) {
							Matrix3D shadow = GameRenderer.skyShadowModel;
							shadow.push();
							shadow.translate(pose[4], -50.0F, pose[5]);
							shadow.scale(0.8F, 0.8F, 0.8F);
							shadow.pop();
						}
						if (type == 1) {
							Matrix3D shadow = GameRenderer.groundShadowModel;
							shadow.push();
							shadow.translate(pose[4], -50.0F, pose[5] + 100.0F);
							shadow.rotateQuaternion(pose[0], 0.0F, pose[1], pose[3]);
							shadow.pop();
						}
					}
					if (type == 0) {
						GameRenderer.skyOverlayModel.push();
						GameRenderer.skyOverlayModel.translate(pose[4], pose[6], pose[5]);
						GameRenderer.skyOverlayModel.enabled = true;
						GameRenderer.skyOverlayModel.pop();
					}
					if (type == 1 && objectTime < 12.0F) {
						float popupTime = objectTime - 7.8F;
						if (popupTime >= 0.0F) {
							Matrix3D popup = GameRenderer.popupModel;
							// The popup opens over half a second (sin of pi*t reaches 1 at t=0.5)
							// and then holds full height.
							float height = 1.0F * (float) Math.sin(3.141592653589793 * Math.min(popupTime, 0.5F));
							popup.push();
							popup.translate(pose[4], pose[6] + 40.0F, pose[5] + 100.0F);
							popup.scale(1.0F, height, height);
							popup.translate(0.0F, 0.0F, -30.0F);
							popup.pop();

							Matrix3D side = GameRenderer.sideModel;
							float sideTime = popupTime - 0.3F;
							for (int sideIndex = 0; sideIndex < 2; sideIndex++) {
								if (sideTime > 0.0F) {
									float offset = sideIndex == 1 ? 150.0F : -150.0F;
									float swing = (sideIndex == 0 ? 0.0625F : -0.0625F)
											+ 0.0625F * (float) Math.sin(6.283185307179586 * sideTime);
									// Side pieces appear 0.3 s after the popup; their scale peaks
									// at 1.4 near 2/3 s and settles at 1.4*sin(135 degrees), about
									// 0.99, after one second.
									float sideScale = 1.4F
											* (float) Math.sin(2.356194490192345 * Math.min(sideTime, 1.0F));
									side.push();
									side.translate(pose[4] + offset, pose[6] + 60.0F, pose[5] + 10.0F);
									side.rotate(swing, 0.0F, 1.0F, 0.0F);
									side.scale(sideScale, sideScale, sideScale);
									side.pop();
									((float[]) state[4])[sideIndex] = swing;
								}
							}

							for (int coin = 0; coin < ((float[][]) state[10]).length; coin++) {
								// Coins start 0.03 s apart from 8.45 s and each flies for one
								// second; only the first state[7][3] coins are shown.
								float start = 8.45F + 0.03F * coin;
								if (objectTime > start && objectTime < start + 1.0F && coin < ((int[]) state[7])[3]) {
									float heading = ((float[][]) state[10])[coin][3];
									GameRenderer.coinMatrix.enabled = true;
									GameRenderer.coinMatrix.push();
									GameRenderer.coinMatrix.translate(((float[][]) state[10])[coin][0],
											((float[][]) state[10])[coin][1], ((float[][]) state[10])[coin][2]);
									GameRenderer.coinMatrix.rotate(heading, 0.0F, 1.0F, 0.0F);
									// Each coin moves 3000 units per second along its heading,
									// starting 120 units out.
									GameRenderer.coinMatrix.translate(0.0F, 0.0F, -3000.0F * (objectTime - start) - 120.0F);
									GameRenderer.coinMatrix.scale(0.2F, 0.2F, 0.2F);
									GameRenderer.coinMatrix.pop();
								}
							}
						}
					}
				}
			}
		}

		if (time >= 19.1F && time < 21.05F) {
			float bannerTime = time - 19.1F;
			float growTime = 1.2999992F;
			GameRenderer.bannerMatrix.push();
			GameRenderer.bannerMatrix.enabled = true;
			GameRenderer.bannerMatrix.translate(1020.0F, 720.0F, 1000.0F);
			// The banner grows at 10 per second to 13 at 1.3 s, then shrinks at 20 per second,
			// giving 20*0.65=13 at the switch point and 0 at 21.05 s.
			float bannerScale = bannerTime < growTime ? 10.0F * bannerTime : 20.0F * (growTime + 0.65F - bannerTime);
			GameRenderer.bannerMatrix.scale(bannerScale, bannerScale, bannerScale);
			GameRenderer.bannerMatrix.pop();
		}
		Scene3D.endFrame(graphics);

		int screenHeight = Device.screenHeight();
		if (((int[]) state[7])[0] >= 22200) {
			Hud hud = (Hud) state[5];
			// From 22200 ms the panel slides down half a pixel per millisecond, starting one panel
			// height above the top, and stops once vertically centred.
			int y = Math.min((screenHeight - hud.levelCount[3]) / 2,
					(((int[]) state[7])[0] - 22200) / 2 - ((Hud) state[5]).levelCount[3]);
			int x = (Device.screenWidth() - ((Hud) state[5]).levelCount[2] >> 1) + ((Hud) state[5]).levelCount[0];
			// Shake the score panel for a moment
			if (((int[]) state[7])[0] >= 22600 && ((int[]) state[7])[0] < 23000) {
				x += debugMode() % 6 - 3;
				y += debugMode() % 6 - 3;
			}
			((Hud) state[5]).draw(graphics, x, y);
		}

		// Black letterbox bars are a twelfth of the screen height and shrink by one pixel every 20
		// ms after 22800 ms.
		int barHeight = screenHeight / 12;
		if (((int[]) state[7])[0] >= 22800) {
			barHeight = Math.max(0, barHeight - (((int[]) state[7])[0] - 22800) / 20);
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, Device.screenWidth(), barHeight);
		graphics.fillRect(0, Device.screenHeight() - barHeight, Device.screenWidth(), barHeight);
	}

	/**
	 * Reads a key count and then that many keys of three position shorts divided by 10, plus four
	 * rotation shorts divided by 32000 when rotated; any error is caught, so the result is null if
	 * it happens before allocation, otherwise the array as far as it was filled.
	 */
	private static float[] loadAnimation(int resourceId, boolean rotated) {
		float[] keys = null;
		int stride = rotated ? 7 : 3;

		try {
			DataInputStream stream = Device.openResource(resourceId);
			short len = readShort(stream);
			keys = new float[len * stride];
			(new StringBuffer()).append("rid ").append(resourceId).append(" anim len: ").append(len).toString();

			for (int i = 0; i < len; ++i) {
				for (int j = 0; j < 3; ++j) {
					keys[i * stride + j] = readShort(stream) / 10.0F;
				}

				if (rotated) {
					for (int j = 3; j < stride; ++j) {
						keys[i * stride + j] = readShort(stream) / 32000.0F;
					}
				}
			}

			stream.close();
		} catch (Throwable e) {
			new StringBuffer().append("e: ").append(e).toString();
		}

		return keys;
	}

	// Reads a little-endian 16-bit value
	private static short readShort(DataInputStream in) throws IOException {
		short v = 0;

		for (int i = 0; i < 16; i += 8) {
			// The low byte comes first, so bytes 52 then 18 give 18*256+52=4660; the cast back to
			// short makes values above 32767 negative.
			v |= (in.readByte() & 255) << i;
		}

		return v;
	}

	/**
	 * Scales positions by 100/9, flips the sign of the second axis and moves the first two axes to
	 * the grid centre, so a key at 0,0,0 lands at the centre; rotation components below 0.001 in
	 * magnitude are set to zero.
	 */
	private static void convertKeys(float[] keys, boolean rotated) {
		int stride = rotated ? 7 : 3;
		int count = keys.length / stride;
		float unitScale = 11.111111f;
		float centerX = GameRenderer.gridWidth(20) / 2.0F;
		float centerY = GameRenderer.gridHeight(17) / 2.0F;

		for (int key = 0; key < count; ++key) {
			keys[key * stride] *= unitScale;
			keys[key * stride + 1] *= -unitScale;
			keys[key * stride + 2] *= unitScale;
			keys[key * stride] += centerX;
			keys[key * stride + 1] += centerY;

			if (rotated) {
				for (int component = 0; component < 4; ++component) {
					float value;
					if (Math.abs(value = keys[key * stride + 3 + component]) < 0.001F) {
						value = 0.0F;
					}

					keys[key * stride + 3 + component] = value;
				}
			}
		}

	}

	// Blends two keys into state[0]: position linearly, rotation as a normalized quaternion
	private static void interpolateSplines(Object[] state, float[] keys, int from, int to, float fraction,
			boolean rotated) {
		float remaining = 1.0F - fraction;
		int stride = rotated ? 7 : 3;
		int fromBase = from * stride;
		int toBase = to * stride;
		float[] pose = (float[]) state[0];
		pose[4] = remaining * keys[fromBase] + fraction * keys[toBase];
		pose[5] = remaining * keys[fromBase + 1] + fraction * keys[toBase + 1];
		pose[6] = remaining * keys[fromBase + 2] + fraction * keys[toBase + 2];
		if (rotated) {
			float fromW = keys[fromBase + 3];
			float fromX = keys[fromBase + 4];
			float fromY = keys[fromBase + 5];
			float fromZ = keys[fromBase + 6];
			float toW = keys[toBase + 3];
			float toX = keys[toBase + 4];
			float toY = keys[toBase + 5];
			float toZ = keys[toBase + 6];
			// Take the shorter way round
			if (fromX * toX + fromY * toY + fromZ * toZ + fromW * toW < 0.0F) {
				fraction = -fraction;
			}

			pose[3] = remaining * fromW + fraction * toW;
			pose[0] = remaining * fromX + fraction * toX;
			pose[1] = remaining * fromY + fraction * toY;
			pose[2] = remaining * fromZ + fraction * toZ;
			float w = pose[3];
			float x = pose[0];
			float y = pose[1];
			float z = pose[2];
			// Near-zero components are zeroed only in the copies used for the length; the stored
			// components are scaled unchanged.
			if (Math.abs(w) < 0.0001F) {
				w = 0.0F;
			}
			if (Math.abs(x) < 0.0001F) {
				x = 0.0F;
			}
			if (Math.abs(y) < 0.0001F) {
				y = 0.0F;
			}
			if (Math.abs(z) < 0.0001F) {
				z = 0.0F;
			}
			float norm = 1.0F / (float) Math.sqrt(w * w + x * x + y * y + z * z);
			pose[3] = pose[3] * norm;
			pose[0] = pose[0] * norm;
			pose[1] = pose[1] * norm;
			pose[2] = pose[2] * norm;
		}
	}

	/**
	 * True when any definition of this type is already achieved.
	 */
	private static boolean isAchievementUnlocked(int type) {
		for (int index = 0; index < achievementDefs.length; index++) {
			if (achievementDefs[index][0] == type && achievedFlags[index] > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends event 71 and starts timer 20 only when the check completed at least one achievement.
	 */
	private static void checkAchievementAndNotify(int type) {
		if (checkAchievements(type) >= 0) {
			notifyEvent(71, 0, 0);
			startTimer(20, true);
		}
	}

	// Returns the index of the last achievement newly completed by this check, or -1
	public static final int checkAchievements(int type) {
		int completedIndex = -1;
		for (int index = 0; index < achievementDefs.length; ++index) {
			if (achievementDefs[index][0] == type || type == -1) {
				boolean completed = false;
				if (achievedFlags[index] == 0) {
					int target = achievementDefs[index][1];
					boolean reached = false;
					// Types 5 and 20 compare progress plus one, so a target of 3 is reached once
					// elapsedDistance + currentIndex is 2.
					int progress = elapsedDistance + currentIndex;
					switch (achievementDefs[index][0]) {
					case 0:
						reached = gameMode == 2 && elapsedMillis >= target;
						break;
					case 1:
						reached = gameMode == 2 && jumps >= target;
						break;
					case 2:
						reached = gameMode == 1 && healthPotions >= target;
						break;
					case 3:
						reached = itemsCollected >= target;
						break;
					case 4:
						reached = gameMode == 1 && ammoCount >= target;
						break;
					case 5:
						reached = gameMode == 1 && progress + 1 >= target;
						break;
					case 6:
						reached = deaths >= target;
						break;
					case 7:
						reached = gameMode == 1 && jumps >= target;
						break;
					case 8:
						reached = levelIndexOf(currentLevel()) >= target;
						break;
					case 9:
						reached = beetleKills >= target;
						break;
					case 10:
						reached = coins >= target;
						break;
					case 11:
						reached = coinCount >= target;
						break;
					case 12:
						reached = bearKills >= target;
						break;
					case 13:
						reached = bonusTotal >= target;
						break;
					case 14:
						reached = rewardA >= target;
						break;
					case 15:
						// Types 15 to 18 need gameMode 3 at difficulty 1 to 4 and compare cursorY
						// with the target times 1000.
						reached = gameMode == 3 && difficulty == 1 && cursorY >= target * 1000;
						break;
					case 16:
						reached = gameMode == 3 && difficulty == 2 && cursorY >= target * 1000;
						break;
					case 17:
						reached = gameMode == 3 && difficulty == 3 && cursorY >= target * 1000;
						break;
					case 18:
						reached = gameMode == 3 && difficulty == 4 && cursorY >= target * 1000;
						break;
					case 19:
						// Type 19 is reached when capacity is below four times the target, in
						// gameMode 3 with input not locked.
						reached = gameMode == 3 && !inputLocked && capacity < target << 2;
						break;
					case 20:
						reached = gameMode == 4 && progress + 1 >= target;
						break;
					default:
						break;
					}
					if (reached) {
						achievedFlags[index] = 1;
						(new StringBuffer()).append("Completed achievement ").append(index).append(" ")
								.append(Device.describeAchievement(achievementDefs[index][3])).toString();
						messageQueue.addElement(new Integer(index));
					}
					completed = reached;
				}
				if (completed) {
					completedIndex = index;
				}
			}
		}
		return completedIndex;
	}

}
