package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest {

    /** From an event's instructions, loading screen or "your turn" into the event, which then ends as it does itself. */
    private static void play(int result, int opponent, int points) {
        // SELECT every 10 frames passes the instructions and loading screens until the event has
        // the screen.
        while (GameScreen.currentScreen == StateController.getInstance()) {
            Emulator.press(Emulator.SELECT);
            Emulator.frames(10);
        }
        // Curling (42) takes the opponent's score; the other events take only a result.
        if (GameScreen.currentLevel == 42) {
            GameScreen.setResult(result, opponent, points);
        } else {
            GameScreen.setScore(result, points);
        }
        GameScreen.switchScreen(0);
        // Curling ends in 27, the other events in the result state 13.
        Emulator.runUntil(GameScreen.currentLevel == 42 ? 27 : 13, 20);
    }

    private static String firstRow() {
        return MathUtil.getText(MathUtil.textOffset(112, 71));
    }

    @Test
    public void aTournamentContinuesAfterARestartAndEachResultLandsAtItsRankInTablesThatSurviveIt() throws Exception {
        Emulator.firstRunToMainMenu();
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        int[] levels = { 41, 43, 44, 186 };
        int[] values = new int[4];
        // The three event tables must rank their result 5th; the overall rank is filled in after
        // the final.
        int[] ranks = { 5, 5, 5, 0 };
        for (int event = 0; event < 4; event++) {
            if (event == 2) { // saved after the second event: Play -> Continue (37) goes on with the third
                Emulator.restartToMainMenu();
                Emulator.press(Emulator.SELECT);
                Emulator.press(Emulator.DOWN);
                Emulator.press(Emulator.SELECT);
                Emulator.frames(5);
                assertEquals(43, GameScreen.currentLevel);
                // Two finished events at 1500 points each give 3000.
                assertEquals(3000, GameScreen.totalScores[0]);
            }
            Emulator.frames(5);
            // SELECT steps on until the event's table, state 10, is shown.
            while (MathUtil.getState() != 10) {
                Emulator.press(Emulator.SELECT);
            }
            // between the 4th and 5th entry of the event's table (curling has none and wins 5-3)
            int value = event == 1 ? 5 : (Integer.parseInt(GameScreen.highScoreTable[3][2])
                    + Integer.parseInt(GameScreen.highScoreTable[4][2])) / 2;
            if (event != 1) {
                // Curling has no table, so events 0, 2 and 3 fill values 0, 1 and 2.
                values[Math.max(0, event - 1)] = value;
            }
            play(value, 3, 1500);
            // Curling gives rank 0, as it has no table entry.
            assertEquals(event == 1 ? 0 : 5, GameScreen.newRank);
            Emulator.press(Emulator.SELECT);
            Emulator.runUntil(22, 20);
            Emulator.press(Emulator.SELECT);
        }
        Emulator.runUntil(13, 20); // the total of 4 x 1500 points goes into the overall table (186)
        values[3] = 6000;
        ranks[3] = GameScreen.newRank;
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(8, 20);
        Emulator.restartToMainMenu(); // High scores: each table holds the result at its rank, with better rows above and worse below
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < t; i++) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.SELECT);
            Emulator.runUntil(12, 20);
            // For 41 and 44 a lower time is better, so the sign turns the comparisons round.
            int sign = levels[t] == 41 || levels[t] == 44 ? -1 : 1;
            String[][] rows = GameScreen.highScoreTable;
            assertEquals(levels[t] + " rank " + ranks[t], String.valueOf(values[t]), rows[ranks[t] - 1][2]);
            // The row above must be at least as good and the row below worse; this needs a rank
            // from 2 up, below the last row.
            assertTrue(Integer.parseInt(rows[ranks[t] - 2][2]) * sign >= values[t] * sign);
            assertTrue(Integer.parseInt(rows[ranks[t]][2]) * sign < values[t] * sign);
            Emulator.press(Emulator.RIGHT_SOFT);
        }
    }

    @Test
    public void twoPlayersTakeTurnsAndEachEventsResultsRankThemByItsRule() throws Exception {
        Emulator.firstRunToMainMenu();
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.runUntil(15, 20); // Players: 2, Tournament; player 2 keeps the offered name and flag
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        // lower time first (41, 44), the stones' difference (42: +2 against +3), the higher score (43), the totals (38);
        // per event: player 1 result, opponent, points; player 2 the same; the winner of the event and of the standings
        int[][] results = { { 150000, 0, 1000, 140000, 0, 2000, 2, 2 }, { 5, 3, 1000, 4, 1, 500, 2, 2 },
            { 2000, 0, 2000, 1000, 0, 600, 1, 1 }, { 70000, 0, 600, 60000, 0, 700, 2, 1 } };
        for (int[] event : results) {
            for (int player = 0; player < 2; player++) {
                play(event[player * 3], event[player * 3 + 1], event[player * 3 + 2]);
                // currentPlayer counts from 1, so it names the player who has just played.
                assertEquals(player + 1, GameScreen.currentPlayer);
                Emulator.press(Emulator.SELECT);
                Emulator.runUntil(22, 20);
                Emulator.press(Emulator.SELECT);
            }
            Emulator.runUntil(17, 20);
            assertEquals(GameScreen.currentLevel + " results", "Player" + event[6], firstRow());
            Emulator.press(Emulator.SELECT);
            Emulator.runUntil(38, 20);
            assertEquals("standings", "Player" + event[7], firstRow());
            Emulator.press(Emulator.SELECT);
        }
    }
}
