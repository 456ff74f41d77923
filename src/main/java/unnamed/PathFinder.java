/*
 * Runs an A* search over a 30 by 40 grid whose cells are indexed y * 30 + x; a cell is a wall when
 * its map byte shares a bit with blockMask. init stores the map and allocates the arrays, findPath
 * searches from start to end and stores the route, and getPathLength, getPathX and getPathY read
 * that route until release drops the arrays. The open set is a doubly linked list, held in
 * prevInOpen and nextInOpen, sorted by cost plus heuristic with openHead at the lowest total, so
 * each step expands the head.
 */
package unnamed;

final class PathFinder {

    public PathFinder() {
    }

    /**
     * The int parameters are not used. A blockMask of -1 makes any nonzero map byte a wall. With
     * directionCount 4 only the four straight moves, each costing 10, are tried; a diagonal would
     * cost 14, about 10 times the square root of two.
     */
    public final void init(int i, int j, byte blockMap[], int k, int l, int i1, int j1) {
        mapWidth = 30;
        mapHeight = 40;
        blocked = blockMap;
        blockMask = -1;
        straightCost = 10;
        diagonalCost = 14;
        bias = 0;
        directionCount = 4;
        parents = new short[Config.maxPathNodes];
        cost = new short[Config.maxPathNodes];
        nextInOpen = new short[Config.maxPathNodes];
        prevInOpen = new short[Config.maxPathNodes];
        heuristic = new short[Config.maxPathNodes];
        openHead = -1;
        path = new short[Config.maxPathNodes];
        pathLength = -1;
    }

    /**
     * Each call clears all search arrays, so an earlier result is lost; start and end are cell
     * coordinates, and dir is not used.
     */
    public final void findPath(int startX, int startY, int dir, int endX, int endY) {
        for (int n = 0; n < Config.maxPathNodes; n++) {
            parents[n] = -1;
            nextInOpen[n] = -1;
            prevInOpen[n] = -1;
            cost[n] = 0;
            heuristic[n] = 0;
        }

        openHead = -1;
        for (int n = 0; n < Config.maxPathNodes; n++) {
            path[n] = 0;
        }

        // The start cell is expanded first without ever entering the open list; removeOpen does
        // nothing for an unlinked cell that is not the head.
        int node = startY * mapWidth + startX;

        while (node != -1) {
            removeOpen(node);
            int nodeCost = cost[node];
            // a cost of -1 marks the node as closed
            cost[node] = -1;
            heuristic[node] = -1;

            int cx = node % mapWidth;
            int cy = node / mapWidth;

            // Breaking here leaves node on the end cell for the path walk below.
            if (cx == endX && cy == endY) {
                break;
            }

            for (int dirIdx = 0; dirIdx < directionCount; dirIdx++) {
                int dx = directions[dirIdx << 1];
                int dy = directions[1 + (dirIdx << 1)];
                int moveCost;
                if (dx != 0 && dy != 0) {
                    moveCost = diagonalCost;
                } else {
                    moveCost = straightCost;
                }
                // cx and cy are reused for the neighbour's coordinates until cx becomes its cell
                // index below.
                cx = dx + node % mapWidth;
                cy = dy + node / mapWidth;
                if (cx < 0 || cx >= mapWidth || cy < 0 || cy >= mapHeight) {
                    continue;
                }
                // diagonal moves may not cut past a blocked corner
                if (dirIdx >= 4) {
                    if (dirIdx == 4) {
                        if ((blocked[node - 1] & blockMask) != 0 || (blocked[node - mapWidth] & blockMask) != 0) {
                            continue;
                        }
                    } else if (dirIdx == 5) {
                        if ((blocked[node + 1] & blockMask) != 0 || (blocked[node - mapWidth] & blockMask) != 0) {
                            continue;
                        }
                    } else if (dirIdx == 6) {
                        if ((blocked[node - 1] & blockMask) != 0 || (blocked[node + mapWidth] & blockMask) != 0) {
                            continue;
                        }
                    } else if ((blocked[node + 1] & blockMask) != 0 || (blocked[node + mapWidth] & blockMask) != 0) {
                        continue;
                    }
                }

                cx += cy * mapWidth;

                // Walls and closed cells are skipped; only neighbours are tested, so a blocked
                // start cell is still expanded.
                if ((blocked[cx] & blockMask) != 0 || cost[cx] == -1) {
                    continue;
                }
                int newCost = nodeCost + moveCost;
                // The estimate is the octile distance to the end; for example, distX 5 and distY 2
                // give 14 * 2 + 10 * 3 = 58.
                int distX = Math.abs(cx % mapWidth - endX);
                int distY = Math.abs(cx / mapWidth - endY);
                int estimate;
                if (distX > distY) {
                    estimate = diagonalCost * distY + straightCost * (distX - distY);
                } else {
                    estimate = diagonalCost * distX + straightCost * (distY - distX);
                }

                // A cell is in the open list when it has a link or is the head. A cheaper route
                // updates its parent and cost and reinserts it so that the order holds again; the
                // heuristic depends only on the cell, so it is kept.
                if (prevInOpen[cx] != -1 || nextInOpen[cx] != -1 || openHead == cx) {
                    if (cost[cx] > newCost) {
                        parents[cx] = (short) node;
                        cost[cx] = (short) newCost;
                        removeOpen(cx);
                        insertOpen(cx);
                    }
                } else {
                    parents[cx] = (short) node;
                    cost[cx] = (short) newCost;
                    heuristic[cx] = (short) estimate;
                    insertOpen(cx);
                }
            }

            // -1 here means the open list ran empty, so the end cannot be reached.
            node = openHead;
        }

        if (node == -1) {
            pathLength = -1;
            return;
        }
        pathLength = 0;

        // Walks parents from the end back to the start, whose parent is -1, so path[0] is the end
        // cell and the start comes last; for a start next to the end, path is [end, start] and
        // pathLength ends at 1.
        while (node != -1) {
            path[pathLength++] = (short) node;
            node = parents[node];
        }

        pathLength--;
    }

    /**
     * Returns 0 when no path was found, otherwise the number of cells counting both start and end.
     */
    public final int getPathLength() {
        return pathLength + 1;
    }

    /**
     * Index 0 is the end cell and getPathLength() - 1 is the start.
     */
    public final int getPathX(int i) {
        return path[i] % mapWidth;
    }

    public final int getPathY(int i) {
        return path[i] / mapWidth;
    }

    /**
     * After release, init must run again before findPath is called.
     */
    public final void release() {
        parents = null;
        prevInOpen = null;
        nextInOpen = null;
        cost = null;
        heuristic = null;
        blocked = null;
        pathLength = -1;
        path = null;
        Game.freeMemory();
    }

    /**
     * The comparison is strict, so a node goes after existing nodes with an equal total, and those
     * nodes keep their insertion order.
     */
    private void insertOpen(int node) {
        if (openHead == -1) {
            openHead = node;
            return;
        }
        int total = cost[node] + heuristic[node];
        int n = openHead;
        // search
        while (n != -1) {
            // Walks from the head along next links toward higher totals, stopping at the first
            // node whose total is greater.
            if (total < cost[n] + heuristic[n]) {
                break;
            }
            if (nextInOpen[n] != -1) {
                n = nextInOpen[n];
            } else {
                nextInOpen[n] = (short) node;
                prevInOpen[node] = (short) n;
                return;
            }
        }

        // n has the first greater total; node goes just before it and becomes the head if n was
        // the head.
        if (prevInOpen[n] == -1) {
            openHead = node;
        } else {
            short prev = prevInOpen[n];
            nextInOpen[prev] = (short) node;
        }
        prevInOpen[node] = prevInOpen[n];
        nextInOpen[node] = (short) n;
        prevInOpen[n] = (short) node;
    }

    /**
     * Does nothing for a cell that is not in the list, and clears the cell's links so that the
     * membership test in findPath sees it as absent.
     */
    private void removeOpen(int node) {
        if (nextInOpen[node] != -1) {
            short next = nextInOpen[node];
            prevInOpen[next] = prevInOpen[node];
        }
        if (openHead == node) {
            openHead = nextInOpen[node];
        } else if (prevInOpen[node] != -1) {
            short prev = prevInOpen[node];
            nextInOpen[prev] = nextInOpen[node];
        }
        prevInOpen[node] = -1;
        nextInOpen[node] = -1;
    }
    /**
     * Pairs of dx, dy: up, down, left, right, then the diagonals in the order the corner tests
     * expect.
     */
    private static int directions[] = {
        0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1
    };
    private short parents[];
    private short prevInOpen[];
    private short nextInOpen[];
    /**
     * Cost from the start, or -1 once the cell is closed; a short is enough because 1200 straight
     * steps cost 12000.
     */
    private short cost[];
    private short heuristic[];
    private int straightCost;
    private int diagonalCost;
    private int bias;
    private int directionCount;
    private int mapWidth;
    private int mapHeight;
    private byte blocked[];
    private int blockMask;
    private short path[];
    /**
     * Index of the last path entry, or -1 when there is no path.
     */
    private int pathLength;
    private int openHead;
}
