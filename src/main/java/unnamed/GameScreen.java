/*
 * Draws one frame of the game on a MIDP Graphics: a scrolling background, cables and world
 * objects, the player's vehicle and character, an optional recorded ghost and the effect layer
 * under a camera translation, then a screen-space overlay chosen by StateManager's state (HUD,
 * results, summary and menus, tips). loadResources must run before paint, because the sprites it
 * loads are used while drawing. update should run each frame to supply frameDelta, which drives
 * the background scroll, the effects and the vehicle animation and stays at zero in state 9. The
 * camera history, the arrow target, the cached character strips, the vehicle animation row and
 * frame, and the message timer live in fields carried from frame to frame. Menus are rebuilt into
 * game.menuItems on every paint, so the list drawn is the list game.menuSelection indexes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ImageUtil
{

    public static final int MBOOSTER_MAX_INSTANCES = 1;
    /**
     * Text ids for the six summary labels, drawn top to bottom in drawSummary's default case;
     * their order must match the six values drawn down the right column: total time, best lap,
     * distance / 10000, distance / raceTime, count of non-zero trigger times, and collected.
     */
    public static final int[] STAT_LABELS =
    {
        107, 166, 167, 168, 169, 106
    };
    /**
     * Menu item text ids indexed by game.gameMode, one row for each mode from 0 to 4; drawSummary
     * copies the current mode's row into game.menuItems before any state-specific override
     * replaces it.
     */
    public static final int[][] MENU_OPTIONS =
    {
        new int[]
        {
            163, 62
        }, new int[]
        {
            165, 163, 62
        }, new int[]
        {
            114, 16
        }, new int[]
        {
            114, 62
        }, new int[]
        {
            114, 16
        }
    };
    public static final int[][] VEHICLE_OFFSETS =
    {
        new int[]
        {
            -33, -16
        }, new int[]
        {
            -33, -16
        }, new int[]
        {
            -16, -16
        }, new int[]
        {
            -1, -16
        }, new int[]
        {
            -16, -16
        }
    };
    /**
     * Font for the HUD numbers and one HUD label; loadResources also uses it as the null check
     * that decides whether the shared sprites still have to be loaded.
     */
    private SpriteRenderer hudFont;
    /**
     * Strip for the current characterIndex, taken from characterSprites so that switching back to
     * a character reuses its loaded image.
     */
    public TextRenderer characterSprite;
    public TextRenderer vehicleSprite;
    private TextRenderer pickupSprite;
    private TextRenderer coinSprite;
    private TextRenderer railSprite;
    private TextRenderer trackSprite;
    private TextRenderer softkeySprite;
    private TextRenderer signSprite;
    private TextRenderer conveyorSprite;
    private TextRenderer springSprite;
    private TextRenderer leverSprite;
    private TextRenderer flagSprite;
    private TextRenderer switchSprite;
    private TextRenderer wallSprite;
    /**
     * Four-slot cache of character strips indexed by character number, shared by the player and
     * the ghost; slots are filled on first use.
     */
    private TextRenderer characterSprites[];
    private TextRenderer vehicleIcons;
    private Image railEndImage;
    private Image hudImage;
    private Image markerImage;
    private Image panelImage;
    /**
     * Camera top-left in world pixels; drawScene translates the canvas by its negation so that
     * objects can be drawn at their own coordinates.
     */
    private int cameraX;
    private int cameraY;
    /**
     * lastCameraX/Y and the public prevCameraX/Y hold the two previous smoothed camera positions,
     * which updateCamera averages with the new raw position.
     */
    private int lastCameraX;
    private int lastCameraY;
    private int centerX;
    private int centerY;
    /**
     * World position of the last type-16 object tested by isOnScreen during drawEnemies;
     * drawTargetArrow reads it later in the same paint.
     */
    private int targetX;
    private int targetY;
    /**
     * Object indices reached from the first type-1 object by following linkedObject, filled by
     * buildPathChain; entries after the chain ends are -1.
     */
    private int pathChain[] = new int[16];
    private Graphics canvas;
    /**
     * Handles into effects.active for the single shadow effect and the single cursor effect; each
     * is -1 until its first spawn.
     */
    private int shadowEffect = -1;
    private int cursorEffect = -1;
    /**
     * Milliseconds to advance this frame; update sets it and keeps it at zero in state 9, so the
     * scrolling, the effects and the vehicle animation timer stand still there.
     */
    private int frameDelta;
    /**
     * Copy of game.time, used as the clock for the animation frames of objects and sprites.
     */
    private int animTime;
    public int screenStyle;
    /**
     * Vehicle animation state kept across frames: animRow selects a row of eight frames, animFrame
     * the frame within it, and animTimer the leftover milliseconds not yet turned into a frame
     * step.
     */
    public int animFrame;
    public int animTimer;
    public int animRow;
    /**
     * Set once the current message has been shown for its full time, so drawMessage stops drawing
     * until showMessage picks a different text.
     */
    public boolean messageDone;
    public int prevCameraX;
    public int prevCameraY;
    /**
     * Tick at which the text now in screenMode was set; drawMessage measures the display time from
     * here.
     */
    public int modeStartTick;
    public int screenMode;

    /**
     * Stores the frame step and samples game.time. In state 9 the step stays zero and the effects
     * are not advanced, which freezes everything driven by frameDelta, while animTime still
     * follows game.time.
     */
    public final void update(int delta)
    {
        frameDelta = 0;
        animTime = game.time;
        if (StateManager.getState() != 9)
        {
            frameDelta = delta;
            super.effects.update(frameDelta);
        }
    }

    /**
     * The effect sprite and the screen setup are redone on every call. The shared object and HUD
     * sprites load only while hudFont is null, a character strip only when its cache slot is
     * empty, and the vehicle sprite on every call, so a changed vehicleIndex takes effect.
     */
    public final void loadResources()
    {
        super.effects.sprite = Config.resources.loadSprite(134632698550921L);
        ImageUtil.initScreen(super.width, super.height, screenStyle, false);
        if (hudFont == null)
        {
            hudFont = new SpriteRenderer();
            hudFont.init(Config.resources.loadSprite(122206144307181L), 1, 0);
            signSprite = new TextRenderer();
            signSprite.initGrid(Config.resources.loadImage(142258258063599L), 36, 11, 18, 5);
            trackSprite = new TextRenderer();
            trackSprite.initGrid(Config.resources.loadImage(120387520455346L), 12, 14, 6, 4);
            springSprite = new TextRenderer();
            springSprite.initGrid(Config.resources.loadImage(146201756611773L), 39, 9, 20, 5);
            railEndImage = Config.resources.loadImage(133782375954097L);
            leverSprite = new TextRenderer();
            leverSprite.initStrip(Config.resources.loadImage(147454240967899L), 2);
            switchSprite = new TextRenderer();
            switchSprite.initStrip(Config.resources.loadImage(162450604190512L), 2);
            wallSprite = new TextRenderer();
            wallSprite.initStrip(Config.resources.loadImage(166843268376673L), 4);
            vehicleIcons = new TextRenderer();
            vehicleIcons.initStrip(Config.resources.loadImage(126799707393782L), 4);
            flagSprite = new TextRenderer();
            flagSprite.initStrip(Config.resources.loadImage(152763443094967L), 4);
            softkeySprite = new TextRenderer();
            softkeySprite.initStrip(Config.resources.loadImage(165801331677442L), 2);
            railSprite = new TextRenderer();
            railSprite.initGrid(Config.resources.loadImage(111636627328000L), 8, 13, 5, 4);
            pickupSprite = Config.resources.loadSprite(115289163580628L);
            coinSprite = Config.resources.loadSprite(117409089583268L);
            conveyorSprite = Config.resources.loadSprite(143872618803863L);
            hudImage = Config.resources.loadImage(130358652593781L);
            markerImage = Config.resources.loadImage(151595926869832L);
            panelImage = Config.resources.loadImage(164989043852331L);
        }
        if (characterSprites == null)
        {
            // The cache must exist before it is indexed, and game.characterIndex must lie within
            // 0..3.
            characterSprites = new TextRenderer[4];
        }
        if (characterSprites[game.characterIndex] == null)
        {
            characterSprite = new TextRenderer();
            characterSprite.initStrip(Config.resources.loadImage(DataTables.characterImages[game.characterIndex]), 16);
            characterSprites[game.characterIndex] = characterSprite;
        }
        // Reading back from the cache selects a character loaded on an earlier call without
        // loading it again.
        characterSprite = characterSprites[game.characterIndex];
        vehicleSprite = Config.resources.loadSprite(DataTables.vehicleSprites[game.vehicleIndex]);
    }

    /**
     * Does nothing until both a Graphics and a loaded game exist. Otherwise it recenters, updates
     * the camera, draws the world, then the state's overlay; softkeys are drawn last, so they sit
     * above every overlay.
     */
    public final void paint(Graphics graphics)
    {
        if (graphics == null || game == null)
        {
            return;
        }
        if (!game.loaded)
        {
            return;
        }
        canvas = graphics;
        centerX = super.width / 2;
        centerY = super.height / 2;
        updateCamera();
        drawScene();
        switch (StateManager.getState())
        {
            case 0:
            case 5:
                // States 0 and 5 share the background overlay; the flag passed is true only for
                // state 0.
                ImageUtil.drawBackground(canvas, StateManager.getState() == 0);
                break;

            case 1:
                drawTip();
                drawCharacterName();
                break;

            case 6:
                drawMessage();
                drawResults();
                break;

            case 8:
                ImageUtil.drawBackground(canvas, true);
                break;

            case 9:
                drawHud();
                drawPauseMenu();
                ImageUtil.menuOffset = 0;
                break;

            case 11:
            case 12:
            case 14:
            case 15:
                drawSummary();
                break;

            case 13:
                drawMessage();
                break;

            default:
                drawHud();
                drawCharacterName();
                break;
        }
        drawSoftkeys();
    }

    /**
     * Leaves the camera still while ScreenMetrics.state is 9. Otherwise it shifts the history and
     * places the focus at the horizontal center and a third of the way down, using the same
     * fromFixed conversion that the world objects use.
     */
    private void updateCamera()
    {
        if (ScreenMetrics.state == 9)
        {
            return;
        }
        prevCameraX = lastCameraX;
        prevCameraY = lastCameraY;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        int focusX = game.focusX;
        int focusY = game.focusY;
        // A negative focus y is clamped to 0, so the camera stops following the focus above y 0.
        if (focusY < 0)
        {
            focusY = 0;
        }
        cameraX = ImageUtil.fromFixed(focusX << 12) - centerX;
        cameraY = ImageUtil.fromFixed(focusY << 12) - super.height / 3;
        // smooth the camera over the last three positions
        cameraX = (cameraX + lastCameraX + prevCameraX) / 3;
        // Integer division truncates: with history 0 and 30 and a raw target of 90, the result is
        // (90 + 30 + 0) / 3 = 40, so the camera closes on a moving target over several frames.
        cameraY = (cameraY + lastCameraY + prevCameraY) / 3;
    }

    /**
     * The background is drawn first in screen space. The canvas is then translated so that cables,
     * objects, the player and effects use world pixel positions. The translation is undone at the
     * end because the overlays that follow in paint use screen coordinates.
     */
    private void drawScene()
    {
        applyCameraOffset();
        canvas.translate(-cameraX, -cameraY);
        // Cables are drawn before the objects, so the objects are painted over them.
        drawTowerMarkers();
        drawEnemies();
        // In states 5, 0 and 1, only a bobbing marker is drawn at the player position, centered
        // (anchor 3) and 30 pixels above it, in place of the vehicle.
        if (StateManager.getState() == 5 || StateManager.getState() == 0 || StateManager.getState() == 1)
        {
            int markerX = ImageUtil.toPixels(game.playerX);
            int markerY = ImageUtil.toPixels(game.playerY);
            canvas.drawImage(markerImage, markerX, (markerY - 30) + ImageUtil.wave(0, 10, 15), 3);
        } else
        {
            if (game.gameMode == 3)
            {
                drawSelectedMarker();
            }
            // Any Throwable thrown while drawing the vehicle and character is swallowed, so the
            // effects and the translation reset below still run.
            try
            {
                if (ScreenMetrics.state != 12)
                {
                    drawEnemyPath();
                }
            }
            catch (Throwable throwable) { }
        }
        flushCanvas();
        canvas.translate(cameraX, cameraY);
    }

    /**
     * Draws the recorded ghost. It picks the sample for raceTime, interpolates toward the next
     * sample, and draws the ghost character's strip there. Example: raceTime 1375 gives sample
     * (1375 - 250) / 250 = 4 and progress 1125 % 250 = 125, so the ghost sits halfway between
     * samples 4 and 5.
     */
    private void drawSelectedMarker()
    {
        if (game.ghostX == null)
        {
            return;
        }
        // recorded positions are sampled every 250 ms
        int frame = Math.min(game.ghostFrames, (game.raceTime - 250) / 250);
        // The index is capped at 399. Because division truncates toward zero, raceTime from 1 to
        // 499 maps to sample 0, and only raceTime 0 or below yields a negative index and draws
        // nothing.
        if (frame > 399)
        {
            frame = 399;
        } else
        if (frame < 0)
        {
            return;
        }
        // The ghost's character strip is loaded on demand and cached alongside the player's. When
        // ghostCharacter is -1 no sprite is loaded, and the draw below is skipped.
        if (game.ghostCharacter != -1)
        {
            if (characterSprites == null)
            {
                characterSprites = new TextRenderer[4];
            }
            if (characterSprites[game.ghostCharacter] == null)
            {
                characterSprites[game.ghostCharacter] = new TextRenderer();
                characterSprites[game.ghostCharacter].initStrip(Config.resources.loadImage(DataTables.characterImages[game.ghostCharacter]), 16);
            }
        }
        int ghostX = game.ghostX[frame];
        int ghostY = game.ghostY[frame];
        // The last recorded sample has no successor, so it is drawn without interpolation.
        if (frame != game.ghostFrames)
        {
            int nextX = game.ghostX[frame + 1];
            int nextY = game.ghostY[frame + 1];
            int progress = (game.raceTime - 250) % 250;
            int deltaX = nextX - ghostX;
            int deltaY = nextY - ghostY;
            deltaX *= progress;
            deltaY *= progress;
            int stepX = deltaX / 250;
            int stepY = deltaY / 250;
            ghostX += stepX;
            ghostY += stepY;
        }
        // The recorded coordinates go through ImageUtil.toPixels before drawing in the translated
        // canvas, and the ghost's animation frame advances every 100 ms of raceTime.
        int screenX = ImageUtil.toPixels(ghostX);
        int screenY = ImageUtil.toPixels(ghostY);
        if (game.ghostCharacter != -1)
        {
            characterSprites[game.ghostCharacter].drawFrame(canvas, screenX, screenY, game.raceTime / 100);
        }
    }

    /**
     * Draws a titled score row only once resultsTime passes delay; until then it returns y
     * unchanged. Rows chained through this return value therefore appear one after another as time
     * passes and keep their places.
     */
    private int drawScoreRow(int y, int label, int amount, int factor, int total, int delay)
    {
        int nextY = y;
        if (game.resultsTime() > delay)
        {
            nextY = drawScoreLine(ImageUtil.largeFont.drawText(canvas, centerX, y, label), amount, factor, total);
            nextY += ImageUtil.smallFont.lineHeight;
        }
        return nextY;
    }

    /**
     * Lays amount, text 97, factor, text 98 and total across one line. The y returned by the last
     * drawNumber becomes the next row's position.
     */
    private int drawScoreLine(int y, int amount, int factor, int total)
    {
        ImageUtil.smallFont.align = 0;
        ImageUtil.smallFont.drawNumber(canvas, 20, y, amount, 1);
        ImageUtil.smallFont.align = 0;
        ImageUtil.smallFont.drawText(canvas, 60, y, 97);
        ImageUtil.smallFont.drawNumber(canvas, 80, y, factor, 1);
        ImageUtil.smallFont.drawText(canvas, 95, y, 98);
        return ImageUtil.smallFont.drawNumber(canvas, 110, y, total, 6);
    }

    /**
     * Results tally for every mode except 3: collected items at 100 each with their multiplier
     * after 750 ms, trick average times count after 1500 ms, a bonus row at 1000 each after 2250
     * ms unless retries is 3, and the final score after 3000 ms. Mode 3 shows the time-trial table
     * instead.
     */
    private void drawResults()
    {
        ImageUtil.largeFont.align = 1;
        if (game.gameMode != 3)
        {
            int y = drawScoreRow(drawScoreRow(20, 87, game.collected * 100, game.collectMultiplier, game.collectScore, 750), 90,
                    game.trickScore / game.trickCount, game.trickCount, game.trickScore, 1500);
            if (ScreenMetrics.retries != 3)
            {
                y = drawScoreRow(y, 99, 1000, game.bonusCount, game.bonusCount * 1000, 2250);
            }
            if (game.resultsTime() > 3000)
            {
                int scoreY = ImageUtil.largeFont.drawText(canvas, centerX, y, 100);
                // Example of the count-up below: finalScore 9000 with elapsed 750 shows 9000 * 750
                // / 1500 = 4500; from elapsed 1500 on, Math.min holds the figure at 9000.
                int elapsed = game.resultsTime() - 3000;
                // count the final score up over 1.5 seconds
                int shown = Math.min(game.finalScore, (game.finalScore * elapsed) / 1500);
                ImageUtil.largeFont.drawNumber(canvas, centerX, scoreY, shown, 0);
                return;
            }
        } else
        {
            drawTimeTrialResults();
        }
    }

    /**
     * Draws the end-of-round screen for states 11, 12, 14 and 15: a title, a body that depends on
     * the state, then a menu whose items are written into game.menuItems. The count of non-zero
     * Keys.triggerTimes is computed first for the statistics column.
     */
    private void drawSummary()
    {
        int triggered = 0;
        for (int index = 0; index < Keys.triggerTimes.length; index++)
        {
            if (Keys.triggerTimes[index] != 0)
            {
                triggered++;
            }
        }

        // Title 103 serves state 12 and any other unlisted state. State 11 uses 59 while retries +
        // 1 is below 3 and 38 after that; state 14 uses 8 and state 15 uses 85.
        int title = 103;
        switch (ScreenMetrics.state)
        {
            case 11:
                if (ScreenMetrics.retries + 1 < 3)
                {
                    title = 59;
                    break;
                }
                title = 38;
                break;

            case 14:
                title = 8;
                break;

            case 15:
                title = 85;
                // In state 15 with gameMode 3, nothing at all is drawn, not even the menu.
                if (game.gameMode == 3)
                {
                    return;
                }
                break;

            default:
                break;
        }
        ImageUtil.largeFont.align = 1;
        int y = ImageUtil.largeFont.drawText(canvas, centerX, 10, title);
        y += 0;
        int top = y;
        switch (ScreenMetrics.state)
        {
            case 11:
                ImageUtil.smallFont.align = 1;
                // While retries + 1 is below 3, the body shows text 38 and then text id 32 +
                // retries + 1, so retries 0 and 1 select ids 33 and 34. Otherwise it shows text 35
                // or 37, depending on game.recordBeaten.
                if (ScreenMetrics.retries + 1 < 3)
                {
                    int nextY = ImageUtil.smallFont.drawText(canvas, centerX, y, 38);
                    y = ImageUtil.smallFont.drawText(canvas, centerX, nextY, 32 + ScreenMetrics.retries + 1);
                    break;
                }
                if (game.recordBeaten)
                {
                    y = ImageUtil.smallFont.drawText(canvas, centerX, y, 35);
                    break;
                }
                y = ImageUtil.smallFont.drawText(canvas, centerX, y, 37);
                break;

            case 14:
                break;

            case 15:
                // In modes 2 and 4, the winner is the player with the largest playerStats[p][1].
                // Ties keep the earlier player because the comparison is strict, and when every
                // value is 0 no winner line or score table is drawn.
                if (game.gameMode == 2 || game.gameMode == 4)
                {
                    int best = 0;
                    int winner = 0;
                    for (int player = 0; player < StateManager.playerStats.length; player++)
                    {
                        int value = StateManager.playerStats[player][1];
                        if (best < value)
                        {
                            best = value;
                            winner = player;
                        }
                    }

                    if (best != 0)
                    {
                        int nextY = ImageUtil.largeFont.drawText(canvas, centerX, y, 124 + winner);
                        y = ImageUtil.largeFont.drawText(canvas, centerX, nextY, 17);
                        for (int player = 0; player < StateManager.playerStats.length; player++)
                        {
                            ImageUtil.smallFont.align = 0;
                            ImageUtil.smallFont.drawText(canvas, 20, y, 124 + player);
                            ImageUtil.smallFont.align = 2;
                            y = ImageUtil.smallFont.drawNumber(canvas, super.width - 20, y, StateManager.playerStats[player][1], 6);
                        }
                    }
                }
                // Extra text 173 is measured first with textHeight, so y can advance by exactly
                // the height the wrapped text occupies.
                if (Config.showExtraText)
                {
                    ImageUtil.smallFont.align = 1;
                    int textHeight = textHeight(ImageUtil.smallFont, 173, super.width - 20);
                    Frame frame = FrameTable.entries[173];
                    ImageUtil.smallFont.drawWrapped(canvas, 10, y, super.width - 20, textHeight, frame.data, 0);
                    y += textHeight;
                }
                break;

            default:
            {
                // Labels go down the left column from the title's bottom. rowY then restarts at
                // top so the six values line up on the same rows, right-aligned at width - 10, and
                // y ends below the last value.
                ImageUtil.smallFont.align = 0;
                for (int label = 0; label < STAT_LABELS.length; label++)
                {
                    y = ImageUtil.smallFont.drawText(canvas, 10, y, STAT_LABELS[label]);
                }

                int right = super.width - 10;
                int rowY = top;
                ImageUtil.smallFont.align = 2;
                rowY = ImageUtil.drawDuration(ImageUtil.smallFont, canvas, right, rowY, game.totalTime);
                rowY = ImageUtil.drawDuration(ImageUtil.smallFont, canvas, right, rowY, game.bestLap);
                rowY = ImageUtil.smallFont.drawNumber(canvas, right, rowY, game.distance / 10000, 4);
                // Average speed is distance divided by raceTime, and the row above shows distance
                // / 10000.
                rowY = ImageUtil.smallFont.drawNumber(canvas, right, rowY, game.distance / game.raceTime, 4);
                rowY = ImageUtil.smallFont.drawNumber(canvas, right, rowY, triggered, 4);
                y = ImageUtil.smallFont.drawNumber(canvas, right, rowY, game.collected, 4);
                break;
            }
        }
        // The default menu is the gameMode row of MENU_OPTIONS. A solo run in mode 3 swaps its
        // first item to 165. State 14 replaces the list with items 2 and 3. States 15 and 11
        // replace it with item 4, or with items 3 and 2 plus help text 175 when
        // Config.showExtraText is set.
        game.menuItems = new int[MENU_OPTIONS[game.gameMode].length];
        int helpText = -1;
        // The menu box begins 5 pixels below the body.
        int menuY = y + 5;
        // A non-zero retryConfirm overrides all of that with the two-item list 3, 2 and help text
        // 14, the same list drawPauseMenu uses for quitConfirm.
        if (game.retryConfirm == 0)
        {
            for (int item = 0; item < game.menuItems.length; item++)
            {
                int option = MENU_OPTIONS[game.gameMode][item];
                game.menuItems[item] = option;
            }

            if (game.gameMode == 3 && StateManager.playerStats.length == 1)
            {
                game.menuItems[0] = 165;
            }
            if (ScreenMetrics.state == 14)
            {
                game.menuItems = new int[2];
                game.menuItems[0] = 2;
                game.menuItems[1] = 3;
            } else
            if ((ScreenMetrics.state == 15) || (ScreenMetrics.state == 11) || ((game.gameMode == 2 || game.gameMode == 4) && ScreenMetrics.state == 15))
            {
                game.menuItems = new int[1];
                game.menuItems[0] = 4;
                if (Config.showExtraText)
                {
                    helpText = 175;
                    game.menuItems = new int[2];
                    game.menuItems[0] = 3;
                    game.menuItems[1] = 2;
                }
            }
        } else
        {
            game.menuItems = new int[2];
            game.menuItems[0] = 3;
            game.menuItems[1] = 2;
            helpText = 14;
        }
        drawMenu(helpText, menuY);
    }

    /**
     * Time-trial results. When the level has a non-zero target time and raceTime is at or over it,
     * the target clock is shown with the overshoot right-aligned and raceTime left-aligned
     * beneath. Otherwise raceTime alone is centered under title 134. A row for each player
     * follows, then a one-item menu.
     */
    private void drawTimeTrialResults()
    {
        int y;
        ImageUtil.largeFont.align = 1;
        if (game.raceTime >= ScreenMetrics.records.targetTimes[game.levelIndex] && ScreenMetrics.records.targetTimes[game.levelIndex] != 0)
        {
            int titleY = ImageUtil.largeFont.drawText(canvas, centerX, 20, 135);
            int rowY = ImageUtil.drawClock(ImageUtil.largeFont, canvas, centerX, titleY, ScreenMetrics.records.targetTimes[game.levelIndex]);
            rowY += 10;
            int difference = game.raceTime - ScreenMetrics.records.targetTimes[game.levelIndex];
            ImageUtil.largeFont.align = 2;
            ImageUtil.drawDuration(ImageUtil.largeFont, canvas, super.width - 10, rowY, difference);
            ImageUtil.largeFont.align = 0;
            y = ImageUtil.drawClock(ImageUtil.largeFont, canvas, 10, rowY, game.raceTime);
        } else
        {
            int titleY = ImageUtil.largeFont.drawText(canvas, centerX, 20, 134);
            y = ImageUtil.drawClock(ImageUtil.largeFont, canvas, centerX, titleY, game.raceTime);
        }
        y += 10;
        // order starts as the identity, so the rows are listed by player index.
        int order[] = new int[StateManager.playerStats.length];
        for (int position = 0; position < order.length; position++)
        {
            order[position] = position;
        }

        for (int player = 0; player < StateManager.playerStats.length; player++)
        {
            int index = order[player];
            ImageUtil.smallFont.align = 0;
            ImageUtil.smallFont.drawText(canvas, 10, y, 137 + player);
            ImageUtil.smallFont.align = 1;
            // A player with a recorded time (playerStats[p][5] non-zero) gets the time centered
            // and its difference from the target at the right; when the target is 0, the
            // difference equals the time itself and is shown as 0. A player without a time gets
            // the same two-byte placeholder in both columns.
            if (StateManager.playerStats[index][5] != 0)
            {
                ImageUtil.drawClock(ImageUtil.smallFont, canvas, centerX, y, StateManager.playerStats[index][5]);
                ImageUtil.smallFont.align = 2;
                int difference = StateManager.playerStats[index][5] - ScreenMetrics.records.targetTimes[game.levelIndex];
                if (difference == StateManager.playerStats[index][5])
                {
                    difference = 0;
                }
                y = ImageUtil.drawDuration(ImageUtil.smallFont, canvas, super.width - 10, y, difference);
            } else
            {
                ImageUtil.smallFont.drawBytes(canvas, super.width - 10, y, new byte[]
                        {
                            45, 0
                        });
                y = ImageUtil.smallFont.drawBytes(canvas, centerX, y, new byte[]
                        {
                            45, 0
                        });
            }
        }

        game.menuItems = new int[1];
        game.menuItems[0] = 4;
        drawMenu(-1, y + 5);
    }

    /**
     * Builds a 16-pixel-high panel of any width from panelImage using clipping. The first width -
     * 16 columns come from the image's left side, and a 17-pixel end cap comes from image columns
     * starting at 112. The given y is the panel's vertical center. Example: drawPanel(1, 10, 60)
     * fills x 1..44 from the image, then draws the cap at x 45 with the image placed at x -67.
     */
    private void drawPanel(int x, int y, int panelWidth)
    {
        y -= 8;
        canvas.setClip(x, y, panelWidth - 16, 16);
        canvas.drawImage(panelImage, x, y, 20);
        canvas.setClip(x + panelWidth - 16, y, 17, 16);
        canvas.drawImage(panelImage, (x + panelWidth - 16) - 112, y, 20);
        // The clip is reset to the full screen so that later drawing is not cut to the cap.
        canvas.setClip(0, 0, super.width, super.height);
    }

    /**
     * HUD order: status bar, then the arrow toward an off-screen target, then the timed message on
     * top.
     */
    private void drawHud()
    {
        drawStatusBar();
        drawTargetArrow();
        drawMessage();
    }

    /**
     * Draws the top bar and side panels. Outside mode 3 it shows the remaining time as seconds and
     * hundredths, the vehicle icon, stage and score on the right, and speed and coins on the left.
     * Mode 3 shows elapsed raceTime instead. The energy bar is skipped in state 9.
     */
    private void drawStatusBar()
    {
        int right = super.width - 5;
        canvas.drawImage(hudImage, centerX, 1, 17);
        ImageUtil.largeFont.align = 1;
        if (game.gameMode != 3)
        {
            int timeLeft = game.timeLeft;
            // Below 100 ms, the clock reads zero.
            if (timeLeft < 100)
            {
                timeLeft = 0;
            }
            // blink the seconds during the last ten seconds
            if (timeLeft > 10000 || ((timeLeft / 200) % 2 == 0))
            {
                // At 10000 ms or less, the seconds are drawn only while timeLeft / 200 is even:
                // 9300 gives 46 and is drawn, 9500 gives 47 and is hidden, so they toggle every
                // 200 ms.
                ImageUtil.largeFont.drawNumber(canvas, centerX, 15, timeLeft / 1000, 2);
            }
            // Hundredths come from (timeLeft / 10) % 100; for example, 9370 ms gives 37.
            drawHudNumber(centerX, 29, (timeLeft / 10) % 100, 2, 1);
            drawPanel(super.width - 61, 10, 60);
            drawPanel(super.width - 61, 30, 60);
            vehicleIcons.drawFrame(canvas, super.width - 40, 10, game.vehicleIndex);
            drawHudNumber(right, 10, game.stageNumber, 2, 2);
            drawHudNumber(right, 30, ScreenMetrics.score, 6, 2);
            drawPanel(1, 10, 60);
            drawPanel(1, 30, 60);
            drawHudNumber(5, 30, game.speed(), 3, 0);
            hudFont.align = 0;
            hudFont.drawText(canvas, 31, 30, 101);
            drawHudNumber(5, 10, game.coins, 3, 0);
            coinSprite.drawFrame(canvas, 37, 10, 0);
        } else
        {
            ImageUtil.largeFont.drawNumber(canvas, centerX, 15, game.raceTime / 1000, 3);
            drawHudNumber(centerX, 29, (game.raceTime / 10) % 100, 2, 1);
        }
        // When StateManager.getMode() is 3, a collected-over-total counter is drawn at y 180, with
        // a single separator character between the two numbers.
        if (StateManager.getMode() == 3)
        {
            int textY = 180;
            int textX = centerX - 30;
            ImageUtil.largeFont.drawNumber(canvas, textX, textY, game.collected, 3);
            textX = centerX - 8;
            ImageUtil.largeFont.drawChar(canvas, textX, textY, (byte)47);

            textX = centerX + 24;
            ImageUtil.largeFont.drawNumber(canvas, textX, textY, game.collectibleTotal, 3);
        }
        if (StateManager.getState() != 9)
        {
            drawEnergyBar();
        }
    }

    /**
     * Names the current character (text 137 + characterIndex) near the top left in modes 2, 3 and
     * 4.
     */
    private void drawCharacterName()
    {
        if (game.gameMode == 2 || game.gameMode == 3 || game.gameMode == 4)
        {
            ImageUtil.smallFont.align = 0;
            ImageUtil.smallFont.drawText(canvas, 15, 50, 137 + game.characterIndex);
        }
    }

    /**
     * Alignment is set before each number because the font object is shared and its align value
     * persists between calls.
     */
    private void drawHudNumber(int x, int y, int value, int digits, int align)
    {
        hudFont.align = align;
        hudFont.drawNumber(canvas, x, y, value, digits);
    }

    /**
     * Draws softkey icons at the bottom corners: the left one only in states 2 and 10, the right
     * one in every state except 9. State 1 adds text 58 and stops there; states 12, 15, 11, 14 and
     * 9, and state 6 in mode 3, add text 7.
     */
    private void drawSoftkeys()
    {
        if (StateManager.getState() == 2 || StateManager.getState() == 10)
        {
            softkeySprite.drawFrame(canvas, 10, super.height - 10, 1);
        }
        if (StateManager.getState() != 9)
        {
            softkeySprite.drawFrame(canvas, super.width - 10, super.height - 10, 0);
        }
        if (StateManager.getState() == 1)
        {
            ImageUtil.smallFont.align = 0;
            ImageUtil.smallFont.drawText(canvas, 5, super.height - 12, 58);
            return;
        }
        if (StateManager.getState() == 12 || StateManager.getState() == 15 || StateManager.getState() == 11 || StateManager.getState() == 14 || (StateManager.getState() == 6 && game.gameMode == 3) || StateManager.getState() == 9)
        {
            ImageUtil.smallFont.align = 0;
            ImageUtil.smallFont.drawText(canvas, 5, super.height - 12, 7);
        }
    }

    /**
     * Draws energy as up to 25 four-pixel segments across a 100-pixel span centered on the screen,
     * over a 120-wide panel, each blended from dark red toward green by segment index. Example:
     * energy 50 of 100 gives percent 50 and 12 segments; the last, segment 11, uses blend (11 <<
     * 8) / 100 * 4 = 112.
     */
    private void drawEnergyBar()
    {
        int startColor = 0xbb0000;
        int percent = (game.energy * 100) / game.maxEnergy;
        int left = (super.width >> 1) - 50;
        drawPanel(left - 10, super.height - 10, 120);
        for (int segment = 0; segment < percent / 4; segment++)
        {
            int blend = (segment << 8) / 100;
            int color = ImageUtil.blendColor(startColor, 0xff00, blend * 4);
            canvas.setColor(color);
            canvas.fillRect(segment * 4 + left, super.height - 15, 4, 10);
        }

        // The color is left white for whatever is drawn next.
        canvas.setColor(0xffffff);
    }

    /**
     * Starts a new message only when the text differs from the current one, so repeating the same
     * call each frame neither restarts the timer nor re-shows a finished message.
     */
    public final void showMessage(int text)
    {
        if (text != screenMode)
        {
            modeStartTick = GameState.ticks;
            screenMode = text;
            messageDone = false;
        }
    }

    private int elapsedSinceModeStart()
    {
        return GameState.ticks - modeStartTick;
    }

    /**
     * Shows screenMode for 4500 ticks after showMessage, then sets messageDone and stays silent.
     * The vertical position comes from FixedMath.sin of a value that grows with elapsed, scaled by
     * half the screen height. In state 9 the text is not drawn.
     */
    private void drawMessage()
    {
        if (messageDone)
        {
            return;
        }
        int elapsed;
        if ((elapsed = elapsedSinceModeStart()) < 4500)
        {
            int messageX = centerX;
            // the message swings vertically over time
            int messageY = FixedMath.toInt(FixedMath.sin((elapsed * 7 * 3000) >> 12) * (super.height >> 1));
            ImageUtil.largeFont.align = 1;
            switch (StateManager.getState())
            {
                case 2:
                case 4:
                case 13:
                    if (game.gameMode != 3 && elapsed < 2000 && ((ScreenMetrics) game).hintVisible && StateManager.getMode() != 3)
                    {
                        // The hint is drawn only in the first 2000 ticks, outside mode 3, when
                        // hintVisible is set. Its text is 131 for hintType 1, 132 for hintType 3,
                        // and 130 for any other type.
                        int hint = 130;
                        if (game.hintType == 1)
                        {
                            hint = 131;
                        } else
                        if (game.hintType == 3)
                        {
                            hint = 132;
                        }
                        ImageUtil.largeFont.drawText(canvas, centerX, centerY + 25, hint);
                    }
                    break;

                case 9:
                    return;

                default:
                    break;
            }
            int y = messageY;
            // For message 51 in modes 2, 3 and 4, the character's name is drawn first and the
            // message follows on the next line.
            if ((game.gameMode == 2 || game.gameMode == 3 || game.gameMode == 4) && screenMode == 51)
            {
                y = ImageUtil.largeFont.drawText(canvas, messageX, y, 124 + game.characterIndex);
            }
            ImageUtil.largeFont.drawText(canvas, messageX, y, screenMode);
            return;
        }
        messageDone = true;
    }

    /**
     * Wraps tip text 177 + tipIndex into a three-line area starting at y 65. A tutorial box
     * follows when the level's levelInfo[level][2] is not -1, and the timed message is drawn last,
     * on top.
     */
    private void drawTip()
    {
        Frame tip = FrameTable.entries[177 + game.tipIndex()];
        ImageUtil.largeFont.align = 1;
        ImageUtil.largeFont.drawWrapped(canvas, 20, 65, super.width - 40, ImageUtil.largeFont.lineHeight * 3, tip.data, 0);
        if (ScreenMetrics.levelInfo[game.levelIndex][2] != -1)
        {
            drawTutorial();
        }
        drawMessage();
    }

    /**
     * Draws the level's tutorial text (entry 238 + levelInfo[level][2]) in a box sized to fit and
     * placed near the bottom of the screen.
     */
    private void drawTutorial()
    {
        int textWidth = super.width - 10 - 10 - 4;
        int textIndex = ScreenMetrics.levelInfo[game.levelIndex][2];
        Frame text = FrameTable.entries[textIndex + 238];
        int lines = 1;
        int lineHeight = ImageUtil.smallFont.lineHeight;
        // drawWrapped with a null Graphics is used only for its return value, the index reached
        // within the given height. The loop below adds lines until that index reaches lastChar.
        int lastChar = text.length() - 1;
        byte data[] = text.data;
        // grow the box line by line until the whole text fits
        while (ImageUtil.smallFont.drawWrapped(null, 0, 0, textWidth, lines * lineHeight, data, 0) < lastChar)
        {
            lines++;
        }

        int boxHeight = lineHeight * lines;
        // Example: 3 lines of 12 pixels on a 320-high screen give a 36-pixel box at y 259; the
        // text starts one line below the box top.
        int boxY = super.height - boxHeight - 25;
        drawBox(boxY, boxHeight);
        ImageUtil.smallFont.drawWrapped(canvas, 10, boxY + lineHeight, textWidth, boxHeight, text.data, 0);
    }

    /**
     * Points toward the last type-16 object recorded by isOnScreen when it lies outside the margin
     * rectangle x 25 to width - 25, y 50 to height - 30. The position is clamped to that
     * rectangle, and the clamped edge picks the direction: 0 right, 2 bottom, 4 left, 6 top.
     * Inside the rectangle, direction stays -1 and no arrow is drawn.
     */
    private void drawTargetArrow()
    {
        int direction = -1;
        int arrowX = targetX - cameraX;
        int arrowY = targetY - cameraY;
        int maxX = super.width - 5 - 20;
        int maxY = super.height - 10 - 20;
        if (arrowX > maxX)
        {
            arrowX = maxX;
            direction = 0;
        }
        if (arrowY > maxY)
        {
            arrowY = maxY;
            direction = 2;
        }
        if (arrowX < 25)
        {
            arrowX = 25;
            direction = 4;
        }
        if (arrowY < 50)
        {
            arrowY = 50;
            direction = 6;
        }
        // Corner checks run after the edge checks and override them with 1, 3, 5 and 7, since a
        // clamped coordinate equals its bound.
        if (arrowY >= maxY && arrowX >= maxX)
        {
            direction = 1;
        }
        if (arrowY >= maxY && arrowX <= 25)
        {
            direction = 3;
        }
        if (arrowY <= 50 && arrowX <= 25)
        {
            direction = 5;
        }
        if (arrowY <= 50 && arrowX >= maxX)
        {
            direction = 7;
        }
        if (direction != -1)
        {
            // Brightness falls with the larger of the two axis distances: a target 400 pixels away
            // gives 255 - 100 = 155, and from 1020 pixels on it stays 0. The added wave makes the
            // color pulse.
            int brightness = Math.max(Math.abs(targetX - cameraX), Math.abs(targetY - cameraY));
            brightness = 0xff - (brightness >> 2);
            if (brightness < 0)
            {
                brightness = 0;
            }
            int color = ImageUtil.blendColor(0xff0000, 0xff00, brightness + ImageUtil.wave(0, 60, 20));
            // The arrow is hidden when StateManager.getMode() is 3.
            if (StateManager.getMode() != 3)
            {
                ImageUtil.drawArrow(canvas, arrowX, arrowY, color, direction);
            }
        }
        // State 10 adds four fixed green arrows at the left, right, top and bottom of the margin
        // rectangle.
        if (StateManager.getState() == 10)
        {
            ImageUtil.drawArrow(canvas, 25, super.height >> 1, 65280, 9);
            ImageUtil.drawArrow(canvas, maxX, super.height >> 1, 65280, 8);
            ImageUtil.drawArrow(canvas, super.width >> 1, 50, 65280, 10);
            ImageUtil.drawArrow(canvas, super.width >> 1, maxY, 65280, 11);
        }
    }

    /**
     * drawScene calls this while the canvas is still translated, so effects are placed in world
     * coordinates.
     */
    private void flushCanvas()
    {
        super.effects.draw(canvas);
    }

    /**
     * Resets game.menuSelection to 0 when it points past the end of the current list, which can
     * happen when a shorter menu replaces a longer one.
     */
    private void drawMenu(int helpText, int y)
    {
        if (game.menuSelection > game.menuItems.length - 1)
        {
            game.menuSelection = 0;
        }
        drawMenuBox(helpText, game.menuItems, game.menuSelection, y);
    }

    /**
     * Builds the list into game.menuItems: item 11, item 40 only in modes 0, 1 and 3, a sound item
     * 151 or 152 by soundEnabled, a volume item 155 + volumeLevel, then 16. At most five items
     * fill the six-slot buffer and are copied into an array of exact length. With quitConfirm set,
     * the list 3, 2 with help text 14 replaces it.
     */
    private void drawPauseMenu()
    {
        if (game.quitConfirm == 0)
        {
            int items[] = new int[6];
            int count = 0;
            items[count++] = 11;
            if (game.gameMode == 0 || game.gameMode == 3 || game.gameMode == 1)
            {
                items[count++] = 40;
            }
            items[count++] = 151 + (GameState.soundEnabled ? 0 : 1);
            items[count++] = 155 + GameState.volumeLevel;
            items[count++] = 16;
            game.menuItems = new int[count];
            System.arraycopy(items, 0, game.menuItems, 0, count);
            drawMenu(79, 55);
            return;
        }
        game.menuItems = new int[2];
        game.menuItems[0] = 3;
        game.menuItems[1] = 2;
        drawMenu(14, 55);
    }

    /**
     * Measures the height that wrapped text needs at textWidth. It starts at 1 pixel and adds the
     * large font's line height, whichever font is passed, until a measuring pass with a null
     * Graphics reaches the text's last character.
     */
    public static int textHeight(SpriteRenderer font, int textIndex, int textWidth)
    {
        Frame text = FrameTable.entries[textIndex];
        int lastChar = text.length();
        int height = 1;
        int printed = font.drawWrapped(null, 0, 0, textWidth, height, text.data, 0);
        for (; printed < lastChar - 1; printed = font.drawWrapped(null, 0, 0, textWidth, height, text.data, 0))
        {
            height += ImageUtil.largeFont.lineHeight;
        }

        return height;
    }

    /**
     * Draws a box holding an optional wrapped help text and the items, one small-font line each,
     * with arrows 8 and 9 flanking the selected row. It also publishes the item count in
     * game.menuItemCount. Height is lineHeight * items + 25, plus help height + 3; for example, a
     * 12-pixel line with 3 items and no help text gives 61.
     */
    private void drawMenuBox(int helpText, int items[], int selection, int y)
    {
        game.menuItemCount = items.length;
        int boxHeight = (ImageUtil.smallFont.lineHeight + 0) * items.length + 20 + 5;
        int textWidth = super.width - 10 - 10 - 1;
        int helpHeight = 0;
        if (helpText != -1)
        {
            helpHeight = textHeight(ImageUtil.largeFont, helpText, textWidth);
            boxHeight += helpHeight + 3;
        }
        drawBox(y, boxHeight);
        int rowY = y + 20;
        if (helpText != -1)
        {
            Frame text = FrameTable.entries[helpText];
            ImageUtil.largeFont.align = 1;
            ImageUtil.largeFont.drawWrapped(canvas, 10, rowY, textWidth, helpHeight, text.data, 0);
            rowY += 3 + helpHeight;
        }
        ImageUtil.smallFont.align = 1;
        for (int item = 0; item < items.length; item++)
        {
            if (item == selection)
            {
                ImageUtil.drawArrow(canvas, 25, rowY, 0, 8);
                ImageUtil.drawArrow(canvas, super.width - 5 - 20, rowY, 0, 9);
            }
            rowY = ImageUtil.smallFont.drawText(canvas, centerX, rowY, items[item]) + 0;
        }

    }

    /**
     * Draws a filled rounded rectangle 5 pixels in from each side, with an outline inset a further
     * 5 pixels inside it.
     */
    private void drawBox(int y, int boxHeight)
    {
        canvas.setColor(6834208);
        canvas.fillRoundRect(5, y, super.width - 10, boxHeight, 20, 20);
        canvas.setColor(11042880);
        canvas.drawRoundRect(10, y + 5, (super.width - 10 - 10) - 1, (boxHeight - 10) - 1, 15, 15);
    }

    /**
     * Scrolls the background by frameDelta except while ScreenMetrics.state is 9, then renders it
     * for the current camera in screen space, before drawScene translates the canvas.
     */
    private void applyCameraOffset()
    {
        if (ScreenMetrics.state != 9)
        {
            ImageUtil.background.scroll(frameDelta);
        }
        ImageUtil.background.render(canvas, cameraX, cameraY);
    }

    /**
     * Draws the player's vehicle and character at the player position, choosing an animation row
     * and frame from the game state; nothing is drawn while respawnTimer is not -1. The vehicle
     * frame index is row * 8 + frame, so row 6 frame 3 is 51.
     */
    private void drawEnemyPath()
    {
        if (game.respawnTimer != -1)
        {
            return;
        }
        int playerX = game.playerX;
        int playerY = game.playerY;
        int screenX = ImageUtil.fromFixed(playerX << 12);
        int screenY = ImageUtil.fromFixed(playerY << 12);
        // Java's % keeps the sign, so a negative angle is brought into 0..359; for example, -30
        // becomes 330.
        int angle = game.angle % 360;
        if (angle < 0)
        {
            angle += 360;
        }
        int direction = game.direction();
        int transform = 0;
        // Facing direction -1 selects transform 8192 for the vehicle draw; some rows reset it to 0
        // below.
        if (direction == -1)
        {
            transform = 8192;
        }
        int previousRow = animRow;
        // animTimer banks frame time and steps animFrame once for each whole 100 ms past the
        // threshold, keeping the remainder: 250 ms banked gives two steps with 50 left over.
        animTimer += frameDelta;
        while (animTimer > 100)
        {
            animTimer -= 100;
            animFrame++;
        }

        // A hit counts as recent from 100 to 300 ms after lastHitTime; being stunned also selects
        // the hurt row.
        boolean recentHit = game.clock - game.lastHitTime < 300 && game.clock - game.lastHitTime > 100;
        boolean hurt = recentHit || game.stunned;
        // Hurt row 6 flickers between frames 0 and 1 every 100 ms. A recent hit pins frame 2;
        // while only stunned, impactForce below 819 uses frames 3 and 4, and below 1365 frame 2.
        if (hurt)
        {
            animRow = 6;
            animFrame = (animTime / 100) % 2;
            if (!recentHit)
            {
                if (game.impactForce < 819)
                {
                    animFrame += 3;
                } else
                if (game.impactForce < 1365)
                {
                    animFrame = 2;
                }
            } else
            {
                animFrame = 2;
            }
        } else
        if (((ScreenMetrics) game).crashed || ((ScreenMetrics) game).fallen)
        {
            // Crash or fall uses row 3, advancing every 200 ms and drawn without the mirror
            // transform.
            animRow = 3;
            animFrame = animTime / 200;
            transform = 0;
        } else
        if (StateManager.getState() == 6 || StateManager.getState() == 13 || Keys.contacts == 0 && game.resultsTime() < 2000 && StateManager.getState() == 2)
        {
            // Row 5 is used in states 6 and 13, and in state 2 while Keys.contacts is 0 during the
            // first 2000 ms of resultsTime.
            animRow = 5;
        } else
        if (Keys.contacts == 0 && game.contactTime() > 300)
        {
            // Row 2 is used when Keys.contacts is 0 and contactTime exceeds 300 ms; state 4 uses
            // row 4.
            animRow = 2;
        } else
        if (StateManager.getState() == 4)
        {
            animRow = 4;
            animFrame = animTime / 200;
        } else
        {
            // Otherwise the ground rows apply. Row 1 cycles eight frames every 100 ms and runs
            // them backwards (8 - frame) when facing -1, with vehicle 2 dropping the transform.
            // Row 0 takes the frame from angle / 60, 0 to 5. The switch to row 1 above speed 60,
            // or to row 0 below 30, happens only on a frame that is a multiple of 8; any other row
            // falls back to 0.
            if (animRow == 1)
            {
                animFrame = (animTime / 100) % 8;
                if (direction == -1)
                {
                    if (game.vehicleIndex == 2)
                    {
                        transform = 0;
                    }
                    animFrame = 8 - animFrame;
                }
            } else
            {
                animFrame = angle / 60;
            }
            if (game.speed() > 60 && animFrame % 8 == 0)
            {
                animRow = 1;
            } else
            if (game.speed() < 30 && animFrame % 8 == 0)
            {
                animRow = 0;
            } else
            if (animRow != 1 && animRow != 0)
            {
                animRow = 0;
            }
        }
        // Any row change restarts at frame 0, overriding the frame chosen above for that first
        // frame.
        if (previousRow != animRow)
        {
            animFrame = 0;
        }
        int frame = Math.abs(animFrame % 8) + animRow * 8;
        // Vehicle 2 is drawn 4 pixels lower and 2 or 3 pixels to the right, the smaller shift for
        // row 0 facing -1.
        if (game.vehicleIndex == 2)
        {
            if (animRow == 0 && direction == -1)
            {
                vehicleSprite.drawFrameTransformed(canvas, screenX + 2, screenY + 4, frame, transform);
            } else
            {
                vehicleSprite.drawFrameTransformed(canvas, screenX + 3, screenY + 4, frame, transform);
            }
        } else
        {
            vehicleSprite.drawFrameTransformed(canvas, screenX, screenY, frame, transform);
        }
        // While hurt, the character frame is replaced by two 26 x 13 regions copied from x 104 of
        // the character image, centered 13 pixels left and right of the player and 13 above.
        if (hurt)
        {
            Image image = characterSprite.image;
            canvas.drawRegion(image, 104, 0, 26, 13, 0, screenX - 13, screenY - 13, 3);
            canvas.drawRegion(image, 104, 0, 26, 13, 0, screenX + 13, screenY - 13, 3);
        } else
        {
            // The character frame falls as the angle rises: angle 0 gives 16, 90 gives 13, and 359
            // gives 1.
            int characterFrame = 16 - angle / 23;
            characterSprite.drawFrame(canvas, screenX, screenY, characterFrame);
        }
    }

    /**
     * Draws a straight rail as tiles spaced evenly along the span, stepping in 12-bit fixed point.
     * Example: length 20 gives 3 steps because 16 < 20, each step is dx * 4096 / 3, and 4 tiles
     * are drawn because steps is incremented so that both ends get a tile; length 0 draws nothing.
     */
    private void drawRail(int startX, int startY, int endX, int endY, int length, int frame, boolean selected,
            int sag)
    {
        // one tile every 8 pixels, rounded up
        int steps;
        if ((length / 8) * 8 < length)
        {
            steps = length / 8 + 1;
        } else
        {
            steps = length / 8;
        }
        if (steps <= 0)
        {
            return;
        }
        int stepX = ((endX - startX) << 12) / steps;
        int stepY = ((endY - startY) << 12) / steps;
        steps++;
        int x = startX << 12;
        int y = startY << 12;
        // Unselected rails use the frame seven places further on, so each rail kind has a selected
        // and an unselected frame.
        frame = selected ? frame : frame + 7;
        for (int step = 0; step < steps; step++)
        {
            railSprite.drawFrame(canvas, x >> 12, y >> 12, frame);
            x += stepX;
            y += stepY;
            // With sag, y is rescaled through FixedMath.mul by sag + 0x1000 after every step, so
            // the shift compounds toward the far end of the rail.
            if (sag > 0)
            {
                y = FixedMath.mul(y, sag + 0x1000);
            }
        }

    }

    /**
     * True when value shares any set bit with flag.
     */
    private static boolean hasFlag(int value, int flag)
    {
        if ((value & flag) > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Fills pathChain by starting at the first object of type 1 (object 0 when none has that type)
     * and following game.linkedObject for up to 16 links; once a link returns -1, the remaining
     * entries stay -1. drawTowerMarkers reads the chain to skip cables for type-5 objects, and the
     * chain changes only when this method is called.
     */
    public final void buildPathChain()
    {
        int start = 0;
        int types[] = ScreenMetrics.objectTypes();
        for (int index = 0; index < types.length; index++)
        {
            if (types[index] == 1)
            {
                start = index;
                break;
            }
        }

        int current = start;
        for (int link = 0; link < pathChain.length; link++)
        {
            pathChain[link] = current;
            if (current != -1)
            {
                current = game.linkedObject(current);
            }
        }

    }

    /**
     * Draws cables between objects. A type-2 object with flag 8 joins the next later type-2 object
     * of the same group (params[2] >> 8) with two parallel cables 10 pixels to either side. Other
     * type-2 objects with flag 128, and type-5 objects not on pathChain, join their linked object
     * with one cable.
     */
    private void drawTowerMarkers()
    {
        int types[] = ScreenMetrics.objectTypes();
        Point positions[] = ScreenMetrics.objectPositions();
        for (int index = 0; index < types.length; index++)
        {
            int x = ImageUtil.fromFixed(positions[index].x);
            int y = ImageUtil.fromFixed(positions[index].y);
            int params[] = ScreenMetrics.objectParams(index);
            switch (types[index])
            {
                case 2:
                {
                    int flags = params[2];
                    // Flag 8 takes precedence: its branch ends the case, so flag 128 is not
                    // checked for such an object.
                    if (hasFlag(flags, 8))
                    {
                        // connect to the next object of the same group
                        int group = params[2] >> 8;
                        int other = index + 1;
                        // Only the first matching later object is joined, so a group of n objects
                        // forms a chain of n - 1 spans.
                        while (other < types.length)
                        {
                            if (other != index && types[other] == 2 && ScreenMetrics.objectParams(other)[2] >> 8 == group)
                            {
                                int otherX = ImageUtil.fromFixed(positions[other].x);
                                int otherY = ImageUtil.fromFixed(positions[other].y);
                                ImageUtil.drawCable(canvas, x - 10, y, otherX - 10, otherY, 0xc0c0c0, 0x808080);
                                ImageUtil.drawCable(canvas, x + 10, y, otherX + 10, otherY, 0xc0c0c0, 0x808080);
                                break;
                            }
                            other++;
                        }
                        break;
                    }
                    int linked;
                    if (hasFlag(flags, 128) && (linked = game.linkedObject(index)) != -1)
                    {
                        int linkedX = ImageUtil.fromFixed(positions[linked].x);
                        int linkedY = ImageUtil.fromFixed(positions[linked].y);
                        ImageUtil.drawCable(canvas, x, y, linkedX, linkedY, 0xc0c0c0, 0x808080);
                    }
                    break;
                }

                case 5:
                {
                    boolean unlinked = true;
                    for (int link = 0; link < pathChain.length; link++)
                    {
                        if (pathChain[link] == index)
                        {
                            unlinked = false;
                            break;
                        }
                    }
                    int linked;
                    if (unlinked && (linked = game.linkedObject(index)) != -1)
                    {
                        int linkedX = ImageUtil.fromFixed(positions[linked].x);
                        int linkedY = ImageUtil.fromFixed(positions[linked].y);
                        ImageUtil.drawCable(canvas, x, y, linkedX, linkedY, 0xc0c0c0, 0x808080);
                    }
                    break;
                }

                default:
                    break;
            }
        }

    }

    /**
     * Culls by type with a 50-pixel margin around the camera view. Types 3, 4, 6, 11, 12 and 15
     * test both axes, types 16 and 18 test only the vertical axis, type 2 is culled vertically
     * only while params[4] and its objectStates entry are both 0, and every other type is kept.
     * Example: on a 320-high screen, a relative y of 400 is past 370 and is culled.
     */
    private boolean isOnScreen(int x, int y, int type, int index)
    {
        int relativeX = x - cameraX;
        int relativeY = y - cameraY;
        switch (type)
        {
            case 2:
                if (ScreenMetrics.objectParams(index)[4] == 0 && game.objectStates[index] == 0 && (relativeY < -50 || relativeY > super.height + 50))
                {
                    return false;
                }
                break;

            case 3:
            case 4:
            case 6:
            case 11:
            case 12:
            case 15:
                if (relativeX >= -50 && relativeY >= -50 && relativeX <= super.width + 50 && relativeY <= super.height + 50)
                {
                    return true;
                }
                return false;

            case 16:
                targetX = x;
                targetY = y;
                // fall through
            case 18:
                if (relativeY >= -50 && relativeY <= super.height + 50)
                {
                    return true;
                }
                return false;

            default:
                break;
        }
        return true;
    }

    /**
     * Draws every object whose objectVisible flag is set and that passes isOnScreen, according to
     * its type. Pickups, coins and type-21 text share one bob offset from game.time, and the
     * animated strips step every 200 ms of animTime.
     */
    private void drawEnemies()
    {
        boolean visible = false;
        int x = 0;
        int y = 0;
        int types[] = ScreenMetrics.objectTypes();
        Point positions[] = ScreenMetrics.objectPositions();
        int bob = ImageUtil.toPixels(ImageUtil.timedWave(0, 5, 20, game.time));
        for (int index = 0; index < types.length; index++)
        {
            // Objects hidden by objectVisible skip the position lookup and the culling test, so
            // isOnScreen leaves the arrow target unchanged for them.
            visible = ScreenMetrics.objectVisible()[index];
            if (visible)
            {
                x = ImageUtil.fromFixed(positions[index].x);
                y = ImageUtil.fromFixed(positions[index].y);
                visible = isOnScreen(x, y, types[index], index);
            }
            if (!visible)
            {
                continue;
            }
            int params[] = ScreenMetrics.objectParams(index);
            switch (types[index])
            {
                case 2:
                    drawRailObject(index, x, y, params);
                    break;

                case 3:
                    pickupSprite.drawFrame(canvas, x, y + bob, animTime / 200);
                    break;

                case 4:
                    coinSprite.drawFrame(canvas, x, y + bob, animTime / 200);
                    break;

                case 6:
                    // Levers and switches show frame 1 while they are the active object, no other
                    // object is locked, and contact began less than 300 ms ago.
                    if (index == game.activeObject && (game.lockedObject == -1 || game.lockedObject == game.activeObject) && game.contactTime() < 300)
                    {
                        leverSprite.drawFrame(canvas, x, y, 1);
                        break;
                    }
                    leverSprite.drawFrame(canvas, x, y, 0);
                    break;

                case 8:
                    drawWall(x, y, params);
                    break;

                case 11:
                    if (index == game.activeObject && (game.lockedObject == -1 || game.lockedObject == game.activeObject) && game.contactTime() < 300)
                    {
                        switchSprite.drawFrame(canvas, x, y, 1);
                        break;
                    }
                    switchSprite.drawFrame(canvas, x, y, 0);
                    break;

                case 12:
                    drawSign(x, y, params);
                    break;

                case 15:
                    flagSprite.drawFrame(canvas, x, y, animTime / 200);
                    break;

                case 16:
                    drawTrack(index, params);
                    break;

                case 18:
                    drawConveyor(index, params);
                    break;

                case 19:
                    drawSpring(index, x, y);
                    break;

                case 20:
                    drawLink(index);
                    break;

                case 21:
                {
                    // Type 21 wraps text entry 249 + params[2] in an area width - 100 wide and 100
                    // tall, centered on x.
                    int textWidth = super.width - 100;
                    Frame frame = FrameTable.entries[249 + params[2]];
                    ImageUtil.smallFont.drawWrapped(canvas, x - textWidth / 2, y + bob, textWidth, 100, frame.data, 0);
                    break;
                }

                default:
                    break;
            }
        }

    }

    /**
     * Lays a row of wall tiles chosen by the angle in params[3]: 45 to 134 runs down from the
     * position (frame 1), 135 to 224 runs right from x + params[0] (frame 3), 225 to 315 runs down
     * from x + params[0] (frame 0), and any other angle runs right along y + params[1] (frame 2).
     * The count divides the span by one frame dimension, steps by the other, and adds one tile:
     * 100 over 16-pixel frames gives 7 tiles.
     */
    private void drawWall(int baseX, int baseY, int params[])
    {
        int stepX = 0;
        int stepY = 0;
        int angle = params[3];
        int x = baseX;
        int y = baseY;
        int frame;
        int count;
        if (angle >= 45 && angle <= 315)
        {
            if (angle < 135)
            {
                frame = 1;
                count = params[1] / wallSprite.frameHeight(1);
                stepY = wallSprite.frameWidth(1);
            } else
            if (angle < 225)
            {
                frame = 3;
                count = params[0] / wallSprite.frameWidth(3);
                stepX = wallSprite.frameHeight(3);
                x += params[0];
            } else
            {
                frame = 0;
                count = params[1] / wallSprite.frameHeight(0);
                stepY = wallSprite.frameWidth(0);
                x += params[0];
            }
        } else
        {
            frame = 2;
            count = params[0] / wallSprite.frameWidth(2);
            stepX = wallSprite.frameHeight(2);
            y += params[1];
        }
        count++;
        for (int tile = 0; tile < count; tile++)
        {
            wallSprite.drawFrame(canvas, x, y, frame);
            x += stepX;
            y += stepY;
        }

    }

    /**
     * For a linked object, draws one cable between its first two Keys.points; nothing is drawn if
     * either point is null.
     */
    private void drawLink(int index)
    {
        if (game.linkedObject(index) != -1)
        {
            int first = Keys.firstPoint(index);
            Point start = Keys.points[first];
            Point end = Keys.points[first + 1];
            if (start == null || end == null)
            {
                return;
            }
            int startX = ImageUtil.fromFixed(start.x);
            int startY = ImageUtil.fromFixed(start.y);
            int endX = ImageUtil.fromFixed(end.x);
            int endY = ImageUtil.fromFixed(end.y);
            ImageUtil.drawCable(canvas, startX, startY, endX, endY, 0xaaaaaa, 0x505050);
        }
    }

    /**
     * Draws the base 5 pixels below y and the top raised while this is the active object: lift is
     * 4 - contactTime / 50, so 4 pixels at contact, 2 after 100 ms, and 0 from 200 ms on.
     */
    private void drawSpring(int index, int x, int y)
    {
        int lift = 0;
        if (index == game.activeObject && (game.lockedObject == -1 || game.lockedObject == game.activeObject))
        {
            lift = 4 - game.contactTime() / 50;
            if (lift < 0)
            {
                lift = 0;
            }
        }
        springSprite.drawFrame(canvas, x, y + 5, 1);
        springSprite.drawFrame(canvas, x, y - lift, 0);
    }

    /**
     * params[1] values 1, 2 and 3 select rotations 180, 270 and 90, and any other value selects 0;
     * params[0] gives the frame.
     */
    private void drawSign(int x, int y, int params[])
    {
        int rotation = 0;
        switch (params[1])
        {
            case 1:
                rotation = 180;
                break;

            case 2:
                rotation = 270;
                break;

            case 3:
                rotation = 90;
                break;

            default:
                break;
        }
        signSprite.drawFrameTransformed(canvas, x, y, params[0], rotation);
    }

    /**
     * Draws a belt from the first point to the x of the second: one start piece, middle pieces
     * while they fit before the end piece, then the end piece. Three animation phases shift every
     * 100 ms of animTime, forward or backward by the sign of params[0]. Example: animTime 1000
     * with params[0] positive gives offset 10, phase 2, start frame 0, middle frame 3 and end
     * frame 6.
     */
    private void drawConveyor(int index, int params[])
    {
        int first = Keys.firstPoint(index);
        int startX = ImageUtil.fromFixed(Keys.points[first].x);
        int y = ImageUtil.fromFixed(Keys.points[first].y);
        int endX = ImageUtil.fromFixed(Keys.points[first + 1].x);
        // the belt scrolls in the direction of params[0]
        int offset = animTime * (params[0] > 0 ? 1 : -1) / 100;
        // Java's % can be negative, so the phase is moved into 0..2.
        int phase = -offset % 3;
        if (phase < 0)
        {
            phase += 3;
        }
        int startFrame = 2 - phase;
        int endFrame = 6 + startFrame;
        int endWidth = conveyorSprite.frameWidth(endFrame);
        int x = startX;
        conveyorSprite.drawFrame(canvas, x, y, startFrame);
        x += conveyorSprite.frameWidth(startFrame);
        int middleFrame = startFrame % 3 + 3;
        int middleWidth = conveyorSprite.frameWidth(middleFrame);
        for (; x < endX - endWidth; x += middleWidth)
        {
            conveyorSprite.drawFrame(canvas, x, y, middleFrame);
        }

        conveyorSprite.drawFrame(canvas, x, y, endFrame);
    }

    /**
     * Splits the span into six sections laid left to right: left edge, left slope, the two halves
     * of params[2], right slope and right edge, each starting where the previous one ends.
     * Example: start 0 with params 10, 20, 40, 20, 10 places the sections at 0, 10, 30, 50, 70 and
     * 90.
     */
    private void drawTrack(int index, int params[])
    {
        int first = Keys.firstPoint(index);
        // Track tiles sit 4 pixels below the first point.
        int y = ImageUtil.fromFixed(Keys.points[first].y) + 4;
        int leftEdge = params[0];
        int leftSlope = params[1];
        int leftHalf = params[2] >> 1;
        int rightHalf = leftHalf;
        int rightSlope = params[3];
        int rightEdge = params[4];
        int start = Keys.points[first].x >> 12;
        int leftSlopeX = start + leftEdge;
        int leftHalfX = start + leftEdge + leftSlope;
        int rightHalfX = start + leftEdge + leftSlope + leftHalf;
        int rightSlopeX = start + leftEdge + leftSlope + leftHalf + rightHalf;
        int rightEdgeX = start + leftEdge + leftSlope + leftHalf + rightHalf + rightSlope;
        drawTrackSection(leftHalfX, y, leftHalf, 2);
        drawTrackSection(leftSlopeX, y, leftSlope, 1);
        drawTrackSection(start, y, leftEdge, 0);
        drawTrackSection(rightHalfX, y, rightHalf, 3);
        drawTrackSection(rightSlopeX, y, rightSlope, 4);
        drawTrackSection(rightEdgeX, y, rightEdge, 5);
    }

    /**
     * Draws each segment between consecutive points as a rail. The frame is picked once from the
     * flags with priority 8, 64, 1, 16, 2, 128, or frame 2 if none is set. The end image is drawn
     * at the object position unless the rail is sagging or has no segments.
     */
    private void drawRailObject(int index, int x, int y, int params[])
    {
        int flags = params[2];
        int frame = -1;
        boolean selected = false;
        int point = Keys.firstPoint(index);
        int segments = ScreenMetrics.segmentCount(index);
        int sag = 0;
        // A flag-64 rail starts to sag 1000 ms after its trigger time and gains one unit every 4
        // ms; 2000 ms after the trigger, sag is 250.
        if (Keys.isFlagSet(flags, 64) && Keys.triggerTimes[index] != 0 && game.time - Keys.triggerTimes[index] > 1000)
        {
            sag = (game.time - Keys.triggerTimes[index] - 1000) / 4;
        }
        for (int segment = 0; segment < segments; segment++)
        {
            if (frame == -1)
            {
                frame = 2;
                if (hasFlag(flags, 8))
                {
                    frame = 6;
                } else
                if (hasFlag(flags, 64))
                {
                    frame = 5;
                } else
                if (hasFlag(flags, 1))
                {
                    frame = 0;
                } else
                if (hasFlag(flags, 16))
                {
                    frame = 3;
                } else
                if (hasFlag(flags, 2))
                {
                    frame = 4;
                } else
                if (hasFlag(flags, 128))
                {
                    frame = 1;
                }
                selected = index == game.selectedRail;
            }
            int startX = ImageUtil.fromFixed(Keys.points[point].x);
            int startY = ImageUtil.fromFixed(Keys.points[point].y);
            int endX = ImageUtil.fromFixed(Keys.points[point + 1].x);
            int endY = ImageUtil.fromFixed(Keys.points[point + 1].y);
            // The first segment's length is doubled unless the object has exactly two segments.
            int length = (ScreenMetrics.segmentLength(index, segment) << 12) * (segment == 0 && segments != 2 ? 2 : 1);
            length = ImageUtil.fromFixed(length);
            drawRail(startX, startY, endX, endY, length, frame, selected, sag);
            point++;
        }

        if (frame != -1 && sag == 0)
        {
            canvas.drawImage(railEndImage, x, y + 1, 3);
        }
    }

    /**
     * Draws one section of at least two 12-pixel tiles. Left sections (0 to 2) are drawn right to
     * left on row section, reaching one tile further left for section 0. Right sections (3 to 5)
     * are drawn left to right, mirrored on rows 2, 1 and 0, with one extra tile for section 5. The
     * first tile drawn uses frame + 2, the last frame + 0, and those between frame + 1.
     */
    private void drawTrackSection(int x, int y, int length, int section)
    {
        int left = ImageUtil.toPixels(x);
        int sectionWidth = ImageUtil.toPixels(length);
        int tiles = sectionWidth / 12;
        if (tiles < 2)
        {
            tiles = 2;
        }
        if (section > 2)
        {
            // right-hand sections are drawn mirrored, left to right
            int count = tiles + 1;
            if (section == 5)
            {
                count++;
            }
            int row = 3 - section + 2;
            for (int tile = 0; tile < count; tile++)
            {
                int tileX = left + 12 * tile;
                // The canvas is translated, so width + cameraX is the right edge of the view in
                // world pixels; drawing stops once a tile lies more than 6 pixels past it.
                if (tileX > super.width + cameraX + 6)
                {
                    return;
                }
                int frame = row * 3;
                if (tile == 0)
                {
                    frame += 2;
                } else
                if (tile != count - 1)
                {
                    frame++;
                }
                trackSprite.drawFrameTransformed(canvas, tileX, y, frame, 0x2000);
            }
            return;
        }
        int last = 0;
        if (section == 0)
        {
            last--;
        }
        // Example: a section 40 pixels wide on row 1 has 3 tiles and draws tiles 3 down to 0 with
        // frames 5, 4, 4 and 3, stopping early once a tile lies more than 6 pixels left of
        // cameraX.
        for (int tile = tiles; tile >= last; tile--)
        {
            int tileX = left + 12 * tile;
            if (tileX < cameraX - 6)
            {
                return;
            }
            int frame = section * 3;
            if (tile == tiles)
            {
                frame += 2;
            } else
            if (tile != last)
            {
                frame++;
            }
            trackSprite.drawFrameTransformed(canvas, tileX, y, frame, 0);
        }
    }

    /**
     * Spawns two type-0 effects 20 pixels to either side of the player and 30 above.
     */
    public final void drawAlertBadge()
    {
        super.effects.spawn(game.playerX - 20, game.playerY - 30, 0);
        super.effects.spawn(game.playerX + 20, game.playerY - 30, 0);
    }

    /**
     * Spawns one type-4 effect 20 pixels left of and above the player.
     */
    public final void spawnSparkEffect()
    {
        super.effects.spawn(game.playerX - 20, game.playerY - 20, 4);
    }

    /**
     * Keeps at most one type-1 effect at the player, offset by -17 on both axes. While the
     * previous one is still active it is moved there; otherwise a new one is spawned and its
     * handle kept.
     */
    public final void drawCursorButton()
    {
        int x = game.playerX - 17;
        int y = game.playerY - 17;
        if (cursorEffect != -1 && super.effects.active[cursorEffect])
        {
            if (cursorEffect != -1)
            {
                super.effects.move(cursorEffect, x, y);
            }
            return;
        }
        cursorEffect = super.effects.spawn(x, y, 1);
    }

    public final void spawnHitEffect(int x, int y)
    {
        super.effects.spawn(x, y, 2);
    }

    /**
     * Shifts by half of the type-5 size from EffectInfo.sizes, so the effect is centered on x, y.
     */
    public final void spawnCenteredEffect(int x, int y)
    {
        int left = x - (EffectInfo.sizes[5][0] >> 1);
        int top = y - (EffectInfo.sizes[5][1] >> 1);
        super.effects.spawn(left, top, 5);
    }

    /**
     * Spawns a type-3 effect 17 below the player only when the previous one has finished; unlike
     * the cursor effect, it is not moved afterwards.
     */
    public final void spawnShadowEffect()
    {
        if (shadowEffect == -1 || !super.effects.active[shadowEffect])
        {
            shadowEffect = super.effects.spawn(game.playerX, game.playerY + 17, 3);
        }
    }
}
