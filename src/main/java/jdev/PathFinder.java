/*
 * Finds a grid route with an A* style search over Slot nodes, one per cell, indexed [row][col].
 * markObstacles, setBlocked and clearBlocked set or clear bit 0 of flags to block cells. findPath
 * then expands outward from the start using the move offsets it is given, and moves nodes from the
 * open list to the closed list. At the end it walks parent links back from the target to fill
 * path. Each Slot's state records its membership: 0 unvisited, 1 open, 2 closed.
 */
package jdev;

import java.util.Vector;

// PathFinder: A*寻路算法，计算从起点到目标位置的路径
public final class PathFinder {
    private byte targetX = 0;
    private byte targetY = 0;
    /**
     * Candidates waiting to be expanded; the element at index 0 is always the next one taken.
     */
    Vector openList;
    Vector closedList;
    /**
     * Result of findPath: byte pairs {col, row} from the first step after the start up to the
     * target, empty when the target was not reached.
     */
    Vector path;
    private Slot current;
    private Slot[][] nodes;
    /**
     * Move table: each entry holds a column offset and a row offset tried from the current node.
     */
    private byte[][] map;
    /**
     * Per-cell flags indexed [row][col]; bit 0 marks a blocked cell.
     */
    private int[][] flags;
    private GameContext game;

    public PathFinder(GameContext game, byte startX, byte startY, byte targetX, byte targetY, byte[][] moveTypes, int mapWidth, int mapHeight) {
        this.game = game;
        this.map = moveTypes;
        this.flags = new int[mapHeight][mapWidth];
        this.openList = new Vector(10);
        this.closedList = new Vector(10);
        this.path = new Vector();
        this.nodes = new Slot[this.flags.length][this.flags[0].length];
        for(byte row = 0; row < this.flags.length; ++row) {
            for(byte col = 0; col < this.flags[0].length; ++col) {
                this.nodes[row][col] = new Slot(this, null, col, row);
            }
        }
        this.current = new Slot(this, null, (byte) 0, (byte) 0);
    }

    final void markObstacles(int[][] mapData) {
        // Border rows and columns are skipped, so their flags stay as they were.
        for(int row = 1; row < mapData.length - 1; ++row) {
            for(int col = 1; col < mapData[0].length - 1; ++col) {
                int cell = mapData[row][col];
                // Shifts the cell right by tileParams[1], masks with masks[0] and doubles the
                // result; a zero field gives 0 and blocks the cell, otherwise the low four bits of
                // tileFlags at one below the doubled value decide.
                int tile = (cell >> this.game.tileParams[1] & this.game.masks[0]) << 1;
                if(tile < 2) {
                    this.flags[row][col] |= 1;
                }
                else if((this.game.tileFlags[tile - 1] & 15) != 0) {
                    this.flags[row][col] |= 1;
                }
            }
        }
    }

    final void setBlocked(int col, int row) {
        this.flags[row][col] |= 1;
    }

    final void clearBlocked(int col, int row) {
        // ANDing with -2 clears only bit 0 and keeps any other flag bits.
        this.flags[row][col] &= -2;
    }

    final void findPath(byte startX, byte startY, byte targetX, byte targetY, byte[][] moveTypes) {
        this.path.removeAllElements();
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        this.targetX = targetX;
        this.targetY = targetY;
        this.map = moveTypes;
        // Every node is reset so parents and closed states from an earlier search don't carry
        // over; distance and estimate are recomputed when a node is opened.
        for(byte row = 0; row < this.flags.length; ++row) {
            for(byte col = 0; col < this.flags[0].length; ++col) {
                this.nodes[row][col].parent = null;
                this.nodes[row][col].col = col;
                this.nodes[row][col].row = row;
                this.nodes[row][col].state = 0;
            }
        }
        // The start is a fresh Slot, not the grid node; if start equals target, the grid node is
        // never closed and path stays empty.
        this.current = new Slot(this, null, startX, startY);
        // A maximal estimate lets the first neighbor inserted go ahead of the start in the open
        // list.
        this.current.estimate = Integer.MAX_VALUE;
        this.insertOpen(this.current);
        PathFinder self = this;
        while(true) {
            if(self.current.col == self.targetX && self.current.row == self.targetY) {
                if(self.current.state != 2) {
                    self.current.state = 2;
                    self.closedList.addElement(self.current);
                }
                break;
            }
            for(int dir = 0; dir < self.map.length; ++dir) {
                byte col = (byte)(self.map[dir][0] + self.current.col);
                byte row = (byte)(self.map[dir][1] + self.current.row);
                if((col >= 0 && (col < self.flags[0].length && row >= 0 && row < self.flags.length)) && ((col != self.current.col || row != self.current.row) && (self.flags[row][col] & 1) != 1)) {
                    Slot neighbor = self.nodes[row][col];
                    if(neighbor.state != 2) {
                        if(neighbor.state == 0) {
                            neighbor.state = 1;
                            neighbor.parent = self.current;
                            self.updateCost(neighbor);
                            self.insertOpen(neighbor);
                        }
                        else {
                            // Already open: try current as the parent; if the estimate grows, the
                            // old parent is restored and costs recomputed, otherwise the node is
                            // reinserted so it can move to the front.
                            Slot oldParent = neighbor.parent;
                            neighbor.parent = self.current;
                            int oldEstimate = neighbor.estimate;
                            self.updateCost(neighbor);
                            if(neighbor.estimate > oldEstimate) {
                                neighbor.parent = oldParent;
                                self.updateCost(neighbor);
                            }
                            else {
                                self.openList.removeElement(neighbor);
                                self.insertOpen(neighbor);
                            }
                        }
                    }
                }
            }
            self.openList.removeElement(self.current);
            // An empty open list means the target is unreachable, so the search ends without
            // closing current.
            if(self.openList.size() == 0) {
                break;
            }
            self.closedList.addElement(self.current);
            self.current.state = 2;
            self.current = self.openList.size() == 0 ? null : (Slot)self.openList.elementAt(0);
        }
        Slot node = self.nodes[self.targetY][self.targetX];
        // A target that was never closed leaves path empty.
        if(self.nodes[self.targetY][self.targetX].state != 2) {
            return;
        }
        // Walking parents and inserting at index 0 gives start-to-target order; the start has no
        // parent, so it is left out. Example: start, A, target gives path [A, target].
        while(node.parent != null) {
            self.path.insertElementAt(new byte[]{node.col, node.row}, 0);
            node = node.parent;
        }
    }

    /**
     * Only the front is kept in order: a node whose estimate is no larger than the first element's
     * goes in front, any other goes to the end, so later elements are not sorted.
     */
    private void insertOpen(Slot node) {
        node.state = 1;
        if(this.openList.size() == 0) {
            this.openList.addElement(node);
        }
        else if(node.estimate <= ((Slot)this.openList.elementAt(0)).estimate) {
            this.openList.insertElementAt(node, 0);
        }
        else {
            this.openList.addElement(node);
        }
    }

    private void updateCost(Slot node) {
        // Manhattan distance to the target, and each step costs 1 whatever its direction. Example:
        // node (3,4), target (6,2), parent distance 2 gives heuristic 5, distance 3, estimate 8.
        int heuristic = Math.abs(Math.abs(node.col - this.targetX) + Math.abs(node.row - this.targetY));
        node.distance = node.parent.distance + 1;
        node.estimate = node.distance + heuristic;
    }
}
