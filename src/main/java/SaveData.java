/*
 * Keeps the lasting progress in record "sv". save writes it from BattleField's fields, and load,
 * run once at the start after BattleField's tables exist, puts it back into the same fields. The
 * record holds, as DataOutputStream ints unless noted: the stored screen, the total score of all
 * sessions, bestLevel, unlockedLevel, elapsedMillis, the tallies killCount, plainBricksBroken,
 * toughBricksBroken, armouredBricksBroken, steelBricksBroken, capsulesCollected, stagesCleared,
 * shockWaves, goalCount, bonusScreensCleared, penaltyCount, progressCount and
 * extraLivesCollected, then one byte per achievedFlags entry and one boolean per unlockShown entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveData {

    private static SaveData instance;
    /**
     * Screen last given to storeScreen; the record keeps it.
     */
    private static int screen;

    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }

    public void storeScreen(int index) {
        screen = index;
    }

    public void save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(screen);
            // The running session's score is part of the total, so it goes in too.
            out.writeInt(BattleField.getTotalScore());
            out.writeInt(BattleField.bestLevel);
            out.writeInt(BattleField.unlockedLevel);
            out.writeInt(BattleField.elapsedMillis);
            out.writeInt(BattleField.killCount);
            out.writeInt(BattleField.plainBricksBroken);
            out.writeInt(BattleField.toughBricksBroken);
            out.writeInt(BattleField.armouredBricksBroken);
            out.writeInt(BattleField.steelBricksBroken);
            out.writeInt(BattleField.capsulesCollected);
            out.writeInt(BattleField.stagesCleared);
            out.writeInt(BattleField.shockWaves);
            out.writeInt(BattleField.goalCount);
            out.writeInt(BattleField.bonusScreensCleared);
            out.writeInt(BattleField.penaltyCount);
            out.writeInt(BattleField.progressCount);
            out.writeInt(BattleField.extraLivesCollected);
            for (int i = 0; i < BattleField.achievedFlags.length; i++) {
                out.writeByte(BattleField.achievedFlags[i]);
            }
            for (int i = 0; i < BattleField.unlockShown.length; i++) {
                out.writeBoolean(BattleField.unlockShown[i]);
            }
            Device.writeRecord("sv", buffer.toByteArray());
            out.close();
            buffer.close();
        } catch (Exception e) {
        }
    }

    /**
     * Without a record everything keeps its start value; a short record ends in a swallowed
     * exception that keeps the values read so far. The total goes to scoreTotal, as the session's
     * score is still 0 at the start.
     */
    public void load() {
        try {
            byte[] data;
            if ((data = Device.readRecord("sv")) != null) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);
                screen = in.readInt();
                BattleField.scoreTotal = in.readInt();
                BattleField.bestLevel = in.readInt();
                BattleField.unlockedLevel = in.readInt();
                BattleField.elapsedMillis = in.readInt();
                BattleField.killCount = in.readInt();
                BattleField.plainBricksBroken = in.readInt();
                BattleField.toughBricksBroken = in.readInt();
                BattleField.armouredBricksBroken = in.readInt();
                BattleField.steelBricksBroken = in.readInt();
                BattleField.capsulesCollected = in.readInt();
                BattleField.stagesCleared = in.readInt();
                BattleField.shockWaves = in.readInt();
                BattleField.goalCount = in.readInt();
                BattleField.bonusScreensCleared = in.readInt();
                BattleField.penaltyCount = in.readInt();
                BattleField.progressCount = in.readInt();
                BattleField.extraLivesCollected = in.readInt();
                for (int i = 0; i < BattleField.achievedFlags.length; i++) {
                    BattleField.achievedFlags[i] = in.readByte();
                }
                for (int i = 0; i < BattleField.unlockShown.length; i++) {
                    BattleField.unlockShown[i] = in.readBoolean();
                }
                in.close();
                buffer.close();
            }
        } catch (Exception e) {
        }
    }
}
