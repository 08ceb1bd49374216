/**
 * Moves one lane's ordered run of typed cells along a path, with each position kept as a row plus
 * a phase and index 0 the cell furthest along. step is the per-call driver. It takes at most one
 * action in priority order: a pending hit through lockTarget, a type blast, a cursor insertion,
 * closing a same-type gap, reversing, or the normal advance. It then lets resolveChain check for
 * matches and refreshLinks look for gaps. A placed cell arrives in two stages, armed by
 * placeCursor and inserted by applyGravity at gravityGap, while much of the state is shared
 * through static MainGameCanvas fields such as the path arrays, saveData[11], chain and combo
 * counters, and the stop and reverse tickers.
 */
public final class BlockStack
{
    public BlockStack(int _maxCells, int _ceiling, int _palette, int _repeatTries, int _speedMask)
    {
        insertDelay = -1;
        paletteSize = _palette;
        repeatTries = _repeatTries;
        speedMask = _speedMask;
        // Ten spare slots beyond maxCells; insertAt still grows the array if it fills.
        cells = new Cell[_maxCells + 10];
        cellCount = 0;
        int i = MainGameCanvas.randomInt(_palette);
        cells[cellCount++] = new Cell(i);
        // The first cell starts at row -1, one row behind row 0, where cells from appendRandom
        // start.
        cells[0].row = -1;
        cursorTimer = 15;
        slotColumns = new int[8];
        // Unused entries stay -1; step rebuilds this list of distinct types on every call.
        for (int j = 0; j < slotColumns.length; j++) slotColumns[j] = -1;
        slotColumns[0] = i;
        slotCount = 1;
        cursorIndex = -1;
        linkIndex = -1;
        // -1 has every bit set, so the first step passes any frame mask.
        frameTick = -1;
        dropTimer = -1;
        lockTimer = -1;
        maxCells = _maxCells;
        ceilingRow = _ceiling;
    }

    // joins stacks[0] and stacks[1] into stacks[2], which then replaces stacks[0]
    public static final void merge(BlockStack[] stacks)
    {
        // Only the cells, counters and timers set here change; the other fields of stacks[2] stay
        // as they were, and the copied slots refer to the same Cell objects.
        stacks[2].cellCount = stacks[0].cellCount + stacks[1].cellCount;
        stacks[2].cells = new Cell[stacks[2].cellCount + 10];
        stacks[2].totalTiles = stacks[1].totalTiles + 1;
        stacks[2].cursorTimer = 0;
        stacks[2].lockTimer = stacks[0].lockTimer;
        System.arraycopy(stacks[0].cells, 0, stacks[2].cells, 0, stacks[0].cellCount);
        System.arraycopy(stacks[1].cells, 0, stacks[2].cells, stacks[0].cellCount, stacks[1].cellCount);
        // propagateLevels pushes stacks[0]'s cells forward until each sits at least a row ahead of
        // the one behind it, including stacks[1]'s lead.
        stacks[2].propagateLevels();
        stacks[0] = stacks[2];
    }

    public final boolean step(int _lane)
    {
        // An empty stack returns true at once, without touching frameTick or slotColumns.
        if (0 >= cellCount)
            return true;
        lane = _lane;
        filled = false;
        int flags = 0;
        // i is the frame mask for the idle branch; 3 and 4 override speedMask, so the step runs
        // every 4th frame or only when frameTick is 0 or 4.
        int i = speedMask;
        if (!MainGameCanvas.roundLost)
        {
            lockTimer--;
            // Example: lockTimer 25 gives i = 4, so the idle advance waits for frameTick 4, every
            // fifth call after a reset to -1. lockTimer 10 with the lead well before the end gives
            // i = 3, every fourth call at frameTick 3. speedMask applies only after lockTimer has
            // run out and the lead is at or before row pathPoints.length - 20.
            if (20 >= lockTimer && MainGameCanvas.pathPoints.length - 10 >= cells[0].row)
            {
                if (0 < lockTimer || MainGameCanvas.pathPoints.length - 20 < cells[0].row)
                    i = 3;
            } else
            {
                i = 4;
            }
        }
        // The hit, insertion and reversal branches wait for the speedMask frame, while the blast
        // and gap-closing branches run on every call; the hit branch also leaves frameTick
        // running.
        if (-1 != cursorIndex)
        {
            if (speedMask == (frameTick & speedMask))
                lockTarget();
            // flags is set even on calls where lockTarget waited for its frame.
            flags = 1;
        } else
        if (-1 != MainGameCanvas.blastType)
            clearMatches();
        else
        if (-1 != insertDelay)
        {
            if (speedMask == (frameTick & speedMask))
            {
                applyGravity();
                frameTick = -1;
                flags = 1;
            }
        } else
        if (-1 != linkIndex && !MainGameCanvas.roundLost)
        {
            dropBlocks(_lane);
            frameTick = -1;
            flags = 1;
        } else
        if (-1 != MainGameCanvas.reverseTicks && !MainGameCanvas.roundLost)
        {
            if (speedMask == (frameTick & speedMask))
            {
                // Lowering stops once the lead cell reaches row 0 on the lane that follows this
                // one.
                if (MainGameCanvas.laneCount != _lane + 1 || MainGameCanvas.laneCount == _lane + 1 && 0 < cells[0].row)
                {
                    lowerBlocks();
                    if (MainGameCanvas.laneCount == _lane + 1)
                        MainGameCanvas.reverseTicks--;
                } else
                    MainGameCanvas.reverseTicks = -1;
                frameTick = -1;
                flags = 1;
            }
        } else
        if (i == (frameTick & i))
        {
            // The stack advances when no stop is running and lockTimer is below 30, or on any call
            // after the round is lost. Otherwise the last lane spends stopTicks by i per masked
            // frame and ends the stop at -1 once its lead is at row 0 or below.
            if (-1 >= MainGameCanvas.stopTicks && 30 > lockTimer || MainGameCanvas.roundLost)
            {
                raiseStack();
                // cursorTimer has no lower bound, so controlPlayer is called once, on the advance
                // where it equals 10.
                if (10 == cursorTimer)
                    MainGameCanvas.controlPlayer(MainGameCanvas.sfxRollInSlot, true);
                cursorTimer--;
            } else
            if (MainGameCanvas.laneCount != _lane + 1 || MainGameCanvas.laneCount == _lane + 1 && 0 < cells[0].row)
            {
                if (MainGameCanvas.laneCount == _lane + 1)
                    MainGameCanvas.stopTicks -= i;
            } else
            {
                MainGameCanvas.stopTicks = -1;
            }
            frameTick = -1;
            flags = 1;
        }
        if (flags != 0)
        {
            // resolveChain runs only when the countdown set by placeCursor or dropBlocks reaches
            // exactly 0; a finished check sets -1 and later acting calls keep lowering it.
            if (0 == gravityDelay)
            {
                // A new same-type gap from the match stops any running recoil, so dropBlocks
                // starts over from linkIndex.
                if (resolveChain())
                    dropTimer = -1;
            } else
            {
                gravityDelay--;
            }
            if (-1 == linkIndex)
                refreshLinks();
        }
        slotColumns = new int[8];
        for (int j = 0; j < slotColumns.length; j++) slotColumns[j] = -1;
        slotCount = 0;
        // Walks from tail to lead, and once the lead is within 10 rows of pathPoints.length only
        // the five front cells add types. Each in-range row is also stamped in pathFlags as lane *
        // 10000 + (k + 1) * 10 + phase; lane 1, k 2, phase 4 gives 10034.
        for (int k = cellCount; --k >= 0;)
        {
            int l = cells[k].type;
            boolean flag = false;
            if (MainGameCanvas.pathPoints.length - 10 >= cells[0].row || 5 > k)
            {
                for (int j1 = 0; j1 < slotCount; j1++)
                {
                    // A type of 8 or more counts as already listed unless the list is still empty.
                    if (slotColumns[j1] != l && 8 > l) continue;
                    flag = true;
                    break;
                }
                if (!flag)
                    slotColumns[slotCount++] = l;
            }
            // per-row lookup: lane, cell position and phase
            if (0 <= cells[k].row && MainGameCanvas.pathFlags.length > cells[k].row)
                MainGameCanvas.pathFlags[cells[k].row] = _lane * 10000 + (k + 1) * 10 + cells[k].phase;
        }
        frameTick++;
        // fillQueue is called only from lane 0 and only after this call removed cells.
        if (0 == _lane && filled && 0 < cellCount)
            MainGameCanvas.board.fillQueue();
        return false;
    }

    private void clearMatches()
    {
        int i = 0;
        int j = 0;
        // i advances only when nothing was removed, because removeAt shifts the next cell into
        // slot i.
        for (; i < cellCount;)
            if (MainGameCanvas.blastType == cells[i].type)
            {
                if (0 <= cells[i].row && MainGameCanvas.pathPoints.length > cells[i].row)
                {
                    // The row gets a 5 in its first timer slot and the removed type in its second.
                    MainGameCanvas.pathTimers[cells[i].row][0] = 5;
                    MainGameCanvas.pathTimers[cells[i].row][1] = cells[i].type;
                }
                j++;
                removeAt(i);
            } else
            {
                i++;
            }

        if (0 < j)
        {
            MainGameCanvas.clearedCount += j;
            filled = true;
            // saveData[11] gains 10 per removed cell, so three cells add 30.
            MainGameCanvas.saveData[11] += 10 * j;
            refreshLinks();
        }
        // The shared hit, combo and sound effects run only for lane 0.
        if (0 == lane)
        {
            MainGameCanvas.vibrate();
            MainGameCanvas.controlPlayer(MainGameCanvas.sfxPopSlot, true);
            MainGameCanvas.registerCombo();
            // Until a lane-0 call clears blastType here, step keeps choosing the blast branch for
            // any lane without a pending hit.
            MainGameCanvas.blastType = -1;
            MainGameCanvas.board.delay();
        }
    }

    private void applyGravity()
    {
        int i = 0;
        // Pushes the cells ahead of the insertion slot, walking toward the lead. A cell moves one
        // phase when the cursor goes to the tail and it is the last cell, or when it is exactly
        // five phases ahead of the cell behind, which is what a just-pushed neighbour leaves. For
        // example, row 4 phase 1 ahead of row 3 phase 2 is 25 against 20, and the push restores
        // six. The first cell that fails ends the push: i keeps the index behind it, and cells
        // further ahead are only checked against the ceiling.
        for (int j = gravityGap; --j >= 0;)
        {
            if (0 != i || (j != gravityGap - 1 || cellCount != gravityGap) && (cells[j].row != cells[j + 1].row + 1 || cells[j].phase != cells[j + 1].phase - 1) && (cells[j].row != cells[j + 1].row || cells[j].phase != cells[j + 1].phase + 5))
            {
                if (0 == i)
                    i = j + 1;
                if (cells[j].row > ceilingRow)
                {
                    removeAt(j);
                    MainGameCanvas.endRound();
                }
                continue;
            }
            if (++cells[j].phase > 5 && cells[j].row <= ceilingRow)
            {
                cells[j].phase = 0;
                cells[j].row++;
            }
        }

        // With no stop or reverse running, the cells from i to the tail also creep forward one
        // phase, the tail always and others only when five phases ahead of their still unmoved
        // follower, and the cursor moves two phases per call.
        if (-1 == MainGameCanvas.stopTicks && -1 == MainGameCanvas.reverseTicks)
        {
            for (int k = i; k < cellCount; k++)
                if ((k == cellCount - 1 || cells[k].row == cells[k + 1].row + 1 && cells[k].phase == cells[k + 1].phase - 1 || cells[k].row == cells[k + 1].row && cells[k].phase == cells[k + 1].phase + 5) && ++cells[k].phase > 5)
                    if (cells[k].row < ceilingRow)
                    {
                        cells[k].phase = 0;
                        cells[k].row++;
                    } else
                    {
                        // The next cell shifts into slot k, so k is taken again.
                        removeAt(k--);
                        MainGameCanvas.endRound();
                        gravityGap--;
                    }

            if ((cursor.phase += 2) > 5 && cursor.row <= ceilingRow)
            {
                // %= 6 keeps the overflow: phase 4 + 2 becomes phase 0 of the next row, 5 + 2
                // becomes 1.
                cursor.phase %= 6;
                cursor.row++;
            }
        } else
        {
            for (int l = 0; l < cellCount; l++)
                if (cells[l].row > ceilingRow)
                {
                    removeAt(l--);
                    MainGameCanvas.endRound();
                }

            if (++cursor.phase > 5 && cursor.row <= ceilingRow)
            {
                cursor.phase = 0;
                cursor.row++;
            }
        }
        // A tail cell is added once the current tail has moved past row 0, while fewer than
        // maxCells cells have ever been inserted.
        if (0 < cellCount && 0 < cells[cellCount - 1].row && totalTiles < maxCells)
            appendRandom();
        // placeCursor sets insertDelay to 1, so the cursor goes in on the second call here;
        // insertDelay then drops to -1 and step stops choosing this branch.
        if (0 == insertDelay)
        {
            refillCursor();
            propagateLevels();
        }
        insertDelay--;
    }

    private void raiseStack()
    {
        if (cells[0].row >= ceilingRow && -1 > gravityDelay)
        {
            removeAt(0);
            MainGameCanvas.endRound();
        }
        // After the roll-in, each cell advances one phase, the tail always and the rest only when
        // five phases ahead of the cell behind, as in applyGravity. A cell that would wrap at row
        // ceilingRow - 1 or later is removed and ends the round unless gravityDelay is above -1.
        for (int i = cellCount; --i >= 0;)
        {
            if (!MainGameCanvas.roundLost)
            {
                Cell cell = cells[i];
                // While cursorTimer is positive the stack unfolds: the tail and any cell sitting
                // exactly on the cell behind it move up a whole row and propagateLevels pushes the
                // cells ahead, so cells sharing one spot spread out one row per call.
                if (0 < cursorTimer)
                {
                    if (i == cellCount - 1 || cell.row == cells[i + 1].row && cell.phase == cells[i + 1].phase)
                    {
                        cell.row++;
                        propagateLevels();
                    }
                    // On the call where cursorTimer is 1, board.spawn is called once per cell if
                    // clearedCount is still 0.
                    if (1 == cursorTimer && 0 == MainGameCanvas.clearedCount)
                        MainGameCanvas.board.spawn();
                } else
                if ((i == cellCount - 1 || cell.row == cells[i + 1].row + 1 && cell.phase == cells[i + 1].phase - 1 || cell.row == cells[i + 1].row && cell.phase == cells[i + 1].phase + 5) && ++cell.phase > 5)
                    if (cell.row < ceilingRow - 1 || -1 < gravityDelay)
                    {
                        cell.phase = 0;
                        cell.row++;
                    } else
                    {
                        removeAt(i);
                        MainGameCanvas.endRound();
                    }
                continue;
            }
            // After the round is lost every cell jumps a row per call and is dropped on reaching
            // ceilingRow.
            Cell cell1 = cells[i];
            if (++cell1.row >= ceilingRow)
                removeAt(i);
        }

        if (0 < cellCount && 0 < cells[cellCount - 1].row && totalTiles < maxCells)
            appendRandom();
    }

    private void lowerBlocks()
    {
        // Goes lead to tail: the lead always steps back a phase, and each following cell steps
        // back only if it now sits five phases behind the moved cell ahead, meaning it was
        // touching. For example, a lead at row 5 phase 0 moves to row 4 phase 5.
        for (int i = 0; i < cellCount; i++)
        {
            Cell cell = cells[i];
            if ((i == 0 || cell.row == cells[i - 1].row - 1 && cell.phase == cells[i - 1].phase + 1 || cell.row == cells[i - 1].row && cell.phase == cells[i - 1].phase - 5) && --cell.phase < 0)
            {
                cell.phase = 5;
                cell.row--;
            }
        }
    }

    private void dropBlocks(int _lane)
    {
        // A lead beyond ceilingRow + 1 ends the round before anything moves.
        if (cells[0].row >= ceilingRow + 1)
        {
            MainGameCanvas.endRound();
            return;
        }
        // While the recoil timer is idle only cells 0..linkIndex, the group ahead of the gap,
        // move; during recoil the whole stack does.
        int i = -1 != dropTimer ? cellCount - 1 : linkIndex;
        // A running timer moves cells back one phase while above 3 and a whole row on the stage
        // value (dropStage + 1) * 3 + 1. With the timer idle, the front group slides back a row
        // per call until it reaches the cell behind the gap.
        if (-1 != dropTimer && (dropStage + 1) * 3 + 1 != dropTimer)
        {
            if (3 < dropTimer)
            {
                for (int j = i; j >= 0; j--)
                {
                    Cell cell = cells[j];
                    if (0 > --cell.phase)
                    {
                        cell.phase = 5;
                        cell.row--;
                    }
                }

            }
        } else
        {
            for (int k = i; k >= 0; k--)
                if (cellCount > i)
                {
                    Cell cell1 = cells[k];
                    cell1.row--;
                }

        }
        if (0 < dropTimer)
            dropTimer--;
        if (cellCount > linkIndex)
        {
            // clearRow holds the row of the cell behind the gap, so flag means the front group's
            // rear cell is again exactly one row ahead of it.
            boolean flag = clearRow + 1 == cells[linkIndex].row;
            if (flag || -1 != dropTimer)
            {
                // On contact, unless a placement check is pending, resolveChain is aimed at the
                // junction; gravityDelay 4 is lowered on this call and the next three acting
                // calls, so the check runs on the fourth acting call from now.
                if (flag && !pauseArmed)
                {
                    gravityGap = linkIndex;
                    gravityDelay = 4;
                }
                // Starting from dropStage 0 the timer becomes 7. The next call moves every cell
                // back a row, calls at 6, 5 and 4 move them back a phase each, 3 to 1 hold still,
                // and the call that reaches 0 clears the link, timer and stage.
                if (-1 == dropTimer)
                    dropTimer = (++dropStage + 1) * 3 + 1;
                if (0 == dropTimer)
                {
                    dropTimer = -1;
                    linkIndex = -1;
                    dropStage = 0;
                }
            }
            if (!flag && 0 == dropTimer)
                linkIndex = -1;
            // Once the lead is pushed behind row -1, the recoil and the link are dropped.
            if (-1 > cells[0].row)
            {
                linkIndex = -1;
                dropTimer = -1;
                dropStage = 0;
                propagateLevels();
            }
        } else
        {
            dropTimer = -1;
            linkIndex = -1;
        }
        propagateLevels();
    }

    public final void lockTarget()
    {
        MainGameCanvas.hitMarkerRow = cells[cursorIndex].row;
        MainGameCanvas.hitMarkerFrame = 3;
        int i = cursorIndex;
        int j = cursorIndex;
        // The hit widens by up to two cells each way. Toward the lead it takes two cells if the
        // second is exactly two rows ahead, else one if within two rows, and likewise toward the
        // tail. For example, a hit at 5 with cells 3 and 7 exactly two rows away removes 3..7,
        // five cells, adding 50 to saveData[11].
        if (0 <= cursorIndex - 2 && cells[cursorIndex].row + 2 == cells[cursorIndex - 2].row)
            i = cursorIndex - 2;
        else
        if (0 <= cursorIndex - 1 && cells[cursorIndex].row + 2 >= cells[cursorIndex - 1].row)
            i = cursorIndex - 1;
        if (cellCount > cursorIndex + 2 && cells[cursorIndex].row - 2 == cells[cursorIndex + 2].row)
            j = cursorIndex + 2;
        else
        if (cellCount > cursorIndex + 1 && cells[cursorIndex].row - 2 <= cells[cursorIndex + 1].row)
            j = cursorIndex + 1;
        for (int k = i; k <= j; k++)
            if (-1 < k && MainGameCanvas.pathPoints.length > cells[k].row && 0 <= cells[k].row)
            {
                MainGameCanvas.pathTimers[cells[k].row][0] = 5;
                MainGameCanvas.pathTimers[cells[k].row][1] = cells[k].type;
            }

        // A range ending at the tail needs no shift; cellCount alone shrinks.
        if (cellCount > j + 1)
            System.arraycopy(cells, j + 1, cells, i, cellCount - (j + 1));
        MainGameCanvas.saveData[11] += 10 * (j - i + 1);
        MainGameCanvas.clearedCount += j - i + 1;
        filled = true;
        MainGameCanvas.registerCombo();
        cellCount -= j - i + 1;
        cursorIndex = -1;
        linkIndex = -1;
        // cellCount is already reduced, so cells[i] is the first survivor behind the removed
        // range. If it matches the cell ahead and is not the last, the gap becomes the link
        // dropBlocks closes, with clearRow its rear row.
        if (0 < i && cellCount - 1 > i && cells[i].type == cells[i - 1].type)
        {
            linkIndex = i - 1;
            clearRow = cells[linkIndex + 1].row;
        }
        MainGameCanvas.vibrate();
        MainGameCanvas.controlPlayer(MainGameCanvas.sfxPopSlot, true);
        MainGameCanvas.board.delay();
        MainGameCanvas.shakeTicks = 4;
    }

    private boolean resolveChain()
    {
        boolean flag = false;
        boolean flag1 = false;
        // A slot past the tail clears pauseArmed but leaves gravityDelay at 0, so the check is
        // tried again on the next acting call.
        if (cellCount <= gravityGap)
        {
            pauseArmed = false;
            return false;
        }
        Cell cell = cells[gravityGap];
        int j = gravityGap + 1;
        // A type-10 cell matches whatever lies on each side, provided each side keeps to one type.
        boolean flag2 = 10 == cell.type;
        int i = cell.type;
        int l = gravityGap;
        int k = gravityGap;
        int j1 = 0;
        int k1 = -1;
        // Scans toward the tail while cells touch (the one ahead at most a row further) and match;
        // j1 counts matched neighbours on both sides, and l ends as the last tail-side match.
        for (int l1 = -1; cellCount > j && cells[j - 1].row <= cells[j].row + 1 && (i == cells[j].type || flag2 && (-1 == l1 || l1 == cells[j].type)); j1++)
        {
            l1 = cells[j].type;
            l = j++;
        }

        // Then scans toward the lead; k ends as the frontmost matched index, where the group
        // starts.
        for (int i1 = gravityGap - 1; 0 <= i1 && cells[i1].row <= cells[i1 + 1].row + 1 && (i == cells[i1].type || flag2 && (-1 == k1 || k1 == cells[i1].type)); j1++)
        {
            k1 = cells[i1].type;
            k = i1--;
        }

        // Needs two matching neighbours (three cells in all) or a type-10 cell; when the check
        // sits at the open link, at least one tail-side neighbour must match.
        if ((2 <= j1 || flag2) && (linkIndex == gravityGap && l != gravityGap || linkIndex != gravityGap))
        {
            flag = true;
            MainGameCanvas.controlPlayer(MainGameCanvas.sfxMatchSlot, true);
            for (int j2 = 0; j2 <= j1; j2++)
            {
                Cell cell2 = cells[k + j2];
                if (0 <= cell2.row && MainGameCanvas.pathPoints.length > cell2.row)
                {
                    MainGameCanvas.pathTimers[cell2.row][0] = 5;
                    MainGameCanvas.pathTimers[cell2.row][1] = cell2.type;
                }
            }

            // j1 becomes the group size. Three cells on the first match add 30 to saveData[11];
            // three on the next link of the chain add 30 + 50.
            j1++;
            // Each chain level adds 50 on top of 10 per cell; chainLevel starts at -1, so the
            // first match counts as level 0.
            MainGameCanvas.saveData[11] += 10 * j1 + ++MainGameCanvas.chainLevel * 50;
            MainGameCanvas.clearedCount += j1;
            if (0 == MainGameCanvas.chainLevel)
                MainGameCanvas.registerCombo();
            // The second test holds only at chainLevel 2, so a sprite spawns on a chain's third
            // match, or on its first when comboCount % 3 is 2.
            if (2 == MainGameCanvas.comboCount % 3 && 0 == MainGameCanvas.chainLevel || 2 == MainGameCanvas.chainLevel % 3 && 0 == MainGameCanvas.chainLevel / 3)
                MainGameCanvas.spawnSprite(MainGameCanvas.randomInt(7), cells[k].row);
            // Clearing through the tail sets lockTimer to 50, which in step holds the idle mask at
            // 4 and blocks the advance until it falls below 30.
            if (k + j1 == cellCount)
                lockTimer = 50;
            System.arraycopy(cells, k + j1, cells, k, cellCount - j1 - k);
            cellCount -= j1;
            filled = true;
            // A new same-type gap at the removal point carries the chain on through dropBlocks.
            if (cellCount > k && k > 0 && cells[k].type == cells[k - 1].type)
            {
                flag1 = true;
                linkIndex = k - 1;
                clearRow = cells[linkIndex + 1].row;
            }
        }
        gravityDelay = -1;
        if (!flag)
        {
            // When there was no match, the chain level is saved to bestChain and then reset.
            if (-1 == MainGameCanvas.chainLevel && pauseArmed)
                MainGameCanvas.comboCount = -1;
            if (MainGameCanvas.chainLevel > MainGameCanvas.bestChain)
                MainGameCanvas.bestChain = MainGameCanvas.chainLevel;
            MainGameCanvas.chainLevel = -1;
        }
        // Even after a match the chain ends here unless that removal opened a new link, so
        // chainLevel only grows across gap closures.
        if (!flag1)
        {
            if (MainGameCanvas.chainLevel > MainGameCanvas.bestChain)
                MainGameCanvas.bestChain = MainGameCanvas.chainLevel;
            MainGameCanvas.chainLevel = -1;
        }
        pauseArmed = false;
        // True only when the match opened a new link.
        return flag1;
    }

    public final void removeAt(int _slot)
    {
        // Later cells shift left by one; removing the tail only shrinks cellCount.
        if (cellCount > _slot + 1)
            System.arraycopy(cells, _slot + 1, cells, _slot, --cellCount - _slot);
        else
            cellCount--;
    }

    public final void placeCursor(Cell cell_0, int i, boolean flag)
    {
        cursor = cell_0;
        insertDelay = 1;
        // With flag set and i inside the stack the cursor takes cells[i]'s position; otherwise it
        // sits one row behind cells[i - 1], so i must then be at least 1.
        if (i < cellCount && flag)
        {
            cursor.row = cells[i].row;
            cursor.phase = cells[i].phase;
        } else
        {
            cursor.row = cells[i - 1].row - 1;
            cursor.phase = cells[i - 1].phase;
        }
        gravityGap = i;
        // With 2, resolveChain checks the slot on the third acting call from here; with 1, for
        // type 10, on the second.
        gravityDelay = 10 != cell_0.type ? 1 + insertDelay : 1;
        // pauseArmed marks this as a placement check: resolveChain resets comboCount if it finds
        // no match, and dropBlocks does not retarget gravityGap on contact meanwhile.
        pauseArmed = true;
        if (-1 != linkIndex)
            clearRow++;
    }

    private void refillCursor()
    {
        insertAt(cursor, gravityGap);
        cursor = null;
        MainGameCanvas.board.delay();
    }

    public final void propagateLevels()
    {
        // Starts at cellCount - 2 and works toward the lead, so pushes cascade forward. A cell
        // less than a row ahead of the next is set exactly one row ahead at the same phase, and
        // one exactly a row ahead gets at least the next cell's phase. For example, cells[1] at
        // row 3 phase 2 lifts cells[0] from row 3 phase 5 to row 4 phase 2.
        for (int i = cellCount - 1; --i >= 0;)
            if (cells[i].row == cells[i + 1].row + 1)
            {
                if (cells[i].phase < cells[i + 1].phase)
                    cells[i].phase = cells[i + 1].phase;
            } else
            if (cells[i].row < cells[i + 1].row + 1)
            {
                cells[i].row = cells[i + 1].row + 1;
                cells[i].phase = cells[i + 1].phase;
            }

    }

    private void insertAt(Cell _cell, int _slot)
    {
        // When full, the array grows to cellCount + 10 slots holding the same references.
        if (cellCount >= cells.length)
        {
            Cell acell[] = new Cell[cellCount + 10];
            System.arraycopy(cells, 0, acell, 0, cellCount);
            cells = acell;
        }
        if (_slot >= cellCount)
            cells[cellCount] = _cell;
        else
        {
            System.arraycopy(cells, _slot, cells, _slot + 1, cellCount - _slot);
            cells[_slot] = _cell;
        }
        cellCount++;
        // totalTiles counts every insertion, placed cursors included, and appendRandom stops once
        // it reaches maxCells.
        totalTiles++;
    }

    private void appendRandom()
    {
        int i = 0;
        // With repeatTries 0 no draw is made and the new cell gets type 0; its row and phase start
        // at 0.
        int j = repeatTries;
        // draws until the type matches the last cell or the attempts run out
        while (--j >= 0 && (i = MainGameCanvas.randomInt(paletteSize)) != cells[cellCount - 1].type)
            ;
        insertAt(new Cell(i), cellCount);
    }

    public final void refreshLinks()
    {
        linkIndex = -1;
        int i = cellCount - 1;
        // Keeps the gap nearest the tail: the last j whose cell is more than a row ahead of a next
        // cell of the same type.
        for (int j = 0; j < i; j++)
            if (cells[j].row > cells[j + 1].row + 1 && cells[j].type == cells[j + 1].type)
                linkIndex = j;

        if (-1 != linkIndex)
            clearRow = cells[linkIndex + 1].row;
    }

    private int speedMask;
    private int repeatTries;
    /**
     * Insertion slot for the cursor and the index resolveChain checks.
     */
    private int gravityGap;
    /**
     * -1 when no recoil runs; otherwise the countdown in dropBlocks.
     */
    private int dropTimer;
    /**
     * -1 when idle; placeCursor sets 1 and applyGravity counts it down.
     */
    public int insertDelay;
    /**
     * Starts at 1 for the constructor's cell.
     */
    private int totalTiles = 1;
    public int cellCount;
    /**
     * Lowered on every step call while the round is live; below 30 allows the advance, above 20
     * slows it.
     */
    public int lockTimer;
    public Cell cursor;
    /**
     * Index of the cell ahead of an open same-type gap, or -1.
     */
    public int linkIndex;
    private int paletteSize;
    /**
     * Index 0 is the lead cell; slots from cellCount on are spare.
     */
    public Cell cells[];
    public int slotColumns[];
    public int slotCount;
    public int maxCells;
    /**
     * Countdown to resolveChain; -1 or lower when no check is pending.
     */
    private int gravityDelay = -1;
    private int ceilingRow;
    /**
     * -1 unless a hit waits for lockTarget.
     */
    public int cursorIndex;
    public int cursorTimer;
    /**
     * Row of the cell just behind the link.
     */
    private int clearRow;

    private int lane;

    /**
     * Recoil stage, raised when dropBlocks starts a timer and reset to 0 when it ends.
     */
    private int dropStage;

    /**
     * Set by placeCursor, cleared by resolveChain.
     */
    private boolean pauseArmed;
    private boolean filled;
    /**
     * Frame counter, reset to -1 after each timed action.
     */
    private int frameTick;
}
