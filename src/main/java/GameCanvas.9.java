import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static final int[] carouselFont = {24, 96, 80, 11};
    private static final byte[] codeTable = {7, 10, 110, 120, 2, 8, 5, 11, 6, 12};
    public static int pendingIndex = -1;
    private static long savedTime;
    public static short[] textOffsets;
    public static byte[] textData;
    public static byte[] dataBytes;
    public static byte[] infoBytes;
    public static byte[] flagBytes;
    public static byte[] typeBytes;
    public static byte[] stateBytes;
    public static Image[] images;
    private static RecordStore recordStore;
    public static long timestamp;
    public static int tickCount;
    public static int screenId = 101;
    public static int nextScreenId;
    public static int keyState;
    public static Graphics screenGraphics;
    public static final int[] defaultFont;
    public static int frameCounter;
    public static int maxLevel;
    private static int controlledIndex;
    private static int heroIndex;
    private static int partnerIndex;
    private static int mapWidth;
    private static int mapBottom;
    private static byte[] tileMap;
    private static byte[] groupStarts;
    private static short[] entityX;
    private static short[] entityY;
    private static short[] entityRoles;
    private static byte[] entityType;
    private static byte[] entityState;
    private static byte[] entityTimer;
    private static byte[] entityCooldown;
    private static byte[] entityDx;
    private static byte[] entityDy;
    private static byte[] entityPlatform;
    private static byte[] entityExtra;
    private static byte[] entityFlags;
    private static byte[] entityData;
    public static boolean jumpBoost;
    public static boolean partnerBoost;
    public static int bounceForce;
    public static int heroContact;
    public static int otherContact;
    public static int stageIndex;
    public static int stageTimer;
    public static int stageValue;
    public static int stageCounter;
    private static boolean partnerWaiting;
    private static boolean inputLocked;
    public static int viewTop;
    public static final Image backBuffer;
    public static Graphics bufferGraphics;
    public static int pushX;
    public static int contactValue;
    public static boolean autoWalk;
    public static boolean frozen;
    public static int leverTile;
    public static int leverEntity;
    public static int walkTargetX;
    private static int menuX;
    private static int menuAnchor;
    private static int[] menuItems;
    private static int menuSkipIndex;
    private static int menuTop;
    public static int itemCount;
    public static int selection;
    public static int firstVisible;
    public static boolean scrollLatched;
    public static Image headImage;
    public static int panelHeight;
    public static int panelTop;
    public static int textX;
    public static int textTop;
    public static int textHeight;
    public static int textStyle;
    private static final int[] panelTops;
    private static int pageHeight;
    private static short[] lineStarts;
    public static int lineCount;
    private static int textId;
    public static int linesPerPage;
    public static int slideOffset;
    public static int leftArrowAnim;
    public static int rightArrowAnim;
    public static boolean soundOn;
    public static boolean vibrationOn;
    private static final short[] vibrationLengths;
    private static final AudioClip[] clips;
    private static int currentClip;
    private static long vibrateAt;
    private static int pendingVibration;
    public static int passSize;
    public static byte[] passTable;
    public static int genaSize;
    public static byte[] genaTable;
    public static int stoneSize;
    public static byte[] stoneTable;

    private static void updateEntity(int entity) {
        bounceForce = 0;
        switch (entityState[entity]) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 9:
            case 12:
                break;
            case 10:
            case 11:
                if (--entityTimer[entity] < 0) {
                    // Levers use one of two tile bases, 34 and up or 15 and up, so the lever
                    // offset is leverTile minus its base, 0 or 1.
                    int baseTile = leverTile >= 34 ? 34 : 15;
                    // States 10 and 11 map to offsets 0 and 1; the state only flips when it
                    // matches the lever's offset, otherwise the entity drops back to state 0.
                    if (entityState[entity] - 10 == leverTile - baseTile) {
                        setEntityState(entity, entityState[entity] == 10 ? 11 : 10);
                        if (leverTile == baseTile) {
                            entityType[leverEntity] = (byte) (baseTile + 1);
                            // entityDx of the lever holds a linked entity index (negative means
                            // none); a value of -2 in its entityDy is left untouched.
                            if (entityDx[leverEntity] >= 0 && entityDy[entityDx[leverEntity]] != -2) {
                                entityDy[entityDx[leverEntity]] = -1;
                            }
                            break;
                        }
                        entityType[leverEntity] = (byte) baseTile;
                        if (entityDx[leverEntity] >= 0 && entityDy[entityDx[leverEntity]] != -2) {
                            entityDy[entityDx[leverEntity]] = 1;
                        }
                        break;
                    }
                    setEntityState(entity, 0);
                }
                break;
            case 13:
                if (--entityTimer[entity] < 0) {
                    setEntityState(entity, 0);
                    entityDx[leverEntity] = 1;
                }
                break;
            default:
                if (--entityTimer[entity] < 0) {
                    if (entityState[entity] == 1) {
                        setEntityState(entity, 1);
                    }
                    if (entityState[entity] == 7) {
                        setEntityState(entity, 7);
                        break;
                    }
                    if (entityState[entity] == 8) {
                        setEntityState(entity, 8);
                        break;
                    }
                    setEntityState(entity, 0);
                    break;
                }
                // While in state 8 with none of these keys held, the timer is topped up on every
                // other frame, so the state runs about twice as long.
                if (entityState[entity] == 8 && (keyState & 0x1004426) == 0) {
                    entityTimer[entity] += frameCounter & 1;
                }
                break;
        }
        // Types above 81 only run the state timer above and skip movement entirely.
        if (entityType[entity] > 81) {
            return;
        }
        if (entityCooldown[entity] > 0) {
            entityCooldown[entity]--;
        }
        // Only the controlled entity reads input, and only with no cooldown and input not locked.
        // During autoWalk it gets a synthetic left or right code (32 or 4) toward walkTargetX
        // instead of keyState. Every other entity gets 0.
        int input = entity == controlledIndex && entityCooldown[entity] == 0 && !inputLocked ? autoWalk ? walkTargetX > entityX[entity] ? 32 : 4 : keyState : 0;
        int offset = 0;
        applyInput(entity, input);
        if (entityType[entity] == 81) {
            // The partner stays waiting until type 81 leaves state 0, then starts at state 2.
            if (partnerWaiting && entityState[entity] != 0) {
                partnerWaiting = false;
                setEntityState(partnerIndex, 2);
            }
            switch (entityState[entity]) {
                case 8:
                    updateSpecial(entity);
                    if (entityState[entity] == 8) {
                        finishSpecial(entity);
                    }
                    return;
                case 9:
                    return;
                default:
                    break;
            }
        } else {
            if (frozen) {
                return;
            }
            switch (entityState[entity]) {
                case 5:
                    return;
                case 9:
                    {
                        entityY[entity] += entityDy[entity];
                        // Positions are in pixels with 16-pixel tiles, so the tile index is row *
                        // mapWidth + column. For example y=40, x=70 and mapWidth 20 give 2*20+4 =
                        // 44. The timer stores it cast to a byte.
                        int tile = (entityY[entity] >> 4) * mapWidth + (entityX[entity] >> 4);
                        entityTimer[entity] = (byte) tile;
                        // Moving down, the entity stops on tiles 97 or 98 once past mid-tile (low
                        // nibble above 8). Moving up, it stops on 88 or 86.
                        if (entityDy[entity] > 0 && ((0xff & tileMap[tile]) == 97 || (0xff & tileMap[tile]) == 98) && (entityY[entity] & 0xf) > 8
                                || entityDy[entity] < 0 && ((0xff & tileMap[tile]) == 88 || (0xff & tileMap[tile]) == 86)) {
                            setEntityState(entity, 2);
                            // Snaps to the tile row plus 8 when going down or plus 6 when going
                            // up, and centres x in the tile column.
                            entityY[entity] = (short) (tile / mapWidth * 16 + (entityDy[entity] > 0 ? 8 : 6));
                            entityX[entity] = (short) ((entityX[entity] & ~0xf) + 8);
                            break;
                        }
                        return;
                    }
                default:
                    break;
            }
        }
        if (jumpBoost && (keyState & 0x1004402) == 0) {
            jumpBoost = false;
        }
        byte fallSpeed;
        // Any state other than 2 counts as grounded: vertical speed is cleared and the entity is
        // carried by a platform of type 88 or 89.
        if (entityState[entity] != 2) {
            fallSpeed = 0;
            entityDy[entity] = 0;
            // ride along with the platform the entity stands on
            if (entityPlatform[entity] >= 0 && (entityType[entityPlatform[entity]] == 88 || entityType[entityPlatform[entity]] == 89)) {
                entityY[entity] += (short) entityDy[entityPlatform[entity]];
                entityX[entity] += (short) entityDx[entityPlatform[entity]];
            }
        } else {
            // Gravity is 1 per frame while the boost is held by its owner, while falling, or
            // during cooldown. Otherwise it is 4, so letting go of jump cuts an ascent short.
            entityDy[entity] += jumpBoost && entity == controlledIndex || partnerBoost && entity == partnerIndex || entityDy[entity] >= 0 || entityCooldown[entity] != 0 ? 1 : 4;
            // Vertical speed is clamped to the range -13..13.
            if (entityDy[entity] < -13) {
                entityDy[entity] = -13;
            }
            if (entityDy[entity] > 13) {
                entityDy[entity] = 13;
            }
            fallSpeed = entityDy[entity];
        }
        if (fallSpeed != 0 || entityState[entity] == 2) {
            entityY[entity] = (short) moveY(entity, fallSpeed);
            if (entityState[entity] == 8) {
                return;
            }
            // Falling past mapBottom costs a life. An entity with role 0 also dies once it is more
            // than 110 pixels below viewTop, one screen height, but the sound plays only for
            // nonzero roles.
            if (entityY[entity] >= mapBottom || entityRoles[entity] == 0 && entityY[entity] - viewTop > 110) {
                if (entityRoles[entity] != 0) {
                    playSound(4);
                }
                loseLife();
                return;
            }
            // Collision is skipped while the cooldown is negative.
            if (entityCooldown[entity] >= 0) {
                collide(entity);
            }
        }
        // A positive moveX result for a grounded entity starts a fall and cancels autoWalk.
        if (entityDx[entity] != 0 && moveX(entity, entityDx[entity]) > 0 && entityState[entity] != 2) {
            setEntityState(entity, 2);
            autoWalk = false;
        }
        if (entity == heroIndex) {
            heroContact = contactValue == 0 ? 0 : contactValue;
        } else {
            otherContact = contactValue == 0 ? 0 : contactValue;
        }
        contactValue = 0;
        if (bounceForce > 0) {
            // Bounce speed is bounceForce plus 3 if a jump key is held, or minus 1 if not. For
            // example bounceForce 6 gives -9 when held and -5 when not.
            entityDy[entity] = (byte) (-bounceForce + ((keyState & 0x1004402) != 0 ? -3 : 1));
            // Bounces weaker than 3 are dropped and the rest of the update is skipped.
            if (-entityDy[entity] < 3) {
                entityDy[entity] = 0;
                return;
            }
            if (entity == heroIndex) {
                if ((keyState & 0xc04) != 0) {
                    pushX = -12;
                } else if ((keyState & 0x1001020) != 0) {
                    pushX = 12;
                }
            }
            jumpBoost = true;
            setEntityState(entity, 2);
            // Entities in groups 1 to 4 whose x is within 16 pixels and that lie up to 32 pixels
            // below the bouncer are switched to type 2 or 4 and pushed with dx 2.
            for (int other = groupStarts[1]; other < groupStarts[5]; other++) {
                int distance = entityX[entity] - entityX[other];
                int newType = entityType[other] <= 2 ? 2 : 4;
                if (distance < 16 && -distance < 16 && entityY[entity] < entityY[other] && entityY[entity] >= entityY[other] - 32) {
                    entityType[other] = (byte) newType;
                    entityDx[other] = 2;
                }
            }
        }
    }

    private static void setPanel(int top, int x, int style) {
        panelTop = top;
        textX = x;
        textTop = panelTop;
        // The panel runs from top down to 13 pixels above the 110-pixel screen bottom.
        panelHeight = 110 - panelTop - 13;
        textHeight = panelHeight;
        textStyle = style;
    }

    private static void drawPanel(int title, int leftLabel, int rightLabel, int width) {
        bufferGraphics.setColor(32739);
        bufferGraphics.setClip(0, 0, 128, 110);
        bufferGraphics.fillRect(0, 0, 128, 110);
        bufferGraphics.setColor(2399425);
        bufferGraphics.fillRect(0, panelTop - 1, width, panelHeight);
        bufferGraphics.setColor(13092807);
        bufferGraphics.drawRect(0, panelTop - 1, width, panelHeight);
        drawText(bufferGraphics, 0, title, 64, 2, 1, defaultFont);
        drawText(bufferGraphics, 0, leftLabel, 8, 108, 8, defaultFont);
        drawText(bufferGraphics, 0, rightLabel, 120, 108, 10, defaultFont);
    }

    // the last five entries of items are: title, left label, right label, anchor, panel style
    private static void openMenu(int[] items, int skipIndex) {
        int length;
        itemCount = (length = items.length) - 5;
        menuAnchor = items[length - 2];
        menuX = menuAnchor == 1 ? 64 : 12;
        menuSkipIndex = skipIndex;
        menuItems = items;
        int style;
        int top;
        // The shift applies to the whole sum, which centres the rows in the panel. For example
        // panel top 13 with 3 items gives (13+97-36)>>1 = 37.
        menuTop = (top = panelTops[style = items[length - 1]]) + 97 - 12 * itemCount >> 1;
        setPanel(top, 8, 0);
        drawPanel(items[length - 5], items[length - 4], items[length - 3], 127);
        if (style == 2) {
            bufferGraphics.setClip(0, 0, 128, 110);
            bufferGraphics.drawImage(headImage, 64, 0, 17);
        }
        // Rows are drawn 12 pixels apart. The skipped index keeps its slot but is left blank.
        if (menuItems != null && nextScreenId != 113) {
            selection = 0;
            int itemY = menuTop;
            for (int item = 0; item < itemCount; item++) {
                if (item != menuSkipIndex) {
                    drawText(bufferGraphics, 0, menuItems[item], menuX, itemY, menuAnchor, defaultFont);
                }
                itemY += 12;
            }
        }
    }

    private static void loadMenuImages() {
        if (headImage == null) {
            headImage = loadImage("/head");
        }
        if (images[15] == null) {
            images[15] = loadImage("/m15");
        }
    }

    private static void drawBackBuffer() {
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
    }

    private static boolean handleMenuKey(int key) {
        switch (key) {
            case 1:
                if (screenId == 115) {
                    // The skip loops need at least one index other than menuSkipIndex, or they
                    // never end. Selection wraps at both ends.
                    do {
                        if (--selection < 0) {
                            selection = itemCount - 1;
                        }
                    } while (selection == menuSkipIndex);
                }
                break;
            case 2:
                // The carousel accepts a new step only after the previous slide has finished
                // (slideOffset back at 0).
                if (screenId != 115 && slideOffset == 0) {
                    do {
                        if (--selection < 0) {
                            selection = itemCount - 1;
                        }
                    } while (selection == menuSkipIndex);
                    slideOffset = -5;
                    leftArrowAnim = 1;
                }
                break;
            case 5:
                if (screenId != 115 && slideOffset == 0) {
                    do {
                        if (++selection >= itemCount) {
                            selection = 0;
                        }
                    } while (selection == menuSkipIndex);
                    slideOffset = 5;
                    rightArrowAnim = 1;
                }
                break;
            case 6:
                if (screenId == 115) {
                    do {
                        if (++selection >= itemCount) {
                            selection = 0;
                        }
                    } while (selection == menuSkipIndex);
                }
                break;
            case 8:
                return true;
            case 22:
                nextScreenId = 113;
                break;
            default:
                break;
        }
        return false;
    }

    private static void drawMenuSelection() {
        if (screenId == 113) {
            drawCarousel();
            return;
        }
        screenGraphics.setClip(0, 0, 128, 110);
        screenGraphics.setColor(20365);
        int rowY = menuTop + 12 * (selection - firstVisible);
        // The label and its number are centred as a pair. The number is right-anchored at the
        // mirror x plus 6.
        int labelX = 64 - (textWidth(0, 35) >> 1) - 5;
        screenGraphics.fillRect(8, rowY + 1, 111, 10);
        if (screenId == 121) {
            drawText(screenGraphics, 0, 35, labelX, rowY, 0, defaultFont);
            drawNumber(screenGraphics, 0, selection + 1, 128 - labelX + 6, rowY, 2);
            return;
        }
        drawText(screenGraphics, 0, menuItems[selection], menuX, rowY, menuAnchor, defaultFont);
    }

    private static void drawMark(int row, int value, int base) {
        if (row < 0) {
            return;
        }
        drawText(screenGraphics, 0, value + base, 116, menuTop + 12 * row, 2, defaultFont);
    }

    private static void drawCheck(int row, boolean checked) {
        drawMark(row, checked ? 1 : 0, 14);
    }

    // splits the text into lines that fit the panel width
    private static void layoutText(int id) {
        textId = id;
        lineCount = 0;
        int[] starts;
        (starts = new int[100])[0] = 0;
        int width = 0;
        int widthAtSpace = 0;
        int lastSpace = -1;
        short end = textOffsets[textId + 1];
        int pos;
        // The fixed buffer holds at most 99 breaks. Codes -5 and -2 force a break and -1 is a
        // space where wrapping may occur.
        for (pos = starts[0] = textOffsets[textId]; pos < end; pos++) {
            byte ch;
            switch (ch = textData[pos]) {
                case -5:
                case -2:
                    starts[++lineCount] = pos + 1;
                    lastSpace = -1;
                    width = 0;
                    widthAtSpace = 0;
                    break;
                case -1:
                    lastSpace = pos;
                    widthAtSpace = width += charWidth(0, ch);
                    break;
                default:
                    // Past 106 pixels the line breaks after the last space. A word with no earlier
                    // space on the line overflows rather than being split.
                    if ((width += charWidth(0, ch)) > 106 && lastSpace >= 0) {
                        starts[++lineCount] = lastSpace + 1;
                        lastSpace = -1;
                        width -= widthAtSpace;
                    }
                    break;
            }
        }
        // Every entry is a line start one past its separator, so a line ends at the next start
        // minus one, which is how drawTextLine reads it.
        starts[++lineCount] = pos + 1;
        // Rows are 10 pixels with 2 pixels of margin. For example textHeight 84 gives 8 lines per
        // page and an 80-pixel page.
        linesPerPage = (textHeight - 2) / 10;
        pageHeight = linesPerPage * 10;
        lineStarts = new short[lineCount + 1];
        for (int line = 0; line <= lineCount; line++) {
            lineStarts[line] = (short) starts[line];
        }
    }

    private static void drawTextLine(Graphics graphics, int line, int firstLine, int color, boolean clear) {
        // The back buffer holds one page as a ring, so line n is drawn at slot n mod linesPerPage.
        int lineY = textTop + (line - firstLine) % linesPerPage * 10;
        if (line < lineCount) {
            if (clear) {
                graphics.setColor(color);
                graphics.setClip(0, textTop, 128, 110);
                graphics.fillRect(6, lineY, 110, 10);
            }
            drawTextRange(graphics, 0, textData, lineStarts[line], lineStarts[line + 1] - 1, textX, lineY + 0, textStyle, defaultFont);
        }
    }

    private static void scrollText() {
        // One scroll step per press. The latch then holds for a 200 ms sleep before another step
        // is taken.
        if (!scrollLatched && (keyState & 0x4002) != 0 && selection > 0) {
            selection--;
            drawTextLine(bufferGraphics, selection, 0, 2399425, true);
            scrollLatched = true;
        } else if (!scrollLatched && (keyState & 0x40) != 0 && selection < itemCount) {
            drawTextLine(bufferGraphics, selection + linesPerPage, 0, 2399425, true);
            selection++;
            scrollLatched = true;
        } else if (scrollLatched) {
            try {
                Thread.sleep(200L);
                scrollLatched = false;
            } catch (InterruptedException ignored) {}
        }
        // The ring is split at the slot of the first visible line and its two halves are drawn
        // swapped. The later copies repaint the title, footer and side margins unshifted.
        int shift = pageHeight - selection % linesPerPage * 10;
        int splitY = textTop + shift;
        screenGraphics.setClip(0, 0, 128, splitY);
        screenGraphics.drawImage(backBuffer, 0, -pageHeight + shift, 20);
        screenGraphics.setClip(0, splitY, 128, 110);
        screenGraphics.drawImage(backBuffer, 0, shift, 20);
        screenGraphics.setClip(0, 0, 128, textTop);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        screenGraphics.setClip(0, textTop + pageHeight, 128, 110);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        screenGraphics.setClip(0, 0, 6, 110);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        screenGraphics.setClip(118, 0, 128, 110);
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        screenGraphics.setClip(0, 0, 128, 110);
        screenGraphics.setColor(20365);
        if (itemCount != 0) {
            // The 20-pixel scroll thumb moves in proportion to selection out of itemCount.
            screenGraphics.fillRect(123, panelTop + selection * (panelHeight - 20) / itemCount, 5, 20);
        }
    }

    private static void openLevelMenu() {
        setPanel(13, 8, 0);
        drawPanel(11, 37, 12, 127);
        itemCount = maxLevel + 1;
        // Rows are counted at 13 pixels but drawn at 12, and the row count is capped at itemCount.
        linesPerPage = panelHeight / 13;
        if (linesPerPage > itemCount) {
            linesPerPage = itemCount;
        }
        int rowY = menuTop = panelTop + (panelHeight - linesPerPage * 12 >> 1);
        int labelX = 64 - (textWidth(0, 35) >> 1) - 5;
        for (int row = 0; row < linesPerPage; row++) {
            drawText(bufferGraphics, 0, 35, labelX, rowY, 0, defaultFont);
            drawNumber(bufferGraphics, 0, firstVisible + row + 1, 128 - labelX + 6, rowY, 2);
            rowY += 12;
        }
    }

    private static void drawCarousel() {
        try {
            // Each slide step is 16 pixels. The neighbour item is drawn 80 pixels away on the side
            // it is leaving from.
            int itemX = 64 + slideOffset * 16;
            drawText(screenGraphics, 0, menuItems[selection], itemX, 102, 5, carouselFont);
            drawSprite(250, 14 - (leftArrowAnim >> 1), 95);
            drawSprite(251, 114 + (rightArrowAnim >> 1), 95);
            // Arrow animations run from 1 to 7 and then rest at 0. Their offset is half the
            // counter.
            leftArrowAnim = leftArrowAnim < 7 && leftArrowAnim > 0 ? leftArrowAnim + 1 : 0;
            rightArrowAnim = rightArrowAnim < 7 && rightArrowAnim > 0 ? rightArrowAnim + 1 : 0;
            if (slideOffset != 0) {
                int previous = selection;
                int previousX;
                if (slideOffset > 0) {
                    do {
                        if (--previous < 0) {
                            previous = itemCount - 1;
                        }
                    } while (previous == menuSkipIndex);
                    previousX = itemX - 80;
                    slideOffset--;
                } else {
                    do {
                        previous++;
                        if (previous >= itemCount) {
                            previous = 0;
                        }
                    } while (previous == menuSkipIndex);
                    previousX = itemX + 80;
                    slideOffset++;
                }
                drawText(screenGraphics, 0, menuItems[previous], previousX, 102, 5, carouselFont);
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void loadSounds() {
        for (int clip = 0; clip < 5; clip++) {
            try {
                // Clips are /0.mmf to /4.mmf. A clip that fails to load stays null, and its play
                // call is absorbed by the catch.
                clips[clip] = new AudioClip(1, new StringBuffer().append("/").append(clip).append(".mmf").toString());
            } catch (Exception ignored) {}
        }
    }

    private static void toggleSound() {
        soundOn = !soundOn;
        stopSound();
    }

    private static void updateVibration() {
        if (pendingVibration != 0 && System.currentTimeMillis() > vibrateAt) {
            try {
                Vibration.start(pendingVibration, 100);
            } catch (Exception ignored) {}
            pendingVibration = 0;
        }
    }

    private static void playSound(int sound) {
        short length;
        // Vibration is only queued here. updateVibration starts it once vibrateAt has passed,
        // which is 200 ms after a clip starts when sound is on.
        if (vibrationOn && sound >= 0 && (length = vibrationLengths[sound]) != 0) {
            pendingVibration = length;
        }
        if (soundOn) {
            stopSound();
            try {
                clips[sound].play(1, 5);
                vibrateAt = System.currentTimeMillis() + 200L;
                currentClip = sound;
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private static void stopSound() {
        try {
            clips[currentClip].stop();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static int passValue(int row, int column) {
        // The pass table is read as rows of 16 entries.
        return passTable[row * 16 + column];
    }

    private static int genaValue(int offset) {
        // These tables are centred on zero: size 8 covers offsets -4..3. Anything outside returns
        // 1000.
        if (offset >= -(genaSize >> 1) && offset < genaSize >> 1) {
            return genaTable[offset + (genaSize >> 1)];
        }
        return 1000;
    }

    private static int stoneValue(int offset) {
        if (offset >= -(stoneSize >> 1) && offset < stoneSize >> 1) {
            return stoneTable[offset + (stoneSize >> 1)];
        }
        return 1000;
    }

    private static void loadTables() {
        try {
            DataInputStream passStream;
            // Each table is a length-prefixed byte block. A failure stops loading, leaving that
            // table and any later tables unset.
            passSize = (passStream = openResource("/pas")).readInt();
            passTable = readBytes(passStream, passSize);
            passStream.close();
            DataInputStream genaStream;
            genaSize = (genaStream = openResource("/gena")).readInt();
            genaTable = readBytes(genaStream, genaSize);
            genaStream.close();
            DataInputStream stoneStream;
            stoneSize = (stoneStream = openResource("/stone")).readInt();
            stoneTable = readBytes(stoneStream, stoneSize);
            stoneStream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Returns null when the resource is missing or fails to decode.
     */
    private static Image loadImage(String name) {
        Image image = null;
        try {
            DataInputStream stream;
            image = readPng(stream = openResource(name));
        } catch (Exception ignored) {}
        return image;
    }

    private static final void copyChunk(DataInputStream in, DataOutputStream out, int chunkType) throws Exception {
        short length;
        // A length of -1 marks an absent chunk, which is omitted from the output.
        if ((length = in.readShort()) == -1) {
            return;
        }
        // The extra 4 bytes are the chunk's stored CRC, copied after the data.
        byte[] data = new byte[length + 4];
        in.read(data);
        out.writeInt(length);
        out.writeInt(chunkType);
        out.write(data);
    }

    // rebuilds a PNG file from the stored chunks and decodes it
    private static final Image readPng(DataInputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(bytes)).writeInt(-1991225785);
        out.writeInt(218765834);
        copyChunk(in, out, 1229472850);
        copyChunk(in, out, 1347179589);
        copyChunk(in, out, 1951551059);
        copyChunk(in, out, 1229209940);
        // A closing chunk with no data, its type and its CRC end the file.
        out.writeInt(0);
        out.writeInt(1229278788);
        out.writeInt(-1371381630);
        byte[] png = bytes.toByteArray();
        // Collects garbage before decoding, since the image and its byte copy coexist in memory.
        System.gc();
        return Image.createImage(png, 0, png.length);
    }
}
