package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathFinderTest {

    private static PathFinder finderOn(byte[] grid) {
        PathFinder finder = new PathFinder();
        // The grid is 30 cells wide and 40 high, indexed y * 30 + x as in the walls below.
        finder.init(30, 40, grid, 0, 0, 0, 0);
        return finder;
    }

    @Test
    public void findsTheShortestWayRoundAWall() {
        byte[] grid = new byte[30 * 40];
        // A wall in column 5 from row 0 to row 8; the way round goes under it at row 9.
        for (int y = 0; y <= 8; y++) {
            grid[y * 30 + 5] = 1;
        }
        PathFinder finder = finderOn(grid);
        finder.findPath(2, 2, 0, 8, 2);
        // 6 across plus 7 down and 7 back up: 20 steps, 21 cells from start to goal.
        assertEquals(21, finder.getPathLength());
        // The path runs from the goal back to the start: entry 0 is the goal (8, 2) and the last
        // is the start (2, 2).
        assertEquals(8, finder.getPathX(0));
        assertEquals(2, finder.getPathY(0));
        int last = finder.getPathLength() - 1;
        assertEquals(2, finder.getPathX(last));
        assertEquals(2, finder.getPathY(last));
        for (int i = 0; i < finder.getPathLength(); i++) {
            // Every cell on the path is open, and each step moves exactly one cell across or down,
            // never diagonally.
            assertEquals(0, grid[finder.getPathY(i) * 30 + finder.getPathX(i)]);
            if (i > 0) {
                int step = Math.abs(finder.getPathX(i) - finder.getPathX(i - 1))
                        + Math.abs(finder.getPathY(i) - finder.getPathY(i - 1));
                assertEquals(1, step);
            }
        }
    }

    @Test
    public void aCupOpenTowardTheStartIsWalkedRoundNotIntoAndBack() {
        byte[] grid = new byte[30 * 40];
        // Column 8 from row 2 to row 8, with arms along rows 2 and 8 back to column 5.
        for (int i = 2; i <= 8; i++) {
            grid[i * 30 + 8] = 1;
        }
        for (int x = 5; x < 8; x++) {
            grid[2 * 30 + x] = 1;
            grid[8 * 30 + x] = 1;
        }
        PathFinder finder = finderOn(grid);
        // A straight run along row 5 goes into the cup and must come back, which would be longer
        // than going round.
        finder.findPath(2, 5, 0, 12, 5);
        // 10 across, 4 up past an arm and 4 back down: 18 steps, 19 cells.
        assertEquals(19, finder.getPathLength());
    }

    @Test
    public void reportsNoPathIntoAWalledOffCell() {
        byte[] grid = new byte[30 * 40];
        // All four neighbours of (10, 10) are walls. With only straight steps there is no way in,
        // and no way is shown as length 0.
        grid[10 * 30 + 9] = 1;
        grid[10 * 30 + 11] = 1;
        grid[9 * 30 + 10] = 1;
        grid[11 * 30 + 10] = 1;
        PathFinder finder = finderOn(grid);
        finder.findPath(0, 0, 0, 10, 10);
        assertEquals(0, finder.getPathLength());
    }
}
