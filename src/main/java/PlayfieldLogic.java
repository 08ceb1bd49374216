/**
 * Logic of the player's pieces on the playfield.
 */
public final class PlayfieldLogic {
    /**
     * The launcher position. tick moves x by speed and clamps it to the range from minX to maxX. y
     * is 183 at rest and 185 for five ticks after a launch.
     */
    public int x, y;

    /**
     * speed is added to x on every tick. Every takeNext decrements guideShots, so it goes below
     * zero. While it is above zero, findTarget treats every path point as vertically in range, and
     * a miss moves the piece up faster.
     */
    public int speed, guideShots;

    /**
     * current is the piece being aimed or in flight, and next is the queued piece. Both follow x
     * until current is launched.
     */
    public Cell current, next;

    /**
     * Half a row is the horizontal reach in findTarget and the vertical margin around each path
     * point; a row height of 16 gives 8.
     */
    private final int halfWidth = MainGameCanvas.rowHeight >> 1;

    private final int centerX = MainGameCanvas.centerHorizontal;

    /**
     * step is how far a launched piece rises per tick, three less than the row height, so 13 for a
     * row height of 16.
     */
    private final int minX, maxX, step = MainGameCanvas.rowHeight - 3;

    /**
     * pendingEffect holds a caught power-up kind (-1 for none) until takeNext applies it.
     * lockTimer counts the launch ticks. matched has one slot per lane, set to 1 when a laser
     * removes a cell there. nextTick counts down to a delayed takeNext; it starts at -1 so that it
     * does not fire until delay sets it.
     */
    private int pendingEffect = -1, lockTimer, matched[] = {
        -1, -1, -1
    }, nextTick = -1;

    /**
     * Set to 1 while a type 11 laser piece is in flight. It is static, so all instances share it,
     * and the constructor resets it.
     */
    public static int hitState;

    /**
     * True from launch until takeNext supplies a new piece. While it is true, the piece cannot be
     * swapped or launched again, and power-ups wait in pendingEffect.
     */
    private boolean locked;

    /**
     * Constructs a playfield limited to the given horizontal range.
     */
    public PlayfieldLogic(final int min, final int max) {
        y = 183;
        x = centerX;
        minX = min;
        maxX = max - min;
        hitState = 0;
    }

    /**
     * Launches the current piece.
     */
    public final void lockPiece() {
        // A piece that is already in flight, or missing, cannot be launched.
        if ((!locked) && (null != current)) {
            lockTimer = 5;
            y = 185;
            // Type 11 switches to hit mode with a laser 5 high.
            if (11 == current.type) {
                hitState = 1;
                MainGameCanvas.laserHeight = 5;
            }
            // Types below 8 play the sound slot with their own number, type 11 plays the laser
            // slot, and other special types play the special-shot slot.
            MainGameCanvas
                    .controlPlayer(
                            ((8 > current.type) ? current.type
                                    : ((11 != current.type) ? MainGameCanvas.sfxSpecialShotSlot
                                            : MainGameCanvas.sfxLaserSlot)),
                            true);
            locked = true;
        }
    }

    /**
     * Swap current piece with next.
     */
    public final void swapNext() {
        // Swapping is allowed only before launch. syncPositions then moves the swapped cells into
        // the current and next slots.
        if (!locked && (null != current) && (null != next)) {
            Cell temp = next;
            next = current;
            current = temp;
            syncPositions();
        }
    }

    /**
     * Advances one frame in this order: moves the launcher; carries unlaunched pieces along, or
     * moves the launched one up and checks it against the path; ends a shot that reached the top;
     * catches power-ups; runs a delayed takeNext.
     */
    public final void tick() {
        int i;
        // y keeps the launch value for five ticks after a launch, then returns to 183.
        if (0 < lockTimer) {
            --lockTimer;
        } else {
            y = 183;
        }
        x += speed;
        if (x < minX) {
            x = minX;
        } else if (x > maxX) {
            x = maxX;
        }
        if (null != next) {
            next.x = x;
        }
        if (null != current) {
            if (!locked) {
                current.x = x;
                syncPositions();
            } else if (0 < current.y) {
                if (findTarget()) {
                    // A placed or spent piece is dropped here. The new piece comes from a later
                    // takeNext, such as the one that delay schedules.
                    current = null;
                } else {
                    current.y -= step;
                }
            } else {
                // The piece reached the top without being placed. A laser piece always ends here,
                // because hit mode never picks a single target, so this is where its hits on the
                // lanes are applied.
                boolean valid = false;
                if (1 == hitState) {
                    hitState = 0;
                    // Walks the lanes in the order 2, 1, 0. Each lane the laser hit has its links
                    // refreshed, and any hit at all counts as one combo.
                    for (i = matched.length; 0 <= --i;) {
                        if (-1 != matched[i]) {
                            if ((null != MainGameCanvas.lanes[i])) {
                                MainGameCanvas.lanes[i].refreshLinks();
                            }
                            valid = true;
                        }
                    }
                    if (valid) {
                        MainGameCanvas.registerCombo();
                        matched = new int[] {
                            -1, -1, -1
                        };
                    }
                }
                // A new piece is taken whether or not the shot hit anything.
                takeNext();
                // A shot that ends here without laser hits breaks any running combo; a comboCount
                // of -1 means no combo.
                if ((-1 != MainGameCanvas.comboCount) && !valid) {
                    MainGameCanvas.comboCount = -1;
                }
            }
        }
        if (0 < MainGameCanvas.pendingSpriteCount) {
            applyPowerUps();
        }
        // Fires only at exactly 0. From the starting value of -1 the counter keeps falling without
        // firing.
        if (0 == --nextTick) {
            takeNext();
        }
    }

    /**
     * Draws current and next from randomInt(8) and places them at the launcher. fillQueue then
     * replaces any type that lane 0 does not offer.
     */
    public final void spawn() {
        current = new Cell(MainGameCanvas.randomInt(8));
        current.x = x;
        next = new Cell(MainGameCanvas.randomInt(8));
        next.x = x;
        syncPositions();
        fillQueue();
    }

    /**
     * Schedules takeNext: tick counts 5 down through 4, 3, 2 and 1 to 0 and calls it on the fifth
     * tick.
     */
    public final void delay() {
        nextTick = 5;
    }

    /**
     * Assigns new values to current and next block.
     */
    public final void takeNext() {
        // Nothing changes without at least one lane. guideShots still counts down on every call.
        if (0 < MainGameCanvas.laneCount) {
            // The types in lane 0's slotColumns are the ones new pieces are drawn from. When the
            // lane has no slots, hasEnough starts true and next is kept.
            BlockStack chain = MainGameCanvas.lanes[0];
            boolean hasEnough = 0 != chain.slotCount ? false : true;
            for (int i = chain.slotCount; 0 <= --i;) {
                // Special types (8 and above) are always kept; a normal type is kept only if lane
                // 0 still lists it.
                if (chain.slotColumns[i] == next.type
                        || 8 <= next.type) {
                    hasEnough = true;
                    break;
                }
            }
            if (!hasEnough) {
                next = new Cell(chain.slotColumns[MainGameCanvas.randomInt(chain.slotCount)]);
                next.x = x;
            }
            // The old next becomes current and a new next is drawn, so both pieces use lane 0's
            // types.
            current = next;
            next = new Cell(chain.slotColumns[MainGameCanvas.randomInt(chain.slotCount)]);
            next.x = x;
            syncPositions();
            avoidRepeat(chain);
            // A power-up caught while the previous piece was in flight is applied to the new
            // current piece. Kind 3 sets guideShots to 4, and the decrement at the end leaves 3,
            // the same as catching it directly.
            switch (pendingEffect) {
            case 2:
                current.type = 10;
                break;
            case 3:
                guideShots = 4;
                break;
            case 4:
                current.type = 8;
                break;
            case 5:
                current.type = 9;
                break;
            case 6:
                current.type = 11;
                break;
            }
            pendingEffect = -1;
            // Unlocking lets the new piece be aimed, swapped and launched.
            locked = false;
        }
        guideShots--;
    }

    /**
     * Keeps current and next only if their type is special or still listed by lane 0, and
     * otherwise draws a replacement from that list. A locked current is always kept, because it is
     * already in flight.
     */
    public final void fillQueue() {
        if ((null == current) || (null == next))
            return;
        boolean curSafe = false, nextSafe = false;
        BlockStack chain = MainGameCanvas.lanes[0];
        for (int i = chain.slotCount; 0 <= --i;) {
            if (locked || (chain.slotColumns[i] == current.type)
                    || (8 <= current.type)) {
                curSafe = true;
            }
            if (chain.slotColumns[i] == next.type
                    || 8 <= next.type) {
                nextSafe = true;
            }
        }
        if (!curSafe) {
            current = new Cell(chain.slotColumns[MainGameCanvas.randomInt(chain.slotCount)]);
            current.x = x;
        }
        if (!nextSafe) {
            next = new Cell(chain.slotColumns[MainGameCanvas.randomInt(chain.slotCount)]);
            next.x = x;
        }
        avoidRepeat(chain);
    }

    /**
     * Changes the type of the next piece when it equals the current one.
     */
    private void avoidRepeat(final BlockStack chain) {
        // Equal types summing to less than 16 means both are normal types below 8, so special
        // pieces may repeat. With current 3, next 3 and slotColumns {3, 5}, next becomes 5. If
        // every listed type equals next, it stays.
        if (current.type == next.type
                && 16 > current.type + next.type) {
            int i = 0;
            for (i = 0; chain.slotCount > i; i++) {
                if (chain.slotColumns[i] != next.type) {
                    next.type = chain.slotColumns[i];
                    return;
                }
            }
        }
    }

    /**
     * Checks the launched piece against every flagged path point. In normal mode it picks one
     * target point, places or uses up the piece there, and returns true. In hit mode it removes
     * every cell in reach and returns false.
     */
    private final boolean findTarget() {
        int dX = 0, dY = 0, sum, minDelta, curX, curY, laneId, idxMatch, tableCol;
        // hit is the number of path points; at the end it also bounds the row check for the last
        // point.
        int hit = MainGameCanvas.pathFlags.length;
        // For a normal piece, lastBump chooses between the hit cell's index and the index after
        // it; the end of the method applies this.
        boolean lastBump = true;
        // sum holds the smallest horizontal distance found so far
        for (sum = Integer.MAX_VALUE, idxMatch = -1, laneId = 0; laneId < hit; ++laneId) {
            // A zero flag marks a point with no cell. For example, flag 10053 gives lane 10053 /
            // 10000 = 1, one-based cell (10053 % 9999) / 10 = 54 / 10 = 5, and offset column 10053
            // % 10 - 1 = 2.
            if (0 != MainGameCanvas.pathFlags[laneId]) {
                curX = MainGameCanvas.pathPoints[laneId][0];
                curY = MainGameCanvas.pathPoints[laneId][1];
                // Every point except the last has its cell shifted toward the next point by
                // stepOffsets. A dX of 5 with offset column 2 adds stepOffsets[3][2] to x; steps
                // from -1 to 1 leave the position unchanged.
                if (MainGameCanvas.pathPoints.length - 1 > laneId) {
                    dX = MainGameCanvas.pathPoints[laneId + 1][0] - curX;
                    dY = MainGameCanvas.pathPoints[laneId + 1][1] - curY;
                    tableCol = (MainGameCanvas.pathFlags[laneId] % 10) - 1;
                    if (0 <= tableCol) {
                        if (1 < dX) {
                            curX += MainGameCanvas.stepOffsets[dX - 2][tableCol];
                        } else if (-1 > dX) {
                            curX -= MainGameCanvas.stepOffsets[MainGameCanvas
                                    .absValue(dX) - 2][tableCol];
                        }
                        if (1 < dY) {
                            curY += MainGameCanvas.stepOffsets[dY - 2][tableCol];
                        } else if (-1 > dY) {
                            curY -= MainGameCanvas.stepOffsets[MainGameCanvas
                                    .absValue(dY) - 2][tableCol];
                        }
                    }
                }
                // The laser's reach is measured from the launcher's y, not the piece's: with y at
                // 185 and laserHeight 5, only points whose y is above 180 are hit.
                if (1 == hitState) {
                    // In hit mode every point whose x lies within half a row of the piece and
                    // within the laser's reach removes its cell; the loop keeps going, so one
                    // shot can clear several cells.
                    if (((current.x + halfWidth) >= curX)
                            && ((current.x - halfWidth) <= curX)
                            && ((y - MainGameCanvas.laserHeight) < curY)) {
                        // which lane
                        sum = MainGameCanvas.pathFlags[laneId] / 10000;
                        // which cell
                        minDelta = ((MainGameCanvas.pathFlags[laneId] % 9999) / 10) - 1;
                        // With only one lane, lane number 1 is folded into lane 0.
                        if ((1 == sum) && (1 == MainGameCanvas.laneCount)) {
                            sum = 0;
                        }
                        // Flags the lane for the link refresh and combo in tick. The cell's row
                        // gets 5 and the cell's type in pathTimers before the cell is removed.
                        matched[sum] = 1;
                        Cell c = MainGameCanvas.lanes[sum].cells[minDelta];
                        MainGameCanvas.pathTimers[c.row][0] = 5;
                        MainGameCanvas.pathTimers[c.row][1] = c.type;
                        MainGameCanvas.lanes[sum].removeAt(minDelta);
                        // Each removed cell adds 1 to clearedCount and 10 to saveData[11].
                        MainGameCanvas.clearedCount++;
                        MainGameCanvas.saveData[11] += 10;
                    }
                } else if ((0 < guideShots)
                        || ((curY + MainGameCanvas.rowHeight + halfWidth) >= current.y)
                        && ((curY - halfWidth) <= current.y)) {
                    // A point is a candidate when guideShots is above zero, or when current.y lies
                    // between curY - halfWidth and curY + rowHeight + halfWidth. The point must
                    // also be less than one row away horizontally.
                    minDelta = MainGameCanvas.absValue(current.x - curX);
                    if (MainGameCanvas.rowHeight > minDelta) {
                        // sum starts at Integer.MAX_VALUE and, once set, stays below rowHeight, so
                        // every candidate passes this test. The choice is made below: the lowest
                        // point wins, and among points at the same height the horizontally closest
                        // one wins.
                        if ((minDelta < sum) || (MainGameCanvas.rowHeight > sum)) {
                            if (-1 != idxMatch) {
                                // prefer the lower point
                                if (MainGameCanvas.pathPoints[laneId][1] > MainGameCanvas.pathPoints[idxMatch][1]) {
                                    sum = minDelta;
                                    idxMatch = laneId;
                                    // lastBump is true when the segment from this point runs
                                    // toward the piece's side, or runs downward more steeply than
                                    // sideways, unless dY is at most -(rowHeight - 2). Otherwise
                                    // it is true only when dY is at least rowHeight - 2; with a
                                    // row height of 16, that threshold is 14.
                                    if (((curX <= current.x) && (0 < dX))
                                            || ((curX > current.x) && (0 > dX))
                                            || ((0 < dY)
                                                    && (MainGameCanvas.absValue(dX) < dY))) {
                                        // switch bump directions
                                        if (-(MainGameCanvas.rowHeight - 2) >= dY) {
                                            lastBump = false;
                                        } else {
                                            lastBump = true;
                                        }
                                    } else if (MainGameCanvas.rowHeight - 2 <= dY) {
                                        lastBump = true;
                                    } else {
                                        lastBump = false;
                                    }
                                } else if ((MainGameCanvas.pathPoints[laneId][1] >= MainGameCanvas.pathPoints[idxMatch][1])
                                        && ((sum > minDelta))) {
                                    // This point is at the same height as the current target and
                                    // horizontally closer.
                                    sum = minDelta;
                                    idxMatch = laneId;
                                    if (((curX <= current.x) && (0 < dX))
                                            || ((curX > current.x) && (0 > dX))
                                            || ((0 < dY)
                                                    && (MainGameCanvas.absValue(dX) < dY))) {
                                        // switch bump directions
                                        if (-(MainGameCanvas.rowHeight - 2) >= dY) {
                                            lastBump = false;
                                        } else {
                                            lastBump = true;
                                        }
                                    } else if (MainGameCanvas.rowHeight - 2 <= dY) {
                                        lastBump = true;
                                    } else {
                                        lastBump = false;
                                    }

                                }
                            } else {
                                // The first candidate is taken unconditionally, with the same
                                // lastBump rule as above.
                                sum = minDelta;
                                idxMatch = laneId;
                                if (((curX <= current.x) && (0 < dX))
                                        || ((curX > current.x) && (0 > dX))
                                        || ((0 < dY)
                                                && (MainGameCanvas.absValue(dX) < dY))) {
                                    // switch bump directions
                                    if (-(MainGameCanvas.rowHeight - 2) >= dY) {
                                        lastBump = false;
                                    } else {
                                        lastBump = true;
                                    }
                                } else if (MainGameCanvas.rowHeight - 2 <= dY) {
                                    lastBump = true;
                                } else {
                                    lastBump = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Decodes the target's lane and zero-based cell index; laneId is reused to hold the cell's
        // row for the check below.
        if (-1 != idxMatch) {
            // the path flag encodes the lane (x / 10000) and the one-based cell ((x % 9999) / 10)
            BlockStack chain = MainGameCanvas.lanes[MainGameCanvas.pathFlags[idxMatch] / 10000];
            minDelta = (MainGameCanvas.pathFlags[idxMatch] % 9999) / 10;
            laneId = chain.cells[--minDelta].row;
            // Type 8 marks the cell as falling and type 9 sets blastType from the cell's type; both
            // use up the piece.
            if (8 == current.type) {
                chain.cursorIndex = minDelta;
                current = null;
                hitState = 0;
            } else if (9 == current.type) {
                MainGameCanvas.blastType = chain.cells[minDelta].type;
                current = null;
            } else if (0 == hitState) {
                // A normal piece goes in at the hit cell's index when lastBump is true and at the
                // next index when it is false, unless the hit cell lies on the last path point.
                if ((hit - 1) > laneId) {
                    if (!lastBump) {
                        ++minDelta;
                    }
                }
                chain.placeCursor(current, minDelta, lastBump);
            }
            return true;
        } else if ((0 < guideShots) && (0 == hitState) && (null != current)) {
            // Under guideShots a miss moves the piece up four extra steps, and tick adds one more,
            // so with a step of 13 it rises 65 per tick.
            current.y -= (step << 2);
        }
        return false;
    }

    /**
     * <p>
     * Determine which power-up is in the air and figure out if it has been hit.
     * </p>
     */
    private void applyPowerUps() {
        // Scans from the last sprite downward, so shifting later entries over a caught one never
        // skips a sprite that has not been checked.
        for (int i = MainGameCanvas.pendingSpriteCount; 0 <= --i;) {
            // A sprite is caught when its y is between 175 and 188 and its x is within 24 of the
            // piece's x.
            if ((174 < MainGameCanvas.pendingSprites[i].y)
                    && (189 > MainGameCanvas.pendingSprites[i].y)
                    && ((x + 25) > MainGameCanvas.pendingSprites[i].x)
                    && ((x - 25) < MainGameCanvas.pendingSprites[i].x)) {
                // A catch adds 100 to saveData[11] and shows the kind's label for 20 ticks at the
                // launcher's x and a y of 160. It also discards any pending effect.
                MainGameCanvas.saveData[11] += 100;
                pendingEffect = -1;
                MainGameCanvas.labelTicks = 20;
                MainGameCanvas.textX = x;
                MainGameCanvas.textY = 160;
                MainGameCanvas.labelKind = MainGameCanvas.pendingSprites[i].kind;
                switch (MainGameCanvas.pendingSprites[i].kind) {
                // Kinds 0 and 1 start a 50-tick stop or reverse, and each cancels the other.
                case 0:
                    MainGameCanvas.stopTicks = 50;
                    MainGameCanvas.reverseTicks = -1;
                    break;
                case 1:
                    MainGameCanvas.reverseTicks = 50;
                    MainGameCanvas.stopTicks = -1;
                    break;
                // Kinds 2, 4, 5 and 6 turn a piece into type 10, 8, 9 or 11. The current piece
                // changes if it is a normal type, otherwise next changes. If the piece is in
                // flight or missing, the kind waits in pendingEffect for takeNext. All four also
                // end hit mode.
                case 2:
                    hitState = 0;
                    if (locked || (null == current)) {
                        pendingEffect = MainGameCanvas.pendingSprites[i].kind;
                    } else if (8 <= current.type) {
                        next.type = 10;
                    } else {
                        current.type = 10;
                    }
                    break;
                // Kind 3 gives three guide shots at once, or four through pendingEffect, which
                // takeNext decrements to three.
                case 3:
                    if (locked || (null == current)) {
                        pendingEffect = MainGameCanvas.pendingSprites[i].kind;
                    } else {
                        guideShots = 3;
                    }
                    break;
                case 4:
                    hitState = 0;
                    if (locked || (null == current)) {
                        pendingEffect = MainGameCanvas.pendingSprites[i].kind;
                    } else if (8 <= current.type) {
                        next.type = 8;
                    } else {
                        current.type = 8;
                    }
                    break;
                case 5:
                    hitState = 0;
                    if (locked || (null == current)) {
                        pendingEffect = MainGameCanvas.pendingSprites[i].kind;
                    } else if (8 <= current.type) {
                        next.type = 9;
                    } else {
                        current.type = 9;
                    }
                    break;
                case 6:
                    hitState = 0;
                    if (locked || (null == current)) {
                        pendingEffect = MainGameCanvas.pendingSprites[i].kind;
                    } else if (8 <= current.type) {
                        next.type = 11;
                    } else {
                        current.type = 11;
                    }
                    break;
                }
                // matchIcon decides between the bonus sound and the icon sound.
                if (MainGameCanvas
                        .matchIcon(MainGameCanvas.pendingSprites[i].kind)) {
                    MainGameCanvas.controlPlayer(MainGameCanvas.sfxBonusSlot,
                            true);
                } else {
                    MainGameCanvas.controlPlayer(MainGameCanvas.sfxIconSlot,
                            true);
                }
                // The count is decremented before it is read, so for count 4 and i 1 two entries
                // are shifted down.
                System.arraycopy(MainGameCanvas.pendingSprites, i + 1,
                        MainGameCanvas.pendingSprites, i,
                        (--MainGameCanvas.pendingSpriteCount) - i);
            }
        }
    }

    /**
     * Syncronizes the current and next blocks.
     */
    private void syncPositions() {
        // Next sits 8 below the launcher and current 13 above it, so for a y of 183 they are at
        // 191 and 170.
        next.y = y + 8;
        current.y = y - 13;
    }
}
