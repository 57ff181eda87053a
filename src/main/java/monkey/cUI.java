package monkey;

import Coral.Graphics2D.crlFont;
import Coral.Util.crlResourceManager;
import Coral.crlCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu base: holds the page table, turns keys into page actions and draws a page through the
 * hooks of the subclass. It also draws the screens shown before the menu: the language choice,
 * the sound prompt and the splash screens.
 */
public abstract class cUI {

    /**
     * Page table columns read here: [0] mode, [3] and [4] the left soft key's label and action,
     * [5] and [6] the right soft key's, [8] option count, then one triple per option from [11].
     */
    public static final int PAGE_MODE = 0,
            PAGE_LSK_LABEL = 3,
            PAGE_LSK_ACTION = 4,
            PAGE_RSK_LABEL = 5,
            PAGE_RSK_ACTION = 6,
            PAGE_OPTION_COUNT = 8,
            PAGE_OPTIONS = 11,
            OPTION_FIELDS = 3;

    public static final int SOFTKEY_MARGIN = 2;

    public static int _mUIoption;
    public static int[][] _mUIdsgnLayout;
    public static int _mUIdsgn;
    public static int _mUIwidth, _mUIheight, _mUIwidthCent;
    public static crlFont[] mFont;

    protected Graphics g;
    protected crlCanvas mCanvas;

    private int splashStart = -1;
    private int prePageOption;

    /**
     * The option field size and the number of wheel slots are fixed by the page table layout.
     */
    public void open(crlCanvas canvas, int optionFields, int[][] layout, int wheelSlots) {
        mCanvas = canvas;
        _mUIdsgnLayout = layout;
        _mUIwidth = canvas.screenWidth();
        _mUIheight = canvas.screenHeight();
        _mUIwidthCent = _mUIwidth >> 1;
    }

    /**
     * Makes the page of this mode current; a mode with no page leaves the current one.
     */
    public void setMode(int mode) {
        for (int row = 0; row < _mUIdsgnLayout.length; row++) {
            if (_mUIdsgnLayout[row][PAGE_MODE] == mode) {
                _mUIdsgn = row;
                return;
            }
        }
    }

    public void pushMode(int mode) {
        setMode(mode);
    }

    public int getCurrentOptionData(int field) {
        return _mUIdsgnLayout[_mUIdsgn][PAGE_OPTIONS + field + _mUIoption * OPTION_FIELDS];
    }

    /**
     * The subclass moves the selection first; on a fresh press it didn't take, the soft keys run
     * their page actions and fire runs the highlighted option's action, or on a page without
     * options the left soft key's action.
     */
    public void update(int keys) {
        int[] row = _mUIdsgnLayout[_mUIdsgn];
        if (!menuKeyEvent(keys, row) || crlCanvas.mPadDB != 1) {
            return;
        }
        if ((keys & crlCanvas.PAD_SOFT_LEFT) != 0 && row[PAGE_LSK_LABEL] != 0) {
            crlCanvas.mPadDB = 0;
            usrActionUI(row[PAGE_LSK_ACTION]);
        } else if ((keys & crlCanvas.PAD_SOFT_RIGHT) != 0 && row[PAGE_RSK_LABEL] != 0) {
            crlCanvas.mPadDB = 0;
            usrActionUI(row[PAGE_RSK_ACTION]);
        } else if ((keys & crlCanvas.PAD_FIRE) != 0) {
            crlCanvas.mPadDB = 0;
            usrActionUI(row[PAGE_OPTION_COUNT] > 0 ? getCurrentOptionData(1) : row[PAGE_LSK_ACTION]);
        }
    }

    public void setGraphics(Graphics g) {
        this.g = g;
    }

    public void render(Graphics g) {
        this.g = g;
        drawBackground();
        drawPanel();
        drawOptions();
        drawSurround();
    }

    public int getSKPositiveX(int labelId) {
        return SOFTKEY_MARGIN;
    }

    public int getSKNegativeX(int labelId) {
        byte[] label = crlResourceManager.mLocaleText[labelId].get();
        return _mUIwidth - SOFTKEY_MARGIN - mFont[0].getWidth(label, 0, label.length);
    }

    public int getSKfooterY() {
        return _mUIheight - mFont[0].getHeight() - SOFTKEY_MARGIN;
    }

    /**
     * Shows each image for seconds seconds on its background colour, centred; true once the last
     * has been shown.
     */
    public boolean renderSplash(long[] ids, int[] colours, int seconds) {
        if (splashStart < 0) {
            splashStart = cCanvas.time;
        }
        int splash = (cCanvas.time - splashStart) / (seconds * 1000);
        if (splash >= ids.length) {
            return true;
        }
        g.setColor(colours[splash]);
        g.fillRect(0, 0, _mUIwidth, _mUIheight);
        Image image = crlCanvas.gResourceManager.getImageByID(ids[splash]);
        if (image != null) {
            g.drawImage(image, _mUIwidth >> 1, _mUIheight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        return false;
    }

    /**
     * Lists the languages of the mask (bit i for cCanvas.LANGUAGE_STRINGS[i]) by their codes, as
     * the strings aren't loaded yet. Up and down move, fire or the left soft key choose: the
     * choice goes to crlResourceManager.mLanguage and 1 is returned. The right soft key returns
     * 0 to quit; -1 while choosing.
     */
    public int renderLanguageSelect(int mask, int keys) {
        int[] languages = new int[cCanvas.LANGUAGE_STRINGS.length];
        int count = 0;
        for (int i = 0; i < cCanvas.LANGUAGE_STRINGS.length; i++) {
            if ((mask & (1 << i)) != 0) {
                languages[count++] = i;
            }
        }
        int choice = choose(keys, count);
        if (choice == 1) {
            crlResourceManager.mLanguage = languages[prePageOption];
            prePageOption = 0;
        }

        crlFont font = cBaseRenderer.textFont;
        g.setColor(0xffffff);
        g.fillRect(0, 0, _mUIwidth, _mUIheight);
        font.setAlign(1);
        int y = (_mUIheight - count * (font.getHeight() + 4)) >> 1;
        for (int i = 0; i < count; i++) {
            if (i == prePageOption) {
                cBaseRenderer.drawArrow(g, _mUIwidthCent - 30, y + (font.getHeight() >> 1), 0, 8);
            }
            font.print(g, _mUIwidthCent, y, cCanvas.LANGUAGE_STRINGS[languages[i]].getBytes());
            y += font.getHeight() + 4;
        }
        cBaseRenderer.drawArrow(g, 12, _mUIheight - 12, 0, 13);
        font.setAlign(2);
        font.print(g, _mUIwidth - SOFTKEY_MARGIN, _mUIheight - font.getHeight() - SOFTKEY_MARGIN, new byte[]{'X', 0});
        return choice;
    }

    /**
     * Asks whether to play sound: on (returns 1) or off (returns 0); -1 while choosing.
     */
    public int renderAudioEnable(int keys) {
        int choice = choose(keys, 2);
        int result = (choice == 1) ? 1 - prePageOption : -1;
        if (choice == 1) {
            prePageOption = 0;
        }

        crlFont font = cBaseRenderer.headerFont;
        g.setColor(0xffffff);
        g.fillRect(0, 0, _mUIwidth, _mUIheight);
        font.setAlign(1);
        int y = font.print(g, _mUIwidthCent, _mUIheight >> 2, cUItext.TXT_SOUND) + 10;
        int[] options = {cUItext.TXT_ON, cUItext.TXT_OFF};
        for (int i = 0; i < options.length; i++) {
            if (i == prePageOption) {
                cBaseRenderer.drawArrow(g, _mUIwidthCent - 40, y + (font.getHeight() >> 1), 0, 8);
            }
            y = font.print(g, _mUIwidthCent, y, options[i]) + 4;
        }
        cBaseRenderer.textFont.setAlign(0);
        cBaseRenderer.textFont.print(g, SOFTKEY_MARGIN, _mUIheight - cBaseRenderer.textFont.getHeight() - SOFTKEY_MARGIN, cUItext.TXT_SELECT);
        return result;
    }

    /**
     * Moves the pre-menu selection over count entries on fresh presses: 1 when fire or the left
     * soft key chooses it, 0 for the right soft key, else -1.
     */
    private int choose(int keys, int count) {
        if (crlCanvas.mPadDB != 1) {
            return -1;
        }
        crlCanvas.mPadDB = 0;
        if ((keys & (crlCanvas.PAD_UP | crlCanvas.PAD_LEFT)) != 0 && prePageOption > 0) {
            prePageOption--;
        } else if ((keys & (crlCanvas.PAD_DOWN | crlCanvas.PAD_RIGHT)) != 0 && prePageOption < count - 1) {
            prePageOption++;
        } else if ((keys & (crlCanvas.PAD_FIRE | crlCanvas.PAD_SOFT_LEFT)) != 0) {
            return 1;
        } else if ((keys & crlCanvas.PAD_SOFT_RIGHT) != 0) {
            return 0;
        }
        return -1;
    }

    protected abstract void usrActionUI(int action);

    protected abstract boolean menuKeyEvent(int keys, int[] pageRow);

    public abstract void drawBackground();

    protected abstract void drawPanel();

    protected abstract void drawSurround();

    protected abstract void drawOptions();

    abstract void usrDrawOptions(int[] data);

    abstract void usrDrawPanel(int panel);
}
