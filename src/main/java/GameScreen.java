/*
 * Draws and drives the game's menus, dialogs and battle overlay on a fixed 240x320 screen, using
 * framed-box helpers, bitmap digit strips and text that can carry inline '|' and '#RRGGBB' tags.
 * Each interactive screen runs its own blocking loop of ScreenDraw.beginInput, key checks,
 * endInput, redraw, renderer.flush and GameEngine.sleepFrame, and returns once confirm or back
 * settles a result. Static fields carry shared state: selectedIndex and scrollOffset keep the list
 * cursor between runItemMenu calls, party holds the member snapshot that loadPartySnapshot fills
 * and restoreParty releases, and loadBattleResources must run before any battle drawing and be
 * paired with releaseBattleResources. initLayout sets the dialog geometry that the party, shop and
 * artifact screens read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all screens share one set of cursors, loaded images and effect state,
 * and no instance is ever needed.
 */
public class GameScreen
{

    public static int brightColor = 15654848;
    public static int alertColor = 16711680;
    /**
     * Shared current text color. handleTextTag overwrites it on every '#RRGGBB' tag, and the new
     * value stays in force for later text in any method until another tag or assignment replaces
     * it.
     */
    public static int textColor = 2697245;
    public static int whiteColor = 16777215;
    /**
     * Pixels left on the current row. The typewriter methods reset it for each run and each page,
     * and handleTextTag shrinks it below one character width when it meets '|'.
     */
    public static int lineRemainWidth = 0;
    /**
     * Vertical counterpart of lineRemainWidth: pixels left before the page is full in row mode, or
     * before the column is full in column mode.
     */
    public static int lineRemainHeight = 0;
    /**
     * Page timeout in milliseconds for showLinedText, recomputed from its delay argument on every
     * call, so a delay of 50 gives 4000.
     */
    public static int pauseMillis = 10000;
    /**
     * Copied from GameEngine.screen when this class is initialized, so it keeps whatever object
     * that field held at that moment.
     */
    public static ScreenDraw renderer = GameEngine.screen;
    /**
     * Fill colors chosen by fillBlock's colorIndex. Index 0 fills dialog backgrounds, and
     * fillBlock needs an index from 0 to 7.
     */
    private static final int borderColors[] = {
        12434830, 5530433, 16118749, 9276777, 13883055, 10591108, 13883055, 0
    };
    /**
     * Ring colors for drawPanel, outermost first. The last entry also fills the interior in the -2
     * style.
     */
    private static final int panelColors[] = {
        2697245, 16118749, 9662270, 14067034, 15187323, 15715988
    };
    /**
     * Its last entry fills drawPanel's interior in the -3 style, and its length of four decides
     * the ring count there.
     */
    private static final int frameColors[] = {
        2105376, 6908265, 4539717, 13814965
    };
    /**
     * Width and height of one glyph for each digit font. drawDigits reads glyph n of style s at x
     * = n times the width in strip iconPaths[s], so the row order here and in iconPaths must
     * match.
     */
    public static final byte glyphSizes[][] = {
        {
            7, 9
        }, {
            7, 10
        }, {
            6, 7
        }, {
            12, 16
        }, {
            13, 19
        }
    };
    /**
     * One glyph-strip image per digit font, indexed by the same styleIndex as glyphSizes.
     */
    private static final String iconPaths[] = {
        "/u_12.png", "/u_19.png", "/u_20.png", "/u_39.png", "/u_40.png"
    };
    /**
     * Walking figure on the loading screen. It is created on the first showLoadingBar call and
     * reused by every later call.
     */
    private static Sprite npcSprite;
    /**
     * Cache of the four portrait sprites, filled lazily by drawRoleHead. A slot is rebuilt when it
     * is empty or its frames are gone.
     */
    private static Sprite roleHeadSprites[];
    /**
     * Top-left of the 176x208 dialog box. It stays 0 until initLayout sets (32, 56), so dialog
     * drawing done before initLayout lands at the screen corner.
     */
    private static int originX = 0;
    private static int originY = 0;
    /**
     * Content rectangle inside the dialog, derived in initLayout from the origin: x 40, y 92,
     * width 160, height 148.
     */
    private static int contentX;
    private static int contentY;
    private static int contentWidth;
    private static int contentHeight;
    /**
     * Height of the portrait box in drawCharacterDetail, 92 once initLayout has run.
     */
    private static int bottomY;
    /**
     * One entry per title-screen row. The value chooses both the action case in runTitleMenu and
     * which row of the label strip is drawn.
     */
    private static byte titleMenuIds[];
    private static final String mainMenuLabels[] = {
        "\u5373\u65F6\u5B58\u6863", "\u8BFB\u53D6\u8FDB\u5EA6", "\u53CC\u500D\u7ECF\u9A8C", "\u8D2D\u4E70\u91D1\u94B1", "\u6253\u6298\u5361\u7247", "\u89E3\u9664\u6012\u6C14\u9650\u5236", "\u97F3\u4E50\u5F00\u5173", "\u9000\u51FA\u6E38\u620F"
    };
    /**
     * Maps a main-menu row to its action case in runMainMenu. With this order, row n runs case n.
     */
    private static byte mainMenuActions[] = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
    /**
     * Member snapshot used by the party and shop screens. loadPartySnapshot fills it, and
     * restoreParty hands it to MathUtil.storeParty and sets it back to null.
     */
    private static Character party[] = null;
    private static final String tabLabels[] = {
        "\u5C5E\u6027", "\u88C5\u5907", "\u7269\u54C1", "\u961F\u5217"
    };
    private static int blinkRate = 2;
    private static int rowHeight = 18;
    private static int panelMargin = 5;
    private static int panelHeight = 128 - rowHeight - 4 - 13;
    /**
     * Three-ring color set for highlighted frames, such as the portrait box and the title tab in
     * showLinedText.
     */
    private static final int slotHighlightColors[] = {
        16118749, 6249803, 16118749
    };
    /**
     * Interior fill colors passed to the rounded-frame helpers. Index 3 backs most popups and
     * index 4 backs the buy and stat dialogs.
     */
    public static final int shadowPalette[] = {
        5530433, 6908999, 9672301, 13883055, 8026711
    };
    private static final int focusHighlightColors[] = {
        16118749, 6249803, 16118749
    };
    /**
     * List cursor for runItemMenu. It survives between calls so a list reopened after an action
     * keeps its place, and callers reset it to 0 when they switch tab or open a different list.
     */
    private static int selectedIndex;
    /**
     * Index of the first visible row in runItemMenu's four-row window. It moves by one whenever
     * the cursor leaves the window.
     */
    private static int scrollOffset;
    private static final String equipMenuLabels[] = {
        "\u88C5\u5907\u4F7F\u7528", "\u6DD8\u6C70\u51FA\u552E"
    };
    /**
     * Offered instead of equipMenuLabels for equipment whose id belongs to an effect group.
     * Choosing its third entry opens showArtifact.
     */
    private static final String artifactMenuLabels[] = {
        "\u88c5\u5907\u4f7f\u7528", "\u6dd8\u6c70\u51fa\u552e", "\u795e\u5668\u9274\u8d4f"
    };
    private static final String useMenuLabels[] = {
        "\u4f7f\u7528\u7269\u54c1", "\u6dd8\u6c70\u51fa\u552e"
    };
    /**
     * This battle sprite and the images below are created by loadBattleResources and set back to
     * null by releaseBattleResources.
     */
    public static Sprite bossSprite;
    private static Sprite choiceFrameSprite;
    private static Sprite priceFrameSprite;
    /**
     * Members drawn as battle cards by drawPartyCards, filled from the team's inBattle flags in
     * loadBattleResources.
     */
    private static Character partyInView[] = new Character[0];
    private static Image batBackground;
    private static Image unusedImage;
    private static Image numberBarImage;
    private static Image topBarImage;
    private static Image topBarAltImage;
    private static Image topCornerImage;
    private static Image sideBarImage;
    /**
     * Selects battle background b_bat1 to b_bat3 and its fill color. Values outside 1 to 3 fall
     * back to 1.
     */
    public static int batLevel = 0;
    private static int batBackgroundColor = 0;
    /**
     * When positive and even, drawTopBars uses the alternate top-bar image for a side whose gauge
     * is full.
     */
    public static int frameTick = 0;
    private static String captionText;
    /**
     * Pixel offsets added to the background on each of the seven frames after startShake, on the
     * axes the shake flags select.
     */
    private static final int shakeOffsets[] = {
        15, 0, -9, 0, 6, 0, -3
    };
    private static int maxVisibleRows = 3;
    public static boolean isPaused = false;
    /**
     * While true, drawBackground paints solid black and skips flashing, shaking and tiling.
     */
    private static boolean isScreenBlack = false;
    private static int shakeTick = 0;
    private static boolean shakeVertical = false;
    private static boolean shakeHorizontal = false;
    /**
     * Counts down once per drawBackground call that is not black. startFlash sets it to twice the
     * flash count, and each even value after the decrement paints a flash frame.
     */
    private static int flashCountdown = 0;
    private static int flashColor = 0;
    private static short particleCount = 10;
    private static short particleLeftLimit = 0;
    private static short particleTopLimit = 0;
    /**
     * Bounds for title-screen particles: x spawns from 0 to screenWidth and y from minus
     * screenHeight to 0.
     */
    private static short screenWidth = 240;
    private static short screenHeight = 320;
    /**
     * Title and credits particles, one row each: x, y, a row of particleFrames, horizontal drift
     * from -1 to 1, and a flag word.
     */
    private static short particles[][];
    /**
     * Source rectangles (x, y, width, height) inside the particle image, one per particle frame.
     */
    private static final byte particleFrames[][] = {
        {
            20, 10, 10, 10
        }, {
            30, 20, 10, 10
        }, {
            20, 30, 20, 10
        }, {
            0, 30, 20, 10
        }, {
            40, 20, 20, 20
        }, {
            30, 0, 30, 20
        }
    };
    /**
     * Area the artifact effect runs in, as x, y, width, height. initEffect stores the array it is
     * given.
     */
    private static int effectRect[] = null;
    /**
     * One row per effect particle: x, y, x step and y step. Types 4 and 5 overwrite x and y each
     * frame instead of stepping.
     */
    private static short effectParticles[][];
    private static int effectParticleCount = 20;
    /**
     * Motion model chosen by showArtifact's table: 0 falls, 1 and 2 rise, 3 bursts from the
     * center, 4 circles, 5 spirals.
     */
    private static int effectType = 0;
    /**
     * Top-left of the 10x10 particle cell in u_lizi.png, derived in initEffect from the cell
     * index.
     */
    private static int effectSrcX = 0;
    private static int effectSrcY = 0;
    /**
     * Horizontal positions of the loading-screen line, one per pixel row. buildWave rebuilds them
     * before each draw.
     */
    private static int waveOffsets[];

    /**
     * Sums charWidth plus i spacing for each drawn character, while tag characters go through
     * handleTextTag and add nothing. Two characters 6 pixels wide with i = 1 give 14. Measuring
     * has the same side effects as drawing: a '#' tag changes textColor and a '|' overwrites
     * lineRemainWidth.
     */
    public static int measureText(Graphics g, String s, int i)
    {
        if(s == null)
            return 0;
        // Line height plus 2 fills handleTextTag's height argument. In mode 0 that argument is
        // never read.
        int k = g.getFont().getHeight() + 2;
        int i1 = 0;
        for(int j1 = 0; j1 < s.length(); j1++)
        {
            int k1 = g.getFont().charWidth(s.charAt(j1));
            int l1 = handleTextTag(s, 0, k1, k, j1);
            // The loop adds one more, so adding the tag length minus one lands on the first
            // character after the tag.
            if(l1 != 0)
                j1 += l1 - 1;
            else
                i1 += k1 + i;
        }

        return i1;
    }

    // '|' ends a line, '#RRGGBB' switches the text color; returns the number of characters consumed
    private static int handleTextTag(String s, int i, int j, int k, int l)
    {
        int i1 = 0;
        char c = s.charAt(l);
        // Mode i = 0 works on rows and sets lineRemainWidth to j - 1. Any other mode works on
        // columns and sets lineRemainHeight to k - 1. Either way the space left is one pixel short
        // of the size passed in, so a caller that compares the remaining space with that same size
        // starts a new row or column at its next character.
        if(c == '|')
        {
            if(i == 0)
                lineRemainWidth = j - 1;
            else
                lineRemainHeight = k - 1;
            i1 = 1;
        } else
        if(c == '#')
        {
            // Reads exactly six hex digits after '#'. '#00FF00' sets textColor to 0x00FF00 and
            // consumes 7 characters. A shorter or non-hex tail makes substring or parseInt throw.
            textColor = Integer.parseInt(s.substring(l + 1, l + 7), 16);
            i1 = 7;
        }
        return i1;
    }

    // Maps characters to glyph indices of the digit fonts
    public static byte[] encodeGlyphs(String s)
    {
        byte abyte0[] = new byte[s.length()];
        for(int i = 0; i < abyte0.length; i++)
        {
            char c = s.charAt(i);
            // Glyph indices follow the strip layout: space is 0, digits are 1 to 10, '/' is 11,
            // '+' is 12, '-' is 13, and the four listed CJK characters are 14 to 17.
            switch(c)
            {
            case ' ':
                abyte0[i] = 0;
                break;

            case '+':
                abyte0[i] = 12;
                break;

            case '-':
                abyte0[i] = 13;
                break;

            case '/':
                abyte0[i] = 11;
                break;

            case '\u51fb':
                abyte0[i] = 17;
                break;

            case '\u548c':
                abyte0[i] = 15;
                break;

            case '\u907f':
                abyte0[i] = 16;
                break;

            case '\u95ea':
                abyte0[i] = 14;
                break;

            default:
                // Digits map through c - '0' + 1, so '0' becomes 1 and '7' becomes 8. A character
                // outside the listed set also lands here, so 'A' would give 18.
                abyte0[i] = (byte)((c - 48) + 1);
                break;
            }
        }

        return abyte0;
    }

    /**
     * A negative colorIndex draws nothing, so callers can pass -1 to skip a fill.
     */
    private static void fillBlock(Graphics g, int x, int y, int w, int h, int colorIndex)
    {
        if(colorIndex < 0)
        {
            return;
        } else
        {
            g.setColor(borderColors[colorIndex]);
            g.fillRect(x, y, w, h);
            return;
        }
    }

    /**
     * Always fills the interior through drawRoundedFrameSimple, and flag picks the 8-pixel
     * rounding. A negative fillColor fills with the innermost ring color. A null ring array draws
     * nothing.
     */
    private static void drawFramedBox(Graphics g, int x, int y, int w, int h, int a, int b[], boolean flag, int fillColor)
    {
        if(b != null)
            drawRoundedFrameSimple(g, x, y, w, h, b, true, flag, fillColor);
    }

    /**
     * When flag1 is set, this always uses the 176x208 box at originX, originY, because the
     * starting width of 240 always exceeds 176. Otherwise it uses the whole 240x320 screen. The
     * box is filled with borderColors[0], outlined by two nested rectangles, and given both lower
     * popup corners when flag is set.
     */
    private static void drawDialogFrame(Graphics g, boolean flag, boolean flag1)
    {
        int i = 0;
        int j = 0;
        int k = 240;
        int i1 = 320;
        if(flag1 && k > 176)
        {
            k = 176;
            i1 = 208;
            i = originX;
            j = originY;
        }
        fillBlock(g, i, j, k, i1, 0);
        g.setColor(7612435);
        g.drawRect(i + 0, j + 0, k - 1, i1 - 1);
        g.drawRect(i + 1, j + 1, k - 3, i1 - 3);
        if(flag)
            drawPopupCorners(g, i + 4, j + 4, k - 8, i1 - 8, true, true, false);
    }

    /**
     * Same box as drawDialogFrame, except that flag2 and flag3 choose the lower-left and
     * lower-right popup corners separately.
     */
    private static void drawDialogFrameEx(Graphics g, boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
        int i = 0;
        int j = 0;
        int k = 240;
        int i1 = 320;
        if(flag1 && k > 176)
        {
            k = 176;
            i1 = 208;
            i = originX;
            j = originY;
        }
        fillBlock(g, i, j, k, i1, 0);
        g.setColor(7612435);
        g.drawRect(i + 0, j + 0, k - 1, i1 - 1);
        g.drawRect(i + 1, j + 1, k - 3, i1 - 3);
        if(flag)
            drawPopupCorners(g, i + 4, j + 4, k - 8, i1 - 8, flag2, flag3, false);
    }

    /**
     * A fillColor of 0 or more fills the interior from borderColors, and negative values pick ring
     * styles instead. frameColors has 4 entries and panelColors 6, so both branches of the ring
     * count give four rings drawn with panelColors, the outermost with rounded corners.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h, boolean flag, int fillColor)
    {
        if(fillColor >= 0)
            fillBlock(g, x + 1, y + 1, w - 2, h - 2, fillColor);
        int i = fillColor != -1 && fillColor != -4 ? frameColors.length : panelColors.length - 2;
        for(int j = 0; j < i; j++)
        {
            g.setColor(panelColors[j]);
            if(j == 0)
                g.drawRoundRect(x + j, y + j, (w - j * 2) - 1, (h - j * 2) - 1, 2, 2);
            else
                g.drawRect(x + j, y + j, (w - j * 2) - 1, (h - j * 2) - 1);
        }

        // Styles -2 and -3 fill inside the four rings, inset by 4 on every side: -2 with the last
        // panelColors entry, -3 with the last frameColors entry.
        if(fillColor == -2 || fillColor == -3)
        {
            int k = fillColor != -2 ? frameColors.length : panelColors.length - 2;
            if(fillColor == -2)
                g.setColor(panelColors[panelColors.length - 1]);
            else
                g.setColor(frameColors[k - 1]);
            g.fillRect(x + k, y + k, (w - k * 2) + 0, (h - k * 2) + 0);
        }
        if(!flag)
        {
            return;
        } else
        {
            // The same corner image goes to all four corners. The transform flags differ per
            // corner so each copy faces its own corner, and the right and bottom copies are placed
            // by subtracting the image size.
            Image image = GameEngine.loadImage("/u_47.png");
            int l = image.getWidth();
            int i1 = image.getHeight();
            renderer.drawRegion(image, 0, 0, l, i1, ScreenDraw.getTransform(false, false), x, y, 0);
            renderer.drawRegion(image, 0, 0, l, i1, ScreenDraw.getTransform(true, false), (x + w) - l, y, 0);
            renderer.drawRegion(image, 0, 0, l, i1, ScreenDraw.getTransform(false, true), x, (y + h) - i1, 0);
            renderer.drawRegion(image, 0, 0, l, i1, ScreenDraw.getTransform(true, true), (x + w) - l, (y + h) - i1, 0);
            return;
        }
    }

    /**
     * Draws a.length rings, each inset one pixel more, with a[0] outermost. flag1 gives 8-pixel
     * arcs; otherwise each ring gets 2-pixel arcs plus one pixel set just inside each corner by a
     * drawLine with equal ends. flag fills the area inside all rings with color k, and flag2 adds
     * a corner slice of u_16.png at all four corners.
     */
    public static void drawRoundedFrame(Graphics g, int x, int y, int w, int h, int a[], boolean flag, boolean flag1, int k, boolean flag2)
    {
        for(int l = a.length - 1; l >= 0; l--)
        {
            g.setColor(a[l]);
            if(flag1)
            {
                g.drawRoundRect(x + l, y + l, (w - l * 2) - 1, (h - l * 2) - 1, 8, 8);
            } else
            {
                g.drawRoundRect(x + l, y + l, (w - l * 2) - 1, (h - l * 2) - 1, 2, 2);
                g.drawLine(x + l + 1, y + l + 1, x + l + 1, y + l + 1);
                g.drawLine((x - l) + w - 2, y + l + 1, (x - l) + w - 2, y + l + 1);
                g.drawLine(x + l + 1, (y - l) + h - 2, x + l + 1, (y - l) + h - 2);
                g.drawLine((x - l) + w - 2, (y - l) + h - 2, (x - l) + w - 2, (y - l) + h - 2);
            }
        }

        if(flag)
        {
            g.setColor(k);
            g.fillRect(x + a.length, y + a.length, (w - a.length * 2) + 0, (h - a.length * 2) + 0);
        }
        if(!flag2)
        {
            return;
        } else
        {
            // The strip holds three equal corner tiles side by side, and only the middle one,
            // starting at x = width / 3, is drawn.
            Image image = GameEngine.loadImage("/u_16.png");
            int i1 = image.getWidth() / 3;
            int j1 = image.getHeight();
            renderer.drawRegion(image, i1, 0, i1, j1, ScreenDraw.getTransform(false, false), x, y, 0);
            renderer.drawRegion(image, i1, 0, i1, j1, ScreenDraw.getTransform(true, false), (x + w) - i1, y, 0);
            renderer.drawRegion(image, i1, 0, i1, j1, ScreenDraw.getTransform(false, true), x, (y + h) - j1, 0);
            renderer.drawRegion(image, i1, 0, i1, j1, ScreenDraw.getTransform(true, true), (x + w) - i1, (y + h) - j1, 0);
            return;
        }
    }

    /**
     * Rings and fill work as in drawRoundedFrame. The corner tiles come from u_1.png split into
     * two halves: flag2 picks the left half, otherwise the right. Each tile is centered on the
     * frame's left or right edge by shifting it half its width outward.
     */
    private static void drawRoundedFrameEdge(Graphics g, int x, int y, int w, int h, int a[], boolean flag, boolean flag1, int k, boolean flag2, int l)
    {
        for(int i1 = a.length - 1; i1 >= 0; i1--)
        {
            g.setColor(a[i1]);
            if(flag1)
            {
                g.drawRoundRect(x + i1, y + i1, (w - i1 * 2) - 1, (h - i1 * 2) - 1, 8, 8);
            } else
            {
                g.drawRoundRect(x + i1, y + i1, (w - i1 * 2) - 1, (h - i1 * 2) - 1, 2, 2);
                g.drawLine(x + i1 + 1, y + i1 + 1, x + i1 + 1, y + i1 + 1);
                g.drawLine((x - i1) + w - 2, y + i1 + 1, (x - i1) + w - 2, y + i1 + 1);
                g.drawLine(x + i1 + 1, (y - i1) + h - 2, x + i1 + 1, (y - i1) + h - 2);
                g.drawLine((x - i1) + w - 2, (y - i1) + h - 2, (x - i1) + w - 2, (y - i1) + h - 2);
            }
        }

        if(flag)
        {
            g.setColor(k);
            g.fillRect(x + a.length, y + a.length, (w - a.length * 2) + 0, (h - a.length * 2) + 0);
        }
        Image image = GameEngine.loadImage("/u_1.png");
        int j1 = image.getWidth() / 2;
        int k1 = image.getHeight();
        if(flag2)
        {
            renderer.drawRegion(image, 0, 0, j1, k1, ScreenDraw.getTransform(false, false), x - j1 / 2, y, 0);
            renderer.drawRegion(image, 0, 0, j1, k1, ScreenDraw.getTransform(true, false), (x + w) - j1 / 2, y, 0);
            renderer.drawRegion(image, 0, 0, j1, k1, ScreenDraw.getTransform(false, true), x - j1 / 2, (y + h) - k1, 0);
            renderer.drawRegion(image, 0, 0, j1, k1, ScreenDraw.getTransform(true, true), (x + w) - j1 / 2, (y + h) - k1, 0);
        } else
        {
            renderer.drawRegion(image, j1, 0, j1, k1, ScreenDraw.getTransform(false, false), x - j1 / 2, y, 0);
            renderer.drawRegion(image, j1, 0, j1, k1, ScreenDraw.getTransform(true, false), (x + w) - j1 / 2, y, 0);
            renderer.drawRegion(image, j1, 0, j1, k1, ScreenDraw.getTransform(false, true), x - j1 / 2, (y + h) - k1, 0);
            renderer.drawRegion(image, j1, 0, j1, k1, ScreenDraw.getTransform(true, true), (x + w) - j1 / 2, (y + h) - k1, 0);
        }
    }

    /**
     * Rings work as in drawRoundedFrame. When flag is set and l is negative, the interior is
     * filled with the innermost ring color. When l is 0 or more, the interior is filled with l and
     * made one pixel shorter. No corner images are drawn.
     */
    private static void drawRoundedFrameSimple(Graphics g, int x, int y, int w, int h, int a[], boolean flag, boolean flag1, int l)
    {
        for(int i1 = a.length - 1; i1 >= 0; i1--)
        {
            g.setColor(a[i1]);
            if(flag1)
            {
                g.drawRoundRect(x + i1, y + i1, (w - i1 * 2) - 1, (h - i1 * 2) - 1, 8, 8);
            } else
            {
                g.drawRoundRect(x + i1, y + i1, (w - i1 * 2) - 1, (h - i1 * 2) - 1, 2, 2);
                g.drawLine(x + i1 + 1, y + i1 + 1, x + i1 + 1, y + i1 + 1);
                g.drawLine((x - i1) + w - 2, y + i1 + 1, (x - i1) + w - 2, y + i1 + 1);
                g.drawLine(x + i1 + 1, (y - i1) + h - 2, x + i1 + 1, (y - i1) + h - 2);
                g.drawLine((x - i1) + w - 2, (y - i1) + h - 2, (x - i1) + w - 2, (y - i1) + h - 2);
            }
        }

        if(flag)
            if(l < 0)
            {
                g.setColor(a[a.length - 1]);
                g.fillRect(x + a.length, y + a.length, (w - a.length * 2) + 0, (h - a.length * 2) + 0);
            } else
            {
                g.setColor(l);
                g.fillRect(x + a.length, y + a.length, (w - a.length * 2) + 0, (h - a.length * 2) + 0 - 1);
            }
    }

    /**
     * Same rings and fill as drawRoundedFrame, but flag2 places the whole u_47.png image at the
     * corners instead of a slice. Most popups use this form with the shared three-color ring set.
     */
    private static void drawRoundedFrameBare(Graphics g, int x, int y, int w, int h, int a[], boolean flag, boolean flag1, int k, boolean flag2)
    {
        for(int l = a.length - 1; l >= 0; l--)
        {
            g.setColor(a[l]);
            if(flag1)
            {
                g.drawRoundRect(x + l, y + l, (w - l * 2) - 1, (h - l * 2) - 1, 8, 8);
            } else
            {
                g.drawRoundRect(x + l, y + l, (w - l * 2) - 1, (h - l * 2) - 1, 2, 2);
                g.drawLine(x + l + 1, y + l + 1, x + l + 1, y + l + 1);
                g.drawLine((x - l) + w - 2, y + l + 1, (x - l) + w - 2, y + l + 1);
                g.drawLine(x + l + 1, (y - l) + h - 2, x + l + 1, (y - l) + h - 2);
                g.drawLine((x - l) + w - 2, (y - l) + h - 2, (x - l) + w - 2, (y - l) + h - 2);
            }
        }

        if(flag)
        {
            g.setColor(k);
            g.fillRect(x + a.length, y + a.length, (w - a.length * 2) + 0, (h - a.length * 2) + 0);
        }
        if(!flag2)
        {
            return;
        } else
        {
            Image image = GameEngine.loadImage("/u_47.png");
            int i1 = image.getWidth();
            int j1 = image.getHeight();
            renderer.drawRegion(image, 0, 0, i1, j1, ScreenDraw.getTransform(false, false), x, y, 0);
            renderer.drawRegion(image, 0, 0, i1, j1, ScreenDraw.getTransform(true, false), (x + w) - i1, y, 0);
            renderer.drawRegion(image, 0, 0, i1, j1, ScreenDraw.getTransform(false, true), x, (y + h) - j1, 0);
            renderer.drawRegion(image, 0, 0, i1, j1, ScreenDraw.getTransform(true, true), (x + w) - i1, (y + h) - j1, 0);
            return;
        }
    }

    /**
     * u_2.png holds two corner tiles side by side. The left tile goes to the bottom-left when flag
     * is set and the right tile to the bottom-right when flag1 is set, each aligned to the box's
     * bottom edge.
     */
    public static void drawPopupCorners(Graphics g, int x, int y, int w, int h, boolean flag, boolean flag1, boolean flag2)
    {
        Image image = GameEngine.loadImage("/u_2.png");
        int k = image.getWidth() / 2;
        int l = image.getHeight();
        if(flag)
            renderer.drawRegion(image, 0, 0, k, l, ScreenDraw.getTransform(false, false), x, (y + h) - l, 0);
        if(flag1)
            renderer.drawRegion(image, k, 0, k, l, ScreenDraw.getTransform(false, false), (x + w) - k, (y + h) - l, 0);
    }

    /**
     * Insets the area by 6 pixels on each side and 6 at the bottom, then draws soft-key labels
     * from u_33.png, a column of five equal rows. id picks the row and -1 omits that key; for an
     * image 100 pixels tall, id 3 reads rows y 60 to 79. id1 sits at the bottom-left and id2 at
     * the bottom-right.
     */
    public static void drawSoftKeys(Graphics g, int x, int y, int w, int h, int id1, int id2)
    {
        x += 6;
        w -= 12;
        h -= 6;
        Image image = GameEngine.loadImage("/u_33.png");
        int j = 0;
        int k = image.getWidth();
        int l = image.getHeight() / 5;
        if(id1 != -1)
            renderer.drawRegion(image, j, l * id1, k, l, 0, x, (y + h) - l, 0);
        if(id2 != -1)
            renderer.drawRegion(image, j, l * id2, k, l, 0, (x + w) - k, (y + h) - l, 0);
    }

    // mask bits: 2 up, 4 down, 8 left, 16 right
    private static void drawArrows(Graphics g, int x, int y, int w, int h, int a, boolean hasFrame)
    {
        // A mask of exactly 1 means no arrows. Callers start from 1 and add bits, and any other
        // mask draws the arrows whose bits are set.
        if(a == 1)
            return;
        Image image = GameEngine.loadImage("/u_17.png");
        // With h = 0 the up and down arrows share one row: up at x, and down at x + w one pixel
        // lower. Otherwise up is centered on the top edge and down on the bottom edge, 11 pixels
        // up.
        if((a & 2) != 0)
            if(h == 0)
                renderer.drawRegion(image, 5, 0, 8, 8, ScreenDraw.getTransform(false, false), x, y, 0);
            else
                renderer.drawRegion(image, 5, 0, 8, 8, ScreenDraw.getTransform(false, false), x + (w - 9) / 2, y, 0);
        if((a & 4) != 0)
            if(h == 0)
                renderer.drawRegion(image, 5, 0, 8, 8, ScreenDraw.getTransform(false, true), x + w, y + 1, 0);
            else
                renderer.drawRegion(image, 5, 0, 8, 8, ScreenDraw.getTransform(false, true), x + (w - 9) / 2, (y + h) - 11, 0);
        // Left and right arrows are centered vertically. The right one is mirrored from the same
        // 5x11 tile and sits 10 pixels inside the right edge.
        if((a & 8) != 0)
            renderer.drawRegion(image, 0, 0, 5, 11, ScreenDraw.getTransform(false, false), x, y + (h - 11) / 2, 0);
        if((a & 0x10) != 0)
            renderer.drawRegion(image, 0, 0, 5, 11, ScreenDraw.getTransform(true, false), (x + w) - 8 - 2, y + (h - 11) / 2, 0);
    }

    /**
     * Centers an optional icon plus text inside a framed card. The width comes from measureText
     * with spacing 1, which matches the drawing loop's advance of charWidth + 1, so the pair stays
     * centered.
     */
    public static void drawItemCard(Graphics g, Image icon, String text, int x, int y, int w, int h, boolean flag)
    {
        drawRoundedFrameBare(g, x, y, w, h, new int[] {
            2697245, 16118749, 9662270
        }, true, true, shadowPalette[3], true);
        int k = 0;
        int l = 0;
        if(icon != null)
        {
            k = icon.getWidth() + 2;
            l = icon.getHeight();
        }
        int i1 = k + measureText(g, text, 1);
        // Text rows count as 20 pixels high for vertical centering.
        int k1 = 20;
        int l1 = x + (w - i1) / 2;
        int i2 = y + (h - l) / 2;
        int j2 = y + (h - k1) / 2 + 1;
        if(icon != null)
        {
            g.drawImage(icon, l1, i2, 0);
            l1 += k;
        }
        // Null text still draws the card and icon before returning.
        if(text == null)
            return;
        for(int l2 = 0; l2 < text.length(); l2++)
        {
            int i3 = g.getFont().charWidth(text.charAt(l2));
            int j3 = handleTextTag(text, 0, i3, k1, l2);
            if(j3 != 0)
            {
                l2 += j3 - 1;
            } else
            {
                g.setColor(textColor);
                g.drawChar(text.charAt(l2), l1, j2, 0);
                l1 += i3 + 1;
            }
        }

    }

    /**
     * align 1 puts the right edge at x, 2 centers on x, and any other value starts at x. The run
     * is (width + spacing) * count - spacing wide, so three style-1 glyphs 7 pixels wide with no
     * spacing span 21 pixels, and center alignment moves x left by 10. Null or empty input draws
     * nothing.
     */
    public static void drawDigits(Graphics g, int styleIndex, int spacing, byte glyphIndices[], int x, int y, int align)
    {
        if(glyphIndices == null || glyphIndices.length == 0)
            return;
        byte glyphWidth = glyphSizes[styleIndex][0];
        byte glyphHeight = glyphSizes[styleIndex][1];
        switch(align)
        {
        case 1: // '\001'
            x -= (glyphWidth + spacing) * glyphIndices.length - spacing;
            break;

        case 2: // '\002'
            x -= ((glyphWidth + spacing) * glyphIndices.length - spacing) / 2;
            break;

        default:
            break;
        }
        // Glyph 17 is cut 5 pixels wider than the normal cell, but the position of the next glyph
        // still advances by the normal width.
        for(int i = 0; i < glyphIndices.length; i++)
            if(glyphIndices[i] == 17)
                renderer.drawRegion(GameEngine.loadImage(iconPaths[styleIndex]), glyphIndices[i] * glyphWidth, 0, glyphWidth + 5, glyphHeight, 0, x + i * glyphWidth + spacing * i, y, 0);
            else
                renderer.drawRegion(GameEngine.loadImage(iconPaths[styleIndex]), glyphIndices[i] * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * glyphWidth + spacing * i, y, 0);

    }

    /**
     * Shows one item at a time, each for a 42-tick slot. For ticks 0 to 30 of its slot the item
     * stays centered; from 31 to 41 it rises 2 pixels per tick while the next item, or item 0
     * after the last, follows 24 pixels below. With two items and tick 40, slot 0 is at offset 40
     * and has risen 20 pixels. A non-null array must be non-empty, since tick is taken modulo 42
     * times its length.
     */
    private static void drawSelectList(Graphics g, int tick, String items[], int x, int y, int w, int h, int fillColor, int textColor)
    {
        int i1 = y + h / 2;
        if(fillColor != -1)
            fillBlock(g, x, y, w, h, fillColor);
        if(items == null)
            return;
        int j1 = tick % (42 * items.length);
        int k1 = j1 / 42;
        int l1 = j1 % 42;
        g.setColor(textColor);
        ScreenDraw.setClip(g, x, y, w, h);
        if(l1 > 30 && items.length > 1)
        {
            i1 -= (l1 - 30) * 2;
            renderer.drawString(g, items[k1 + 1 < items.length ? k1 + 1 : 0], x + w / 2, i1 + 24, 3);
        }
        renderer.drawString(g, items[k1], x + w / 2, i1, 3);
        ScreenDraw.resetClip(g);
    }

    private static void drawScrollList(Graphics g, int tick, String items[], int x, int y, int w, int h, int firstColor, int secondColor)
    {
        int i = 21;
        int j = 1;
        if(items == null)
            return;
        // A negative tick keeps its sign under %, so tick -20 gives an offset of -20 - h and the
        // text starts 20 pixels below the area.
        int k = tick % ((items.length * i + h) / j) * j - h;
        ScreenDraw.setClip(g, x, y, w, h);
        for(int l = 0; l < items.length; l++)
            if(l * i - k > -10 && l * i - k < h + 10)
                MathUtil.drawOutlinedString(g, items[l], x + w / 2, (y - k) + l * i, firstColor, secondColor, 3);

        ScreenDraw.resetClip(g);
    }

    /**
     * Redraws the whole loading frame on each call: a black screen, the NPC at x = percent * 240 /
     * 100 (50 gives 120), a freshly randomized line and the current tip. It then flushes and waits
     * 50 ms.
     */
    public static void showLoadingBar(int percent)
    {
        Graphics g = GameEngine.graphics;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if(npcSprite == null)
        {
            npcSprite = new Sprite("a_npc24", 0, true);
            npcSprite.setAction(3, false);
        }
        npcSprite.x = (percent * 240) / 100;
        npcSprite.y = 290;
        npcSprite.draw(g, 20, 0);
        npcSprite.update();
        drawWave(g);
        MathUtil.drawOutlinedString(g, GameEngine.tipTexts[GameEngine.tipIndex], 120, 120, 5373952, 16773028, 3);
        renderer.flush();
        GameEngine.waitMillis(50L);
    }

    /**
     * Blocks until confirm (true) or back (false). Both are tested every frame and confirm is
     * tested second, so a frame with both pressed returns true.
     */
    private static boolean waitForKey(boolean drawBackground)
    {
        boolean result = false;
        boolean keyPressed = false;
        ScreenDraw.resetInput();
        while(!keyPressed) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isBackPressed())
            {
                keyPressed = true;
                result = false;
            }
            if(ScreenDraw.isConfirmPressed())
            {
                keyPressed = true;
                result = true;
            }
            ScreenDraw.endInput();
            GameEngine.sleepFrame();
        }
        return result;
    }

    /**
     * Scrollable text box that returns true on OK and false on back. Text is split on '|' into
     * lines up to 195 pixels wide, and 160 / lineHeight lines fit, which is 8 for lineHeight 20.
     * The local scrollOffset shadows the static field, so this box never moves the list cursor.
     */
    public static boolean showMessageBox(Graphics g, String text, boolean centered)
    {
        drawDialogFrame(g, true, false);
        String lines[] = MathUtil.splitLines(text, '|', 195);
        int maxVisible = 160 / ScreenDraw.lineHeight;
        int scrollOffset = 0;
        boolean done = false;
        boolean confirmed = false;
        while(!done) 
        {
            ScreenDraw.beginInput();
            drawRoundedFrameBare(g, 10, 32, 220, 240, new int[] {
                2697245, 16118749, 9662270
            }, true, true, shadowPalette[3], true);
            fillBlock(g, 14, 72, 212, 160, 3);
            g.setColor(textColor);
            if(lines.length < maxVisible)
            {
                // Text shorter than the box is centered by whole lines. With 8 lines fitting and 3
                // lines of text, (8 - 3) / 2 is 2, so for lineHeight 20 the text starts 40 pixels
                // below y 72.
                int j3 = 72 + (maxVisible - lines.length) / 2 * ScreenDraw.lineHeight;
                for(int k2 = 0; k2 < lines.length; k2++)
                    if(centered)
                    {
                        // A matching suffix switches the color for this line and the remaining
                        // lines of the frame. textColor is set again at the top of the next frame.
                        if(lines[k2].endsWith("#0xff0000"))
                            g.setColor(16711680);
                        renderer.drawString(g, lines[k2], 120, j3 + k2 * ScreenDraw.lineHeight, 17);
                    } else
                    {
                        renderer.drawString(g, lines[k2], 18, j3 + k2 * ScreenDraw.lineHeight, 0);
                    }

            } else
            {
                int i2 = 72;
                for(int l2 = 0; l2 < maxVisible; l2++)
                    if(centered)
                        renderer.drawString(g, lines[scrollOffset + l2], 120, i2 + l2 * ScreenDraw.lineHeight, 17);
                    else
                        renderer.drawString(g, lines[scrollOffset + l2], 18, i2 + l2 * ScreenDraw.lineHeight, 0);

                // Arrows appear, and keys scroll, only in directions where more lines exist, so
                // scrollOffset stays between 0 and lines.length - maxVisible.
                if(scrollOffset > 0)
                {
                    drawArrows(g, 10, 36, 220, 232, 2, false);
                    if(ScreenDraw.isKeyPressed(1))
                        scrollOffset--;
                }
                if(scrollOffset < lines.length - maxVisible)
                {
                    drawArrows(g, 10, 36, 220, 232, 4, false);
                    if(ScreenDraw.isKeyPressed(16))
                        scrollOffset++;
                }
            }
            // OK is tested before back, so a frame with both pressed returns true.
            if(ScreenDraw.isOkPressed())
            {
                confirmed = true;
                done = true;
            } else
            if(ScreenDraw.isBackPressed())
            {
                confirmed = false;
                done = true;
            }
            ScreenDraw.endInput();
            renderer.flush();
            GameEngine.sleepFrame();
        }
        return confirmed;
    }

    // mode 0/1 sell equipment/item, 2/3 buy equipment/item, 4 collect, 5 battle shop
    private static boolean showBuyDialog(Graphics g, int mode, Item item)
    {
        Party bag = GameEngine.team;
        int ai[] = {
            2697245, 16118749, 9662270
        };
        boolean flag = false;
        // flag marks a sale (modes 0 and 1). bagType 0 means equipment (modes 0, 2, 4) and 1 means
        // items (modes 1, 3, 5).
        if(mode == 0 || mode == 1)
            flag = true;
        int bagType = 1;
        if(mode == 2 || mode == 0 || mode == 4)
            bagType = 0;
        String title = (new StringBuffer()).append(flag ? "\u51FA\u552E" : mode == 4 ? "\u6536\u85CF" : "\u8D2D\u4e70").append(item.name).toString();
        // Selling pays sellPrice. Buying divides the list price by thirdRank with integer
        // division, so 105 at a rate of 2 costs 52.
        int price = flag ? (int) item.sellPrice : item.price / GameEngine.thirdRank;
        // Upper bound for the count. For a purchase, a limit of 0 or less shows a message and
        // returns false before the dialog opens. Mode 5 uses message style 3 so the battle scene
        // is redrawn behind the message.
        int maxCount = bag.getTradeLimit(item.id, bagType, flag);
        if(!flag && maxCount <= 0)
        {
            showTimedMessage(g, "\u5DF2\u7ECF\u8FBE\u5230\u6700\u5927\u6570\u91CF", 10, mode == 5 ? 3 : 2);
            return false;
        }
        int count = 1;
        int gold = bag.money;
        byte priceDigits[] = encodeGlyphs(String.valueOf(price));
        // Digit arrays are rebuilt only when count changes. "1/5" encodes to glyphs 2, 11, 6.
        byte countDigits[] = encodeGlyphs((new StringBuffer()).append("").append(count).append("/").append(maxCount).toString());
        byte totalDigits[] = encodeGlyphs(String.valueOf(price * count));
        // Computed once, so the gold shown is the amount held when the dialog opened.
        byte goldDigits[] = encodeGlyphs(String.valueOf(gold));
        boolean confirmed = false;
        boolean done = false;
        while(!done) 
        {
            ScreenDraw.beginInput();
            // Keys 1 and 16 move count between 1 and maxCount and refresh the count and total
            // digits.
            if(ScreenDraw.isKeyPressed(1))
            {
                if(count > 1)
                {
                    count--;
                    countDigits = encodeGlyphs((new StringBuffer()).append("").append(count).append('/').append(maxCount).toString());
                    totalDigits = encodeGlyphs((new StringBuffer()).append("").append(price * count).toString());
                }
            } else
            if(ScreenDraw.isKeyPressed(16))
            {
                if(count < maxCount)
                {
                    count++;
                    countDigits = encodeGlyphs((new StringBuffer()).append("").append(count).append('/').append(maxCount).toString());
                    totalDigits = encodeGlyphs((new StringBuffer()).append("").append(price * count).toString());
                }
            } else
            if(ScreenDraw.isConfirmPressed())
            {
                // A sale credits price * count and removes that many from the bag chosen by
                // bagType.
                if(flag)
                {
                    bag.money += price * count;
                    if(bagType == 0)
                        bag.removeEquipment(item.id, count);
                    else
                        bag.removeItem(item.id, count);
                } else
                {
                    // When money is short, the player is offered feature 1 through
                    // confirmUseFeature. The check is then repeated: the dialog returns false only
                    // if money is still short, and otherwise the purchase goes ahead.
                    if(bag.money < price * count)
                    {
                        showTimedMessage(g, "\u60A8\u7684\u94B1\u4E0D\u591F!", 10, mode == 5 ? 3 : 2);
                        confirmUseFeature(g, 1);
                        if(bag.money < price * count)
                            return false;
                    }
                    if(bagType == 0)
                        bag.addEquipment(item.id, count);
                    else
                        bag.addItem(item.id, count);
                    bag.money -= price * count;
                    maxCount = bag.getTradeLimit(item.id, bagType, flag);
                    showTimedMessage(g, "\u4EA4\u6613\u6210\u529F!", 10, mode == 5 ? 3 : 0);
                }
                confirmed = true;
                done = true;
            } else
            if(ScreenDraw.isBackPressed())
            {
                confirmed = false;
                done = true;
            }
            ScreenDraw.endInput();
            // Null text makes drawTextPanel draw only its frame and fill, leaving the body free
            // for the rows drawn below.
            drawTextPanel(g, null, true, false);
            drawSoftKeys(g, 40, 87, 160, 146, flag ? 4 : 2, 3);
            // Four row boxes, 26 pixels apart from y 100, hold the title, count and price, total,
            // and gold.
            for(int j3 = 0; j3 < 4; j3++)
                drawFramedBox(g, 61, 100 + 26 * j3, 118, 24, 1, ai, true, shadowPalette[4]);

            g.setColor(2697245);
            renderer.drawString(g, title, 120, 112, 3);
            // Row layout base is 97. The count row's digits therefore sit at 134, and the total
            // and gold rows 26 and 52 pixels below it.
            int k3 = 87;
            k3 += 10;
            int l3 = 30;
            int i4 = 1;
            // The arrows beside the count appear only while the count can still move in that
            // direction.
            if(count > 1)
                drawArrows(g, 65, k3 + 36, 50, 0, 2, mode == 5);
            if(count < maxCount)
                drawArrows(g, 65, k3 + 36, 50, 0, 4, mode == 5);
            drawDigits(g, 1, 0, countDigits, 95, k3 + 37, 2);
            drawRoundedFrameSimple(g, 125, k3 + 32, 40, 19, ai, true, true, shadowPalette[1]);
            drawDigits(g, 1, 0, priceDigits, 145, k3 + 37, 2);
            g.setColor(2697245);
            renderer.drawString(g, "\u603B\u4EF7:", 40 + l3, k3 + 52 + 13 + i4, 6);
            drawDigits(g, 1, 0, totalDigits, 150, k3 + 37 + 26, 1);
            g.setColor(2697245);
            renderer.drawString(g, "\u91D1\u94B1:", 40 + l3, k3 + 78 + 13 + i4, 6);
            drawDigits(g, 1, 0, goldDigits, 150, k3 + 37 + 52, 1);
            renderer.flush();
            GameEngine.sleepFrame();
        }
        return confirmed;
    }

    /**
     * Fixed 160x146 panel at (40, 87) with a 152x120 body. Lines are split to 135 pixels and drawn
     * 22 pixels apart from y 107, centered on x 120 when flag is set and left-anchored at x 50
     * otherwise.
     */
    private static void drawTextPanel(Graphics g, String text, boolean flag, boolean flag1)
    {
        drawRoundedFrameBare(g, 40, 87, 160, 146, new int[] {
            2697245, 16118749, 9662270
        }, true, true, shadowPalette[4], true);
        fillBlock(g, 44, 91, 152, 120, 4);
        if(text == null)
            return;
        g.setColor(0);
        String lines[] = MathUtil.splitLines(text, '|', 135);
        for(int j = 0; j < lines.length; j++)
        {
            if(flag)
                renderer.drawString(g, lines[j], 120, 107 + j * 22, 3);
            else
                renderer.drawString(g, lines[j], 50, 107 + j * 22, 6);
        }

    }

    /**
     * Draws once, then blocks in waitForKey. True means confirm and false means back.
     */
    public static boolean showConfirm(Graphics graphics, String text)
    {
        drawTextPanel(graphics, text, true, false);
        drawSoftKeys(graphics, 49, 87, 142, 146, 0, 1);
        renderer.flush();
        return waitForKey(false);
    }

    /**
     * Appends shared text 2 to the prompt and shows it left-aligned. The purchase is attempted
     * only when the box returns true, so the result is true only when both succeed.
     */
    public static boolean tryUnlockFeature(String text, int featureIndex)
    {
        boolean result = false;
        if(showMessageBox(GameEngine.graphics, (new StringBuffer()).append(text).append(MathUtil.getText((byte) 2)).toString(), false) && MathUtil.purchase(featureIndex))
            result = true;
        return result;
    }

    /**
     * Shows up to four lines of body at a time in a box sized to them: long text gets height 4 *
     * 24 + 40 = 136, centered with its top at (320 - 136) / 2 = 92. Keys 1 and 16 scroll one line
     * within range, and confirm or back closes. Text that splits into no lines returns at once.
     */
    public static void showScrollText(Graphics g, String title, String body, boolean blocking)
    {
        String lines[] = MathUtil.splitLines(body, '|', 160);
        if(lines.length <= 0)
            return;
        int k = Math.min(4, lines.length);
        int l = k * 24 + 40;
        int j1 = 320 - l >> 1;
        int i = 0;
        boolean closed = false;
        while(!closed) 
        {
            drawPanel(g, 40, j1 - 4, 160, l + 8, true, 6);
            if(title != null && title.length() > 0)
                MathUtil.drawOutlinedString(g, title, 120, j1 + 6, 15658734, 3551526, 17);
            for(int l1 = 0; l1 < k; l1++)
                renderer.drawString(g, lines[i + l1], 120, j1 + 24 * l1 + 40, 3);

            // Bit 1 alone makes drawArrows draw nothing, so arrows appear only when bit 2 (more
            // lines above) or bit 4 (more below) is added.
            int orient = 1;
            if(i > 0)
                orient |= 2;
            if(i + k < lines.length)
                orient |= 4;
            drawArrows(g, 40, j1 + 20, 160, l - 20, orient, true);
            renderer.flush();
            ScreenDraw.beginInput();
            if(ScreenDraw.isKeyPressed(1))
            {
                if(i > 0)
                    i--;
            } else
            if(ScreenDraw.isKeyPressed(16))
            {
                if(i + k < lines.length)
                    i++;
            } else
            if(!ScreenDraw.isConfirmPressed())
            {
                if(ScreenDraw.isBackPressed())
                    closed = true;
            } else
            {
                closed = true;
            }
            ScreenDraw.endInput();
            GameEngine.sleepFrame();
        }
    }

    /**
     * Returns the index of the confirmed item, or -1 when flag is set and back is pressed. At most
     * four rows show, and l3, the first visible row, follows the cursor. The box is k * 20 + 60
     * tall with a title or k * 20 + 18 without, so three items and a title give 120 pixels, top
     * 100, and rows centered at 140, 160 and 180.
     */
    public static int showChoiceMenu(Graphics g, String title, String items[], boolean flag, boolean flag1)
    {
        int k = Math.min(4, items.length);
        int l = k * 20 + (title != null && title.length() > 0 ? 60 : 18);
        int i2 = 320 - l >> 1;
        // Without a title the rows move up 25 pixels into the space the title would take.
        int j3 = title != null && title.length() > 0 ? i2 : i2 - 25;
        int k3 = 0;
        int l3 = 0;
        boolean flag2 = false;
        int l4 = 0;
        while(!flag2) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isKeyPressed(1))
            {
                // The cursor moves first, and the window scrolls up only when the cursor passes
                // above it.
                if(k3 > 0 && --k3 < l3)
                    l3--;
            } else
            if(ScreenDraw.isKeyPressed(16))
            {
                if(k3 < items.length - 1)
                {
                    k3++;
                    if(k3 >= l3 + k)
                        l3++;
                }
            } else
            if(ScreenDraw.isConfirmPressed())
                flag2 = true;
            else
            if(flag && ScreenDraw.isBackPressed())
                return -1;
            drawRoundedFrameBare(g, 45, i2, 150, l, new int[] {
                2697245, 16118749, 9662270
            }, true, true, shadowPalette[3], true);
            if(title != null && title.length() > 0)
                MathUtil.drawOutlinedString(g, title, 120, j3 + 10, 16041596, 3551526, 17);
            for(int k4 = 0; k4 < k; k4++)
            {
                int j5 = k4 + l3;
                if(k3 == j5)
                {
                    g.setColor(12406784);
                    renderer.drawString(g, items[j5], 120, j3 + 20 * k4 + 40, 3);
                    // l4 runs 0 to 5. The arrow pair (mask 24, left and right) moves inward for 0
                    // to 2 and back out for 3 to 5, so the arrows bounce around the selected row.
                    l4++;
                    l4 %= 6;
                    if(l4 < 3)
                        drawArrows(g, (53 + l4) - 3, j3 + 20 * k4 + 32, (150 - l4 * 2 - 12) + 6, 20, 24, false);
                    else
                        drawArrows(g, 59 - l4 - 3, j3 + 20 * k4 + 32, (150 - (6 - l4) * 2 - 12) + 6, 20, 24, false);
                } else
                {
                    g.setColor(textColor);
                    renderer.drawString(g, items[j5], 120, j3 + 20 * k4 + 40, 3);
                }
            }

            // Soft keys show only with a title, and the right key appears only when back is
            // allowed.
            if(title != null && title.length() > 0)
            {
                if(flag)
                    drawSoftKeys(g, 45, i2, 150, l, 0, 1);
                else
                    drawSoftKeys(g, 45, i2, 150, l, 0, -1);
            }
            ScreenDraw.endInput();
            renderer.flush();
            GameEngine.sleepFrame();
        }
        return k3;
    }

    /**
     * flags 1 redraws the scene behind the box, and 3 redraws the battle once its background is
     * loaded; other values draw over what is already on screen. Three frames grow the box, then it
     * stays for timeout frames, or until confirm when timeout is negative. A timeout of 0 skips
     * the loop, so only the growing animation shows.
     */
    public static void showTimedMessage(Graphics g, String message, int timeout, int flags)
    {
        if(message == null || message.length() == 0)
            return;
        String lines[] = MathUtil.splitLines(message, '|', 140);
        int i1 = lines.length;
        // Box height is 10 plus 16 per line, placed two fifths of the way down the free space. One
        // line gives height 26 and top (320 - 26) * 2 / 5 = 117.
        int j1 = 10 + i1 * 16;
        int k1 = ((320 - j1) * 2) / 5;
        int l1 = 0;
        if(flags == 1)
            GameEngine.scene.draw(g);
        else
        if(flags == 3 && batBackground != null)
            redrawBattle(1);
        int ai[] = {
            2697245, 16118749, 9662270
        };
        for(int j2 = 1; j2 < 4; j2++)
        {
            // Step j is 44 * j wide and j quarters of the final height tall, so the box grows over
            // steps 1 to 3 before the full 176-wide box appears.
            drawRoundedFrameBare(g, (240 - 44 * j2) / 2, ((320 - j1 / 4 * j2) * 2) / 5, 44 * j2, j1 / 4 * j2, ai, true, true, shadowPalette[4], true);
            renderer.flush();
            GameEngine.sleepFrame();
        }

        while(l1++ < timeout || timeout < 0) 
        {
            drawRoundedFrameBare(g, 32, k1, 176, j1, ai, true, true, shadowPalette[4], true);
            for(int i2 = 0; i2 < lines.length; i2++)
            {
                g.setColor(0);
                int lineY;
                if(lines.length == 1)
                    lineY = j1 / 2;
                else
                    lineY = 10 + i2 * 16;
                renderer.drawString(g, lines[i2], 120, k1 + lineY, 3);
            }

            ScreenDraw.beginInput();
            // With a positive timeout, confirm is ignored for the first five frames. With a
            // timeout of 0 or less, confirm closes the box at once.
            if(ScreenDraw.isConfirmPressed() && (timeout <= 0 || l1 > 5))
                break;
            ScreenDraw.endInput();
            GameEngine.sleepFrame();
            renderer.flush();
        }
    }

    /**
     * Types content into a framed box one character at a time, with an optional title tab above.
     * Nothing is drawn when content is empty, the box is shorter than one font height, or narrower
     * than the first character. A full page waits up to pauseMillis for input (mask 12544), then
     * clears and continues, and confirm finishes the current page instantly.
     */
    public static void showLinedText(Graphics g, String title, String content, int delay, int x, int y, int w, int h, boolean waitKey)
    {
        if(content == null || content.length() == 0)
            return;
        if(h < g.getFont().getHeight())
            return;
        if(w < g.getFont().charWidth(content.charAt(0)))
            return;
        pauseMillis = delay * 80;
        int ai[] = {
            2697245, 16118749, 9662270
        };
        drawRoundedFrameBare(g, x, y, w, h, ai, true, true, shadowPalette[3], true);
        int k3 = g.getFont().getHeight();
        if(title != null && title.length() > 0)
        {
            drawRoundedFrameEdge(g, x + 6, y - 28, 86, 28, slotHighlightColors, true, true, shadowPalette[0], true, -2);
            g.setColor(0);
            renderer.drawString(g, title, x + 43 + 6, y - 14, 3);
        }
        // The text area is the box minus 6 pixels on each side, so width and height each lose 12.
        lineRemainWidth = w - 12;
        lineRemainHeight = h - 12;
        int l1 = x + 6 + 2;
        int i2 = y + 6 + 2;
        boolean skip = false;
        for(int i1 = 0; i1 < content.length(); i1++)
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isConfirmPressed())
                skip = true;
            int k2 = g.getFont().charWidth(content.charAt(i1));
            int l2 = handleTextTag(content, 0, k2, k3, i1);
            if(l2 != 0)
            {
                i1 += l2 - 1;
            } else
            {
                // The next character does not fit, so the position moves down one line height plus
                // 2 and back to the left edge.
                if(lineRemainWidth < k2)
                {
                    lineRemainHeight -= k3 + 2;
                    lineRemainWidth = w - 12;
                    l1 = x + 6 + 2;
                    i2 += k3 + 2;
                }
                // The page is full when no more than one line height remains.
                if(lineRemainHeight <= k3)
                {
                    // skip is cleared so the next page types slowly again.
                    skip = false;
                    renderer.flush();
                    GameEngine.waitForInputOrTimeout(pauseMillis, 12544);
                    drawRoundedFrameBare(g, x, y, w, h, ai, true, true, shadowPalette[3], true);
                    lineRemainHeight = h - 12;
                    lineRemainWidth = w - 12;
                    l1 = x + 6 + 2;
                    i2 = y + 6 + 2;
                }
                if(!skip)
                {
                    // Reveals the glyph through a growing clip of a third, then half, then all of
                    // its size, flushing after each step; a 12-pixel glyph shows 4, 7 and 14
                    // pixels. Then it pauses 80 ms.
                    for(int j4 = 3; j4 > 0; j4--)
                    {
                        ScreenDraw.setClip(g, l1, i2, (k2 + 2) / j4, (k3 + 2) / j4);
                        g.setColor(textColor);
                        g.drawChar(content.charAt(i1), l1, i2, 0);
                        ScreenDraw.resetClip(g);
                        renderer.flush();
                    }

                    GameEngine.waitMillis(80L);
                } else
                {
                    g.setColor(textColor);
                    g.drawChar(content.charAt(i1), l1, i2, 0);
                }
                l1 += k2 + 2;
                lineRemainWidth -= k2 + 2;
            }
        }

        // After the last character, the final page waits the same way a full page does.
        renderer.flush();
        GameEngine.waitForInputOrTimeout(pauseMillis, 12544);
    }

    /**
     * Accepts roleIndex 0 to 3 and frameIndex 0 to 7. Anything else draws nothing.
     */
    public static void drawRoleHead(Graphics g, int roleIndex, int frameIndex, int x, int y)
    {
        if(roleIndex < 0 || roleIndex > 3)
            return;
        if(frameIndex < 0 || frameIndex > 7)
            return;
        if(roleHeadSprites == null || roleHeadSprites.length == 0)
            roleHeadSprites = new Sprite[4];
        // A sprite whose frames are null is rebuilt, so a released portrait is reloaded on its
        // next use.
        if(roleHeadSprites[roleIndex] == null || roleHeadSprites[roleIndex].frames == null)
        {
            String anims[] = {
                "a_rolehead01", "a_rolehead02", "a_rolehead03", "a_rolehead04"
            };
            roleHeadSprites[roleIndex] = new Sprite(anims[roleIndex], 0, true);
        }
        roleHeadSprites[roleIndex].frames.drawFrame(g, x, y, false, false, frameIndex);
    }

    // direction 0 writes rows left to right, 1 writes columns right to left
    public static void drawTypewriterText(Redrawable scene, Graphics g, String text, int unused, int direction, int x, int y, int maxWidth, int maxHeight, int charW, int charH)
    {
        if(text == null)
            return;
        if(maxHeight < g.getFont().getHeight())
            return;
        if(maxWidth < g.getFont().charWidth(text.charAt(0)))
            return;
        // Direction 1 starts its first column at the right edge, moves down charH per character
        // and left charW per full column. A full page waits for a key and lets scene repaint the
        // background before typing continues. Returns without drawing for null text, a box shorter
        // than one font height, or one narrower than the first character.
        lineRemainWidth = maxWidth;
        lineRemainHeight = maxHeight;
        int l1 = x;
        int i2 = y;
        if(direction == 1)
            l1 = (x + maxWidth) - charW;
        boolean skip = false;
        for(int k2 = 0; k2 < text.length(); k2++)
        {
            // The direction is passed to handleTextTag as its mode, so '|' ends a row in direction
            // 0 and a column in direction 1.
            int l2 = handleTextTag(text, direction, charW, charH, k2);
            if(l2 != 0)
            {
                k2 += l2 - 1;
            } else
            {
                if(direction == 0)
                {
                    if(lineRemainWidth < charW)
                    {
                        lineRemainHeight -= charH;
                        lineRemainWidth = maxWidth;
                        l1 = x;
                        i2 += charH;
                    }
                    // In row mode the page is full when less than one row height remains. After a
                    // key release the scene repaints and typing restarts at the top-left.
                    if(lineRemainHeight < charH)
                    {
                        skip = false;
                        renderer.flush();
                        GameEngine.waitForKeyRelease();
                        scene.redraw(g);
                        lineRemainHeight = maxHeight;
                        lineRemainWidth = maxWidth;
                        l1 = x;
                        i2 = y;
                    }
                } else
                {
                    // In column mode a full column moves left by charW, and the page ends when
                    // less than one column width remains.
                    if(lineRemainHeight < charH)
                    {
                        lineRemainWidth -= charW;
                        lineRemainHeight = maxHeight;
                        i2 = y;
                        l1 -= charW;
                    }
                    if(lineRemainWidth < charW)
                    {
                        skip = false;
                        renderer.flush();
                        GameEngine.waitForKeyRelease();
                        scene.redraw(g);
                        lineRemainHeight = maxHeight;
                        lineRemainWidth = maxWidth;
                        l1 = (x + maxWidth) - charW;
                        i2 = y;
                    }
                }
                // Confirm is polled once per character. Once it is set, skip draws the rest of the
                // page without the reveal or the delay.
                ScreenDraw.beginInput();
                if(ScreenDraw.isConfirmPressed())
                    skip = true;
                ScreenDraw.endInput();
                int outlineColor = 16765952;
                int fillColor = 9712389;
                if(!skip)
                {
                    // Each character is revealed in three clip steps, as in showLinedText,
                    // followed by a 100 ms pause.
                    for(int i3 = 3; i3 > 0; i3--)
                    {
                        ScreenDraw.setClip(g, l1 - 1, i2 - 1, (charW + 2) / i3, (charH + 2) / i3);
                        MathUtil.drawOutlinedString(g, text.substring(k2, k2 + 1), l1, i2, fillColor, outlineColor, 0);
                        ScreenDraw.resetClip(g);
                        renderer.flush();
                    }

                    GameEngine.waitMillis(100L);
                } else
                {
                    MathUtil.drawOutlinedString(g, text.substring(k2, k2 + 1), l1, i2, fillColor, outlineColor, 0);
                }
                if(direction == 0)
                {
                    l1 += charW;
                    lineRemainWidth -= charW;
                } else
                {
                    i2 += charH;
                    lineRemainHeight -= charH;
                }
            }
        }

        // Marks the end of the text and waits for a key release before returning.
        drawEndText(g);
        renderer.flush();
        GameEngine.waitForKeyRelease();
    }

    /**
     * Full-screen text page scrolled line by line. Lines are split to 215 pixels and 304 /
     * lineHeight of them fit. Only back closes the page, confirm has no effect, and each frame
     * waits a fixed 60 ms.
     */
    public static void showStoryPage(Graphics g, String text, boolean centered)
    {
        g.setFont(ScreenDraw.font);
        String lines[] = MathUtil.splitLines(text, '|', 215);
        int maxVisibleLines = 304 / ScreenDraw.lineHeight;
        int pageOffset = 0;
        boolean finished = false;
        while(!finished) 
        {
            ScreenDraw.beginInput();
            drawPanel(g, 0, 0, 240, 320, true, 2);
            g.setColor(0);
            for(int i1 = 0; i1 < maxVisibleLines && pageOffset + i1 < lines.length; i1++)
                if(centered)
                    renderer.drawString(g, lines[pageOffset + i1], 240 / 2, 10 + i1 * ScreenDraw.lineHeight, 1);
                else
                    renderer.drawString(g, lines[pageOffset + i1], 10, 10 + i1 * ScreenDraw.lineHeight, 0);

            drawPopupCorners(g, 0, 0, 240, 320, false, true, false);
            if(ScreenDraw.isKeyPressed(1) && pageOffset > 0)
                pageOffset--;
            // Key 16 and back share one else chain, so back is ignored in any frame where key 16
            // is also pressed.
            if(ScreenDraw.isKeyPressed(16))
            {
                if(pageOffset + maxVisibleLines < lines.length)
                    pageOffset++;
            } else
            if(ScreenDraw.isBackPressed())
                finished = true;
            ScreenDraw.endInput();
            renderer.flush();
            GameEngine.waitMillis(60L);
        }
    }

    /**
     * Fixes the dialog at (32, 56), 176x208, and derives contentY 56 + 36 = 92, bottomY 208 - 92 -
     * 80 + 56 = 92, contentHeight 208 - 92 - 24 + 56 = 148, contentX 40 and contentWidth 240 - 80
     * = 160. The content area therefore ends at y 240, leaving room for the gold bar below. It
     * must run before the party, shop and artifact screens.
     */
    public static void initLayout()
    {
        originX = 32;
        originY = 56;
        contentY = originY + 36;
        bottomY = 208 - contentY - 80 + originY;
        contentHeight = 208 - contentY - 24 + originY;
        contentX = originX + 8;
        contentWidth = 240 - contentX * 2;
        // When isPromoEnabled is true, the title screen shows entry 10 in place of entry 4.
        if(MathUtil.isPromoEnabled())
            titleMenuIds = (new byte[] {
                0, 1, 3, 10, 6
            });
        else
            titleMenuIds = (new byte[] {
                0, 1, 3, 4, 6
            });
    }

    /**
     * Builds the prompt from featurePrompts[id] plus shared text 2 and shows it centered. On
     * confirm and a successful MathUtil.purchase, it applies the reward, shows featureResults[id]
     * until confirm, and returns true without refreshing the scene. Every other path refreshes the
     * scene and returns false.
     */
    public static boolean confirmUseFeature(Graphics g, int id)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(MathUtil.featurePrompts[id]);
        sb.append(MathUtil.getText((byte) 2));
        if(showMessageBox(g, sb.toString(), true))
        {
            if(MathUtil.purchase(id))
            {
                GameEngine.applyReward(id);
                showTimedMessage(g, MathUtil.featureResults[id], -1, 2);
                return true;
            }
            showTimedMessage(g, "\u529F\u80FD\u5F00\u542F\u5931\u8D25", -1, 2);
        }
        GameEngine.scene.refresh();
        return false;
    }

    /**
     * Title loop. It plays track 0, runs falling particles, and draws the selected label from
     * u_41.png, a strip of 11 rows picked by the row's id. Two copies of the arrow sprite flank
     * the label, the second one flipped. Once an action ends the loop, particles are cleared, the
     * engine state is set to 0 and resource group 2 is released.
     */
    public static void runTitleMenu(Graphics g)
    {
        MathUtil.playMusic(0, true);
        initParticles();
        int i = 0;
        Image image = GameEngine.loadImage("/u_lizi.png");
        Image image1 = GameEngine.loadImage("/u_41.png");
        Image image2 = GameEngine.loadImage("/u_42.png");
        int i1 = image1.getWidth();
        int j1 = image1.getHeight() / 11;
        int k1 = (240 - image1.getWidth()) / 2;
        int l1 = 320 - j1 - 8;
        Sprite sprite = new Sprite("a_jiantou", 0, true);
        Sprite sprite1 = sprite.copy();
        // The arrows sit 20 pixels outside the label on each side, level with its bottom edge.
        sprite.play(0, true, false, true, false, k1 - 20, l1 + j1);
        sprite1.play(0, true, false, true, false, k1 + i1 + 20, l1 + j1);
        sprite1.flipped = true;
        boolean flag = false;
        while(!flag) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isConfirmPressed())
            {
                // each case skips the rest of the frame
                switch(titleMenuIds[i])
                {
                case 0: // '\0'
                    GameEngine.newGame();
                    flag = true;
                    continue;

                case 1: // '\001'
                    // A failed load keeps the menu open and shows a message instead.
                    if(GameEngine.loadGame())
                    {
                        flag = true;
                        continue;
                    }
                    showTimedMessage(g, "\u6CA1\u6709\u6E38\u620F\u8BB0\u5F55!", 10, 0);
                    continue;

                case 2: // '\002'
                    GameEngine.openExtras();
                    continue;

                case 3: // '\003'
                    showStoryPage(g, MathUtil.getText((byte) 0), false);
                    continue;

                case 4: // '\004'
                    showStoryPage(g, MathUtil.getText((byte) 1), true);
                    continue;

                case 5: // '\005'
                    // The link entries (5, 10, 11, 12) leave the title screen only if the link
                    // opens, and in that case they stop the engine.
                    flag = MathUtil.openUrl(MathUtil.getText((byte) 20), true);
                    if(flag)
                        GameEngine.stop();
                    continue;

                case 6: // '\006'
                    // Exit stops the engine first, and shows the promotion pages only when
                    // isPromoEnabled is true.
                    flag = true;
                    GameEngine.stop();
                    if(MathUtil.isPromoEnabled())
                        showPromotions(g);
                    continue;

                case 10: // '\n'
                    flag = MathUtil.openUrl(MathUtil.getText((byte) 21), true);
                    if(flag)
                        GameEngine.stop();
                    continue;

                case 11: // '\013'
                    flag = MathUtil.openUrl(MathUtil.getText((byte) 22), true);
                    if(flag)
                        GameEngine.stop();
                    continue;

                case 12: // '\f'
                    flag = MathUtil.openUrl(MathUtil.getText((byte) 23), true);
                    if(flag)
                        GameEngine.stop();
                    continue;

                default:
                    continue;
                }
            }
            // Keys 1|64 and 16|4 are combined masks, so either key of each pair moves the
            // selection, wrapping at both ends. A frame with back pressed does not move it.
            if(!ScreenDraw.isBackPressed())
                if(ScreenDraw.isKeyPressed(65))
                {
                    if(i > 0)
                        i--;
                    else
                        i = titleMenuIds.length - 1;
                } else
                if(ScreenDraw.isKeyPressed(20))
                {
                    if(i < titleMenuIds.length - 1)
                        i++;
                    else
                        i = 0;
                }
            ScreenDraw.endInput();
            g.drawImage(image2, 240 / 2, 320 / 2, 3);
            renderer.drawRegion(image1, 0, titleMenuIds[i] * j1, i1, j1, 0, k1, l1, 0);
            sprite.draw(g, 0, 0);
            sprite1.draw(g, 0, 0);
            sprite.update();
            sprite1.update();
            drawParticles(g, image);
            renderer.flush();
            GameEngine.sleepFrame();
        }
        clearParticles();
        GameEngine.setState(0);
        GameEngine.releaseResources(2);
    }

    /**
     * Eight entries 24 pixels apart, starting at y (320 - 192) / 2 = 64. The whole list fits, so
     * the window start i1 stays 0. The selected row pulses through a 7-step gradient. Most actions
     * leave the menu open and refresh the scene; back, a save when bonusC is set, a successful
     * load, the music toggle and a confirmed return to title close it, and restoreParty runs on
     * exit.
     */
    public static void runMainMenu(Graphics g, Redrawable scene)
    {
        int j = mainMenuLabels.length;
        int k = (320 - 24 * j) / 2;
        int l = 0;
        int i1 = 0;
        int j1 = mainMenuLabels.length;
        int k1 = 14;
        int pulseColor[] = MathUtil.gradient(k1 / 2, 65280, 0);
        boolean done = false;
        int pulseTick = 0;
        while(!done) 
        {
            ScreenDraw.beginInput();
            pulseTick++;
            if(ScreenDraw.isConfirmPressed())
            {
                switch(mainMenuActions[l])
                {
                case 0: // '\0'
                    // With bonusC set, a save needs only a confirmation and then closes the menu.
                    // Without it, the player must buy feature 10 first, and the menu stays open.
                    if(GameEngine.bonusC)
                    {
                        if(showConfirm(g, "\u662F\u5426\u786E\u5B9A\u8981\u5B58\u6863?"))
                        {
                            GameEngine.saveGame(1);
                            showTimedMessage(g, "\u5B58\u6863\u5B8C\u6210!", 10, 0);
                            done = true;
                        }
                        break;
                    }
                    if(confirmUseFeature(g, 10))
                    {
                        GameEngine.saveGame(1);
                        showTimedMessage(g, "\u5B58\u6863\u5B8C\u6210!", 10, 0);
                    }
                    break;

                case 1: // '\001'
                    if(showConfirm(g, "\u662F\u5426\u786E\u5B9A\u8981\u8BFB\u53D6\u6E38\u620F\u8BB0\u5F55?"))
                    {
                        // A successful load applies the pending state and closes the menu. A
                        // missing save shows a message.
                        if(GameEngine.loadGame())
                        {
                            GameEngine.applyPendingState();
                            done = true;
                            break;
                        }
                        showTimedMessage(g, "\u6CA1\u6709\u6E38\u620F\u8BB0\u5F55!", 10, 0);
                    }
                    break;

                case 2: // '\002'
                    // A mainRank above 1 refuses a second purchase of feature 0 with a message.
                    if(GameEngine.mainRank > 1)
                    {
                        showTimedMessage(g, "\u53CC\u500D\u7ECF\u9A8C\u5DF2\u7ECF\u5F00\u542F|\u4E0D\u80FD\u91CD\u590D\u8D2D\u4E70", 10, 0);
                        break;
                    }
                    confirmUseFeature(g, 0);
                    break;

                case 3: // '\003'
                    confirmUseFeature(g, 1);
                    break;

                case 4: // '\004'
                    // A thirdRank above 1 refuses a second purchase of feature 9. The same value
                    // divides shop prices in showBuyDialog.
                    if(GameEngine.thirdRank > 1)
                    {
                        showTimedMessage(g, "\u5F53\u524D\u6298\u62635\u6298|\u4E0D\u80FD\u91CD\u590D\u8D2D\u4E70", 10, 0);
                        break;
                    }
                    confirmUseFeature(g, 9);
                    break;

                case 5: // '\005'
                    if(!GameEngine.bonusG)
                    {
                        // After feature 5 is bought, every team member's anger is set to its
                        // maxAnger.
                        if(confirmUseFeature(GameEngine.graphics, 5))
                        {
                            for(int k2 = 0; k2 < GameEngine.team.members.length; k2++)
                                GameEngine.team.members[k2].anger = GameEngine.team.members[k2].maxAnger;

                        }
                        break;
                    }
                    showTimedMessage(g, "\u6012\u6C14\u9650\u5236\u5DF2\u89E3\u9664", 10, 2);
                    break;

                case 6: // '\006'
                    // Toggling music closes the menu after the message.
                    if(MathUtil.musicOn)
                    {
                        MathUtil.musicOn = false;
                        MathUtil.stopMusic();
                        showTimedMessage(g, "\u5DF2\u7ECF\u5173\u95ED\u97F3\u4E50!", 10, 0);
                    } else
                    {
                        MathUtil.musicOn = true;
                        MathUtil.playMusic(MathUtil.currentMusic, true);
                        showTimedMessage(g, "\u5DF2\u7ECF\u6253\u5F00\u97F3\u4E50!", 10, 0);
                    }
                    done = true;
                    break;

                case 7: // '\007'
                    if(showConfirm(g, "\u662F\u5426\u786E\u5B9A\u9000\u56DE\u4E3B\u83DC\u5355?"))
                    {
                        // The return to title is queued through setPendingState rather than done
                        // here.
                        GameEngine.setPendingState(0, -1, -1, -1);
                        done = true;
                    }
                    break;

                case 8: // '\b'
                    if(!GameEngine.bonusE)
                    {
                        confirmUseFeature(GameEngine.graphics, 7);
                        break;
                    }
                    showTimedMessage(GameEngine.graphics, "\u63D2\u7FC5\u7537\u98DE\u5DF2\u6253\u5F00", 10, 2);
                    break;

                default:
                    break;
                }
                // Runs after every confirm, whichever action was taken.
                GameEngine.scene.refresh();
            } else
            {
                if(ScreenDraw.isBackPressed())
                {
                    done = true;
                    continue;
                }
                if(ScreenDraw.isKeyPressed(1))
                {
                    pulseTick = 0;
                    if(l > 0)
                    {
                        // The cursor moves first, then the window if the cursor went above it.
                        // Moving up past the top wraps to the last entry.
                        if(--l < i1)
                            i1--;
                    } else
                    {
                        l = mainMenuLabels.length - 1;
                        // The window is as long as the list, so this start index is always 0.
                        i1 = mainMenuLabels.length - j1;
                    }
                } else
                if(ScreenDraw.isKeyPressed(16))
                {
                    pulseTick = 0;
                    if(l < mainMenuLabels.length - 1)
                    {
                        l++;
                        if(l >= i1 + j1)
                            i1++;
                    } else
                    {
                        l = 0;
                        i1 = 0;
                    }
                }
            }
            GameEngine.scene.draw(g);
            drawPanel(g, originX, originY, 240 - originX * 2, 208, true, 3);
            for(int l2 = 0; l2 < j1; l2++)
            {
                // For the selected row, pulseTick modulo 14 picks the color: ticks 0 to 6 walk
                // forward through the 7-entry gradient and 7 to 13 walk back using index 13 - t,
                // so tick 9 uses entry 4. Moving the cursor resets pulseTick.
                if(i1 + l2 != l)
                    MathUtil.drawShadowString(g, mainMenuLabels[l2 + i1], 120, k + l2 * 24, 2697245, 16777215, 17);
                else
                if(pulseTick % k1 < k1 / 2)
                    MathUtil.drawOutlinedString(g, mainMenuLabels[l2 + i1], 120, k + l2 * 24, pulseColor[pulseTick % k1], 16777215, 17);
                else
                    MathUtil.drawOutlinedString(g, mainMenuLabels[l2 + i1], 120, k + l2 * 24, pulseColor[k1 - 1 - pulseTick % k1], 16777215, 17);
            }

            drawPopupCorners(g, 4, 4, 232, 312, true, true, false);
            ScreenDraw.endInput();
            renderer.flush();
            GameEngine.sleepFrame();
        }
        restoreParty();
    }

    /**
     * Builds a new array of the first memberCount team members. The entries are the same objects,
     * so changes made through party change the team.
     */
    private static void loadPartySnapshot()
    {
        party = new Character[GameEngine.team.memberCount];
        for(int i = 0; i < party.length; i++)
            party[i] = (Character) GameEngine.team.members[i];

    }

    /**
     * Passes the snapshot to MathUtil.storeParty, drops it and releases resource group 2.
     * runMainMenu, runPartyMenu and runShop all end here.
     */
    public static void restoreParty()
    {
        MathUtil.storeParty(party);
        party = null;
        GameEngine.releaseResources(2);
    }

    /**
     * Tab host: 0 is status, 1 equipment, 2 items, 3 battle setup. Each tab runs its own loop with
     * the list cursor reset to 0, and returns on back or a held key 64 or 4. The checks after it
     * then close the menu or move one tab, clamped to 0 to 3 without wrapping.
     */
    public static void runPartyMenu(Graphics g, Redrawable scene)
    {
        loadPartySnapshot();
        int j = 0;
        boolean flag = false;
        while(!flag) 
        {
            drawDialogFrame(g, true, true);
            ScreenDraw.beginInput();
            selectedIndex = 0;
            scrollOffset = 0;
            switch(j)
            {
            case 0: // '\0'
                runStatusScreen(g);
                break;

            case 1: // '\001'
                runEquipmentTab(g);
                break;

            case 2: // '\002'
                runItemTab(g);
                break;

            case 3: // '\003'
                runBattleSetup(g);
                break;

            default:
                break;
            }
            if(ScreenDraw.isBackPressed())
                flag = true;
            else
            if(ScreenDraw.isKeyHeld(64))
                j = MathUtil.clamp(j - 1, 0, 3);
            else
            if(ScreenDraw.isKeyHeld(4))
                j = MathUtil.clamp(j + 1, 0, 3);
            ScreenDraw.endInput();
            renderer.flush();
            GameEngine.sleepFrame();
        }
        restoreParty();
    }

    /**
     * Status tab. Keys 1 and 16 choose a member, clamped to the party, and confirm opens a menu
     * for full stats, equipment or skills. Back or a held key 64 or 4 returns to runPartyMenu. j
     * counts frames for the bouncing arrows.
     */
    private static void runStatusScreen(Graphics g)
    {
        int i = 0;
        boolean flag = false;
        int j = 0;
        while(!flag) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isConfirmPressed())
            {
                selectedIndex = 0;
                scrollOffset = 0;
                Character hero = party[i];
                switch(showChoiceMenu(g, null, new String[] {
                    "\u8be6\u7ec6\u5c5e\u6027", "\u66f4\u6362\u88c5\u5907", "\u67e5\u770b\u6280\u80fd"
                }, true, false))
                {
                case 0: // '\0'
                    // showStatChange divides the last two entries of the array it receives by 100
                    // in place, so it needs the fresh array that getStats returns.
                    showStatChange(g, hero.getStats(), false, hero.kind, true, false);
                    break;

                case 1: // '\001'
                    runEquipScreen(g, hero);
                    break;

                case 2: // '\002'
                    runSkillScreen(g, hero);
                    break;

                default:
                    break;
                }
            } else
            if(ScreenDraw.isBackPressed())
                flag = true;
            else
            if(ScreenDraw.isKeyPressed(1))
                i = MathUtil.clamp(i - 1, 0, party.length - 1);
            else
            if(ScreenDraw.isKeyPressed(16))
                i = MathUtil.clamp(i + 1, 0, party.length - 1);
            else
            if(ScreenDraw.isKeyHeld(64) || ScreenDraw.isKeyHeld(4))
                flag = true;
            ScreenDraw.endInput();
            fillBlock(g, originX + 10, originY + 30, contentWidth - 10, contentHeight - 15, 0);
            drawDialogFrame(g, true, true);
            drawPartyTabs(g, null, 0);
            drawCharacterDetail(g, party[i], j++);
            renderer.flush();
            GameEngine.sleepFrame();
        }
    }

    /**
     * Lists the four equipment slots. Slot 0's icon depends on kind: kinds 0 and 3 share one icon,
     * kind 1 has another, and all other kinds a third. Slots 1 to 3 use icons 3 to 5. Choosing a
     * slot offers entry 0 to unequip, or a candidate to preview with showStatChange and equip on
     * confirm. Labels are rebuilt each pass, and back on the slot list returns.
     */
    private static void runEquipScreen(Graphics g, Character hero)
    {
        String slotLabels[] = new String[4];
        String slotLabels2[] = new String[4];
        byte slotIcons[] = new byte[4];
        if(hero.kind != 0 && hero.kind != 3)
        {
            if(hero.kind == 1)
                slotIcons[0] = 1;
            else
                slotIcons[0] = 2;
        } else
        {
            slotIcons[0] = 0;
        }
        slotIcons[1] = 3;
        slotIcons[2] = 4;
        slotIcons[3] = 5;
        boolean done = false;
        while(!done) 
        {
            for(int i = 0; i < slotLabels.length; i++)
            {
                Item item = hero.getEquipment(i);
                if(item != null)
                {
                    slotLabels[i] = item.name;
                    slotLabels2[i] = item.description;
                } else
                {
                    slotLabels[i] = "\u65e0";
                    slotLabels2[i] = null;
                }
            }

            int slot = runItemMenu(g, slotIcons, slotLabels, null, 0, slotLabels2, null);
            if(slot < 0)
            {
                return;
            }
            Item candidates[] = hero.getCandidates(hero.getEquipment(slot), slot);
            String candidateLabels[] = new String[candidates.length + 1];
            candidateLabels[0] = "\u5378\u4e0b\u88c5\u5907";
            for(int j = 0; j < candidates.length; j++)
                candidateLabels[j + 1] = candidates[j].name;

            // Back from this menu gives -1, which matches neither branch below and returns to the
            // slot list.
            int choice = showChoiceMenu(g, "\u9009\u62e9\u88c5\u5907", candidateLabels, true, false);
            if(choice > 0)
            {
                if(showStatChange(g, hero.getStatDelta(candidates[choice - 1]), true, hero.kind, true, false))
                {
                    hero.equip(slot, candidates[choice - 1]);
                    slotLabels[slot] = candidates[choice - 1].name;
                }
                continue;
            }
            if(choice == 0)
                hero.equip(slot, null);
        }
    }

    /**
     * Display-only list of the hero's skills. Confirm reopens the list and only back leaves. A
     * null skill leaves its label and icon empty.
     */
    private static void runSkillScreen(Graphics g, Character hero)
    {
        Item skills[] = hero.getSkills();
        String skillLabels[] = new String[skills.length];
        String skillLabels2[] = new String[skills.length];
        byte skillIcons[] = new byte[skills.length];
        for(int i = 0; i < skillLabels.length; i++)
        {
            Item item = skills[i];
            if(item != null)
            {
                skillIcons[i] = itemIconIndex(2, item);
                skillLabels[i] = item.name;
                skillLabels2[i] = item.description;
            }
        }

        boolean cancelled = false;
        while(!cancelled) 
        {
            if(runItemMenu(g, skillIcons, skillLabels, null, 1, skillLabels2, null) < 0)
                cancelled = true;
        }
    }

    /**
     * divider 0 to 3 draws the four tabs with that one highlighted; 4 and 5 draw a title bar with
     * the given text instead. Tabs are 40 pixels apart, starting at originX + 8. The highlighted
     * tab reads its frame from x 40 of u_6.png and its icon from the right half of u_34.png, which
     * holds four icon rows.
     */
    private static void drawPartyTabs(Graphics g, String title, int divider)
    {
        int k = 40;
        int l = 28;
        Image image = GameEngine.loadImage("/u_34.png");
        int k2 = originY + 4;
        if(divider != 4 && divider != 5)
        {
            Image image1 = GameEngine.loadImage("/u_6.png");
            for(int i1 = 0; i1 < 4; i1++)
            {
                int l1 = originX + i1 * k + 4 + 4;
                if(i1 == divider)
                    renderer.drawRegion(image1, k, 0, image1.getWidth() / 2, l, 0, l1, k2, 0);
                else
                    renderer.drawRegion(image1, 0, 0, image1.getWidth() / 2, l, 0, l1, k2, 0);
            }

            int j1 = image.getWidth() / 2;
            int k1 = image.getHeight() / 4;
            int l2 = originY + 4 + (l - k1) / 2;
            for(int i2 = 0; i2 < 4; i2++)
            {
                int j2 = ((originX + i2 * k + 4 + k / 2 + 1) - j1 / 2) + 2;
                if(i2 == divider)
                    renderer.drawRegion(image, j1, i2 * k1, j1, k1, 0, j2, l2, 0);
                else
                    renderer.drawRegion(image, 0, i2 * k1, j1, k1, 0, j2, l2, 0);
            }

            g.setColor(5975814);
            // Separator line under the tabs, spanning the dialog width minus its border.
            g.drawLine(originX + 2, l2 + k1 + 10, (originX + 176) - 3, l2 + k1 + 10);
            return;
        }
        drawRoundedFrame(g, contentX, k2, contentWidth, 28, new int[] {
            6249803, 16118749, 6249803, 16118749, 6249803, 7895646
        }, true, true, shadowPalette[3], true);
        MathUtil.drawOutlinedString(g, title, 120, k2 + l / 2, 0, 16777215, 3);
    }

    /**
     * Left half: a portrait clipped to a 78-wide frame. Right column at x 122: class icon and
     * level. Below both: hp, qi and experience bars measured against maxHp, maxQi and
     * expTable[level], 22 pixels apart, each with current/max digits right-aligned.
     */
    private static void drawCharacterDetail(Graphics g, Character character, int tick)
    {
        int i = (contentWidth - 4) / 2;
        int j = 240 - i - contentX;
        int ai[][] = {
            {
                character.hp, character.qi, character.exp
            }, {
                character.maxHp, character.maxQi, GameEngine.expTable[character.level]
            }, {
                60, 58, 58
            }, {
                38, 47, 43
            }
        };
        Image image = GameEngine.loadImage("/u_8.png");
        Image image1 = GameEngine.loadImage("/u_11.png");
        Image image2 = GameEngine.loadImage("/u_10.png");
        Image image3 = GameEngine.loadImage("/u_24.png");
        Image image4 = GameEngine.loadImage("/u_9.png");
        drawFramedBox(g, contentX, contentY, i, bottomY, 2, slotHighlightColors, false, shadowPalette[0]);
        ScreenDraw.setClip(g, contentX + 3, contentY + 3, i - 6, bottomY - 6);
        g.drawImage(GameEngine.loadImageWithIndex((new StringBuffer()).append("/a_rolehead0").append(character.kind + 1).append(".png").toString(), 0), contentX, contentY + bottomY + 30, 36);
        ScreenDraw.resetClip(g);
        int k = contentY + 10;
        int l = j + 3;
        int i1 = i - 6;
        int j1 = image.getHeight() / 4 + 16;
        drawRoundedFrameEdge(g, l, k, i1, j1, slotHighlightColors, true, true, shadowPalette[0], true, -2);
        int k1 = image.getHeight() / 4;
        int j2 = j + (i - 6 - image.getWidth()) / 2 + 3;
        int i3 = k + 8;
        renderer.drawRegion(image, 0, character.kind * k1, image.getWidth(), k1, 0, j2, i3, 0);
        g.setColor(9539168);
        g.drawRect(l + 5, k + 5, i1 - 10, j1 - 10);
        drawRoundedFrameEdge(g, l, k + 10 + j1, i1, j1, slotHighlightColors, true, true, shadowPalette[0], false, -2);
        g.drawImage(image1, j2 + 3, i3 + 10 + j1, 0);
        drawDigits(g, 1, 0, encodeGlyphs(String.valueOf(character.level)), j2 + 15 + image1.getWidth(), i3 + 12 + j1, 0);
        g.setColor(9539168);
        g.drawRect(l + 5, k + 10 + j1 + 5, i1 - 10, j1 - 10);
        // Up and down arrows bounce beside the portrait when there is another member to switch to.
        if(party.length > 1)
        {
            int k2 = tick % 6;
            if(k2 < 3)
                drawArrows(g, contentX + image.getWidth() + 3, contentY + 2 + k2, 20, image.getHeight() / 2 - k2 * 2, 6, false);
            else
                drawArrows(g, contentX + image.getWidth() + 3, contentY + 2 + (6 - k2), 20, image.getHeight() / 2 - (6 - k2) * 2, 6, false);
        }
        int i2 = image2.getHeight() / 3;
        int l2 = image3.getHeight() / 3;
        renderer.drawRegion(image4, 0, 0, image4.getWidth() / 2, image4.getHeight() / 2, ScreenDraw.getTransform(false, false), ((contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth()) - image4.getWidth() / 2 + 3, contentY + 93, 0);
        renderer.drawRegion(image4, 0, 0, image4.getWidth() / 2, image4.getHeight() / 2, ScreenDraw.getTransform(true, false), ((contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth()) - image4.getWidth() / 2 + 100 + 5, contentY + 93, 0);
        renderer.drawRegion(image4, 0, image4.getHeight() / 2, image4.getWidth() / 2, image4.getHeight() / 2, ScreenDraw.getTransform(false, false), ((contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth()) - image4.getWidth() / 2 + 3, contentY + 93 + 22, 0);
        renderer.drawRegion(image4, 0, image4.getHeight() / 2, image4.getWidth() / 2, image4.getHeight() / 2, ScreenDraw.getTransform(true, false), ((contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth()) - image4.getWidth() / 2 + 100 + 5, contentY + 93 + 22, 0);
        renderer.drawRegion(image4, 0, 0, image4.getWidth() / 2, image4.getHeight() / 2, ScreenDraw.getTransform(false, false), ((contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth()) - image4.getWidth() / 2 + 3, contentY + 93, 0);
        renderer.drawRegion(image4, 0, 0, image4.getWidth() / 2, image4.getHeight() / 2, ScreenDraw.getTransform(true, false), ((contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth()) - image4.getWidth() / 2 + 100 + 5, contentY + 93, 0);
        renderer.drawRegion(image4, image4.getWidth() / 2, 0, image4.getWidth() / 2, image4.getHeight() / 2, ScreenDraw.getTransform(false, false), ((contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth()) - image4.getWidth() / 2 + 3, contentY + 93 + 44, 0);
        renderer.drawRegion(image4, image4.getWidth() / 2, 0, image4.getWidth() / 2, image4.getHeight() / 2, ScreenDraw.getTransform(true, false), ((contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth()) - image4.getWidth() / 2 + 100 + 5, contentY + 93 + 44, 0);
        for(int i4 = 0; i4 < 3; i4++)
        {
            renderer.drawRegion(image2, 0, i4 * i2, image2.getWidth(), i2, 0, (contentX + i / 2) - image2.getWidth(), contentY + 92 + i4 * 22, 20);
            drawFramedBox(g, (contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth(), contentY + 92 + i4 * 22, 100, 15, 2, slotHighlightColors, false, shadowPalette[0]);
            int j4;
            if(ai[1][i4] > 0)
            {
                // Bar fill is current * 94 / max, kept at 1 pixel or more while current is above
                // 0; 3 of 400 gives 0, which becomes 1. A max of 0 or less leaves the bar empty.
                int k4 = (ai[0][i4] * 94) / ai[1][i4];
                j4 = k4 <= 0 && ai[0][i4] > 0 ? 1 : k4;
            } else
            {
                j4 = 0;
            }
            ScreenDraw.setClip(g, (contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth(), contentY + 92 + i4 * 22, 97, 15);
            renderer.drawRegion(image3, 0, i4 * l2, j4, l2, 0, (contentX + i / 2) - image2.getWidth() + 15 + image2.getWidth() + 3, contentY + 92 + i4 * 22 + 3, 20);
            ScreenDraw.resetClip(g);
            // The experience row draws its digits with spacing -1, one pixel tighter than the
            // other rows.
            drawDigits(g, 2, i4 == 2 ? -1 : 0, encodeGlyphs((new StringBuffer()).append(String.valueOf(ai[0][i4])).append('/').append(String.valueOf(ai[1][i4])).toString()), (contentX + 176) - image2.getWidth(), (contentY + 94 + i4 * 22) - l2, 1);
        }

    }

    /**
     * Draws up to four list rows, 28 pixels apart from originY + 44. Each row has a 26-pixel icon
     * box, an 85-wide name box and, except in styles 0 and 1, a 36-wide value box at x + 125.
     * Styles 0 and 1 shift right 30 pixels and show no values. Rows past the end draw empty boxes,
     * and bouncing arrows show when rows are hidden above or below.
     */
    private static void drawItemRows(Graphics g, int i, int startIndex, byte iconIndices[], String labels[], String values[], int styleIndex, 
            int animFrame, boolean greyed[])
    {
        int cellSize = 26;
        int infoWidth = 85;
        int priceWidth = 36;
        int cellHeight = 28;
        int total = labels.length;
        int i1 = originX + 10;
        int j1 = Math.min(labels.length, 4);
        int k1 = i1 + 125;
        int k2 = 1;
        if(styleIndex == 0 || styleIndex == 1)
            i1 += 30;
        // Ring sets: 0 is normal, 1 selected, 2 the first battle-setup row while it is selected, 3
        // the overlay on a greyed row. l1 gives the text color for sets 0 to 2.
        int l3[][] = {
            {
                2697245, 16118749, 9662270
            }, {
                14989862, 16118749, 9662270
            }, {
                13342273, 16767236, 7612435
            }, {
                13342273, 16711684, 7612435
            }
        };
        int l1[] = {
            14475189, 16449426, 16777215
        };
        for(int l2 = 0; l2 < j1; l2++)
        {
            int i2 = originY + cellHeight * l2 + 44;
            int j2 = i2 + 13;
            int k3 = 0;
            if(i != -1 && i - startIndex == l2)
                k3 = 1;
            if(styleIndex == 4 && l2 == 0 && i == 0)
                k3 = 2;
            drawRoundedFrameSimple(g, i1, i2, cellSize, cellSize, l3[k3], true, true, shadowPalette[1]);
            if(greyed != null && greyed.length > l2 + startIndex && greyed[l2 + startIndex])
                drawRoundedFrameSimple(g, i1, i2, cellSize, cellSize, l3[3], true, true, shadowPalette[1]);
            drawFramedBox(g, i1 + 35, i2, infoWidth, cellSize, k3 != 1 ? 0 : 1, l3[k3], true, shadowPalette[2]);
            if(styleIndex != 0 && styleIndex != 1)
                drawRoundedFrameSimple(g, k1, i2, priceWidth, cellSize, l3[k3], true, true, shadowPalette[2]);
            if(l2 + startIndex >= total)
                continue;
            if(l2 == 0 && styleIndex == 4)
                g.setColor(14540253);
            else
                g.setColor(l1[k3]);
            if(labels[l2 + startIndex] != null)
            {
                if(iconIndices != null)
                    drawItemIcon(iconIndices[l2 + startIndex], (i1 + 5) - 2, (i2 + 5) - 2);
                renderer.drawString(g, labels[l2 + startIndex], i1 + 35 + 42, j2, 3);
            }
            // Styles 2, 3 and 5 draw values in the digit font, style 4 draws them as text, and
            // styles 0 and 1 draw none.
            if(styleIndex != 2 && styleIndex != 3 && styleIndex != 5)
            {
                if(styleIndex == 4)
                    renderer.drawString(g, String.valueOf(values[l2 + startIndex]), k1 + 18, j2, 3);
            } else
            {
                drawDigits(g, 1, 0, encodeGlyphs(values[l2 + startIndex]), k1 + 18, i2 + 8, 2);
            }
        }

        int j3 = 0;
        if(startIndex > 0)
            j3 |= 2;
        if(startIndex + j1 < total)
            j3 |= 4;
        // animFrame modulo 6 moves the arrows inward for 0 to 2 and back out for 3 to 5.
        int k4 = animFrame % 6;
        if(k4 < 3)
            drawArrows(g, 0, (contentY + k4) - k2, 240, (cellHeight * j1 + cellSize) - k4 * 2 - 5, j3, false);
        else
            drawArrows(g, 0, (contentY + 5) - k4 - k2, 240, (cellHeight * j1 + cellSize) - (5 - k4) * 2 - 5, j3, false);
    }

    /**
     * Icon cell in u_37.png. Style 0 goes by equipment slot: slot 0 gives 0, and slots 1, 2, 3
     * give 3, 4, 5. Style 1 goes by kind: kind 1 gives 7 and others 6. Style 2 goes by kind: kind
     * 1 gives 9, kind 2 gives 10, and others 8. Any other style returns -1.
     */
    private static byte itemIconIndex(int styleIndex, Item item)
    {
        int j = -1;
        if(styleIndex == 0)
        {
            if(item.slot == 0)
                j = 0;
            else
            if(item.slot == 1)
                j = 3;
            else
            if(item.slot == 2)
                j = 4;
            else
            if(item.slot == 3)
                j = 5;
        } else
        if(styleIndex == 1)
        {
            if(item.kind == 1)
                j = 7;
            else
                j = 6;
        } else
        if(styleIndex == 2)
        {
            if(item.kind == 0)
                j = 8;
            else
            if(item.kind == 1)
                j = 9;
            else
            if(item.kind == 2)
                j = 10;
            else
                j = 8;
        }
        return (byte)j;
    }

    /**
     * Icons are 16-pixel cells in one row, drawn 2 pixels inside the given point. Index 5 reads x
     * 80.
     */
    private static void drawItemIcon(int index, int x, int y)
    {
        Image image = GameEngine.loadImage("/u_37.png");
        renderer.drawRegion(image, index * 16, 0, 16, 16, 0, x + 2, y + 2, 0);
    }

    /**
     * Shared list loop for the party, skill, shop and battle-setup lists. It returns the confirmed
     * row index, or -1 on back. The cursor lives in selectedIndex and scrollOffset and is reset to
     * 0 if it points past the list. Frame, gold bar and tab header depend on style: 1 shows only
     * the right popup corner, 0, 1 and 4 have no gold bar, and 5 shows a title bar for the
     * discount state.
     */
    private static int runItemMenu(Graphics g, byte iconIndices[], String labels[], String values[], int styleIndex, String details[], boolean greyed[])
    {
        if(selectedIndex >= labels.length)
        {
            selectedIndex = 0;
            scrollOffset = 0;
        }
        if(styleIndex == 1)
            drawDialogFrameEx(g, true, true, false, true);
        else
            drawDialogFrame(g, true, true);
        if(styleIndex != 1 && styleIndex != 0 && styleIndex != 4)
            drawGoldBar(g);
        switch(styleIndex)
        {
        case 0: // '\0'
        case 1: // '\001'
            drawPartyTabs(g, null, 0);
            break;

        case 2: // '\002'
            drawPartyTabs(g, null, 1);
            break;

        case 3: // '\003'
            drawPartyTabs(g, null, 2);
            break;

        case 4: // '\004'
            drawPartyTabs(g, null, 3);
            break;

        case 5: // '\005'
            drawPartyTabs(g, GameEngine.thirdRank > 1 ? "\u5F53\u524D\u6298\u62635\u6298" : "\u60A8\u6CA1\u6709\u6253\u6298\u5361", 4);
            break;

        default:
            break;
        }
        int k = Math.min(labels.length, 4);
        int selected = -1;
        int frame = 0;
        String selDetail[] = null;
        // The selected row's detail text is split to 135 pixels (contentWidth - 25) and shown as a
        // cycling ticker. It is split again, and its tick reset, whenever the cursor moves.
        if(details.length > 0)
            selDetail = MathUtil.splitLines(details[selectedIndex], '|', contentWidth - 25);
        boolean closed = false;
        while(!closed) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isConfirmPressed())
            {
                selected = selectedIndex;
                closed = true;
            } else
            if(ScreenDraw.isBackPressed())
            {
                closed = true;
            } else
            if(ScreenDraw.isKeyPressed(1))
            {
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                    if(selectedIndex < scrollOffset)
                        scrollOffset--;
                    if(details.length > 0)
                        selDetail = MathUtil.splitLines(details[selectedIndex], '|', contentWidth - 25);
                    frame = 0;
                }
            } else
            if(ScreenDraw.isKeyPressed(16))
            {
                if(selectedIndex > -1 && selectedIndex < labels.length - 1)
                {
                    selectedIndex++;
                    if(selectedIndex >= scrollOffset + k)
                        scrollOffset++;
                    if(details.length > 0)
                        selDetail = MathUtil.splitLines(details[selectedIndex], '|', contentWidth - 25);
                    frame = 0;
                }
            } else
            if(ScreenDraw.isKeyHeld(64) || ScreenDraw.isKeyHeld(4))
            {
                // A held key 64 or 4 closes the list so runPartyMenu can switch tabs, except in
                // styles 0 and 1, which are opened from inside the status tab.
                if(styleIndex != 1 && styleIndex != 0)
                    closed = true;
            }
            ScreenDraw.endInput();
            fillBlock(g, contentX, contentY, contentWidth, contentHeight, 0);
            Image image = GameEngine.loadImage("/u_18.png");
            if(styleIndex == 0)
                renderer.drawRegion(image, 0, 0, image.getWidth() / 2, image.getHeight(), 0, contentX + 8, contentY + 12, 0);
            else
            if(styleIndex == 1)
                renderer.drawRegion(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight(), 0, contentX + 8, contentY + 12, 0);
            if(details != null && details.length != 0)
            {
                int l = (contentY + contentHeight) - 26;
                drawSelectList(g, frame, selDetail, originX + 2, l, 172, 30, 3, 3748391);
            }
            drawItemRows(g, selectedIndex, scrollOffset, iconIndices, labels, values, styleIndex, frame++, greyed);
            renderer.flush();
            GameEngine.sleepFrame();
        }
        return selected;
    }

    /**
     * Gold icon at (75, 249) and the team's money right-aligned to x 160, under the content area.
     */
    private static void drawGoldBar(Graphics g)
    {
        g.drawImage(GameEngine.loadImage("/u_gold.png"), contentX + 35, contentY + contentHeight + 9, 0);
        drawDigits(g, 1, 0, encodeGlyphs(String.valueOf(GameEngine.team.money)), contentX + 120, contentY + contentHeight + 6, 1);
    }

    /**
     * Equipment tab. It lists the equipment of slots 0 to 3 and rebuilds the list after every
     * action, so equips and sales show at once. A chosen piece can be equipped on a picked member
     * after a stat preview, sold through showBuyDialog mode 0, or, for effect-group pieces, viewed
     * in showArtifact. Back from the list leaves the tab.
     */
    private static void runEquipmentTab(Graphics g)
    {
        boolean flag = false;
        while(!flag) 
        {
            Item items[] = GameEngine.team.listEquipment(new int[] {
                0, 1, 2, 3
            });
            String labels[] = new String[items.length];
            String values[] = new String[items.length];
            String details[] = new String[items.length];
            byte iconIndices[] = new byte[items.length];
            for(int i = 0; i < items.length; i++)
            {
                iconIndices[i] = itemIconIndex(0, items[i]);
                labels[i] = items[i].name;
                values[i] = String.valueOf(items[i].count);
                details[i] = items[i].description;
            }

            // A sale can shorten the list, so the cursor steps back into range and the window
            // follows it, never going below 0.
            while(selectedIndex >= labels.length) 
            {
                selectedIndex--;
                scrollOffset = Math.max(0, scrollOffset - 1);
            }
            int slot = runItemMenu(g, iconIndices, labels, values, 2, details, null);
            if(slot >= 0)
            {
                Item selectedItem = items[slot];
                switch(showChoiceMenu(g, null, effectGroup(selectedItem.id) > 0 ? artifactMenuLabels : equipMenuLabels, true, false))
                {
                case 0: // '\0'
                    Character hero = pickPartyMember(g);
                    if(hero != null)
                    {
                        // canUse(0, ...) checks equipping. On refusal the member's lastFailReason
                        // is shown.
                        if(hero.canUse(0, selectedItem))
                        {
                            if(showStatChange(g, hero.getStatDelta(selectedItem), true, hero.kind, true, false))
                                hero.equip(selectedItem.slot, selectedItem);
                            continue;
                        }
                        showTimedMessage(g, hero.lastFailReason, -1, 2);
                    }
                    continue;

                case 1: // '\001'
                    showBuyDialog(g, 0, selectedItem);
                    continue;

                case 2: // '\002'
                    showArtifact(selectedItem.id, false);
                    continue;

                default:
                    continue;
                }
            }
            flag = true;
        }
    }

    /**
     * Item tab. It lists items with filter {0, 2, 1, 3}, adds a level suffix to the details of
     * kind 1 items, and greys out kind 0 and 2 items that are not usable. Using and selling work
     * as in the equipment tab, with the list rebuilt after each action.
     */
    private static void runItemTab(Graphics g)
    {
        Party bag = GameEngine.team;
        int i = party.length;
        boolean flag = false;
        while(!flag) 
        {
            Item items[] = GameEngine.team.listItems(new int[] {
                0, 2, 1, 3
            }, true);
            String labels[] = new String[items.length];
            String values[] = new String[items.length];
            String details[] = new String[items.length];
            byte iconIndices[] = new byte[items.length];
            boolean greyed[] = new boolean[items.length];
            for(int j1 = 0; j1 < items.length; j1++)
            {
                labels[j1] = items[j1].name;
                values[j1] = String.valueOf(items[j1].count);
                details[j1] = items[j1].description;
                if(items[j1].kind == 1)
                    details[j1] = (new StringBuffer()).append(details[j1]).append(",").append(items[j1].minLevel).append("\u7EA7\u53EF\u7528").toString();
                iconIndices[j1] = itemIconIndex(1, items[j1]);
                if(items[j1].kind == 0 || items[j1].kind == 2)
                    greyed[j1] = !items[j1].usable;
            }

            while(selectedIndex >= labels.length) 
            {
                selectedIndex--;
                scrollOffset = Math.max(0, scrollOffset - 1);
            }
            int slot = runItemMenu(g, iconIndices, labels, values, 3, details, greyed);
            if(slot >= 0)
            {
                Item selectedItem = items[slot];
                switch(showChoiceMenu(g, null, useMenuLabels, true, false))
                {
                case 0: // '\0'
                    // Kind 0 items with targetType 2 act on every member that can use them, with
                    // no member to pick. One item is consumed, and the before and after hp, qi and
                    // anger of the whole party are animated.
                    if(selectedItem.kind == 0 && selectedItem.targetType == 2)
                    {
                        int j = 0;
                        boolean usable[] = new boolean[party.length];
                        for(int k1 = 0; k1 < party.length; k1++)
                            if(party[k1].canUse(1, selectedItem))
                            {
                                j = 1;
                                usable[k1] = true;
                            }

                        // If no member can use the item, nothing is consumed.
                        if(j == 0)
                        {
                            showTimedMessage(g, "\u4E0D\u80FD\u4F7F\u7528!", -1, 2);
                            continue;
                        }
                        int beforeStats[][] = new int[i][3];
                        for(int l1 = 0; l1 < i; l1++)
                        {
                            beforeStats[l1][0] = party[l1].hp;
                            beforeStats[l1][1] = party[l1].qi;
                            beforeStats[l1][2] = party[l1].anger;
                        }

                        for(int i2 = 0; i2 < usable.length; i2++)
                            if(usable[i2])
                            {
                                party[i2].useItem(bag, selectedItem);
                                for(int j2 = 0; j2 < party[i2].skillCache.length; j2++)
                                    party[i2].skillCache[j2] = -1;

                            }

                        bag.removeItem(selectedItem.id, 1);
                        int afterStats[][] = new int[i][3];
                        for(int j3 = 0; j3 < i; j3++)
                        {
                            afterStats[j3][0] = party[j3].hp;
                            afterStats[j3][1] = party[j3].qi;
                            afterStats[j3][2] = party[j3].anger;
                        }

                        drawLevelUp(g, beforeStats, afterStats, party);
                        continue;
                    }
                    // Other items need one member, and the pick happens before the kind is
                    // checked.
                    Character hero = pickPartyMember(g);
                    if(selectedItem.kind == 0)
                    {
                        if(hero != null)
                        {
                            if(hero.canUse(1, selectedItem))
                            {
                                // Single-member version of the same before-and-after animation.
                                // The item is removed only after use succeeds.
                                int stats[][] = new int[1][3];
                                for(int i1 = 0; i1 < stats.length; i1++)
                                {
                                    stats[i1][0] = hero.hp;
                                    stats[i1][1] = hero.qi;
                                    stats[i1][2] = hero.anger;
                                }

                                hero.useItem(bag, selectedItem);
                                for(int l2 = 0; l2 < hero.skillCache.length; l2++)
                                    hero.skillCache[l2] = -1;

                                int afterStats[][] = new int[1][3];
                                for(int k3 = 0; k3 < afterStats.length; k3++)
                                {
                                    afterStats[k3][0] = hero.hp;
                                    afterStats[k3][1] = hero.qi;
                                    afterStats[k3][2] = hero.anger;
                                }

                                drawLevelUp(g, stats, afterStats, new Character[] {
                                    hero
                                });
                                bag.removeItem(selectedItem.id, 1);
                                continue;
                            }
                            showTimedMessage(g, hero.lastFailReason, -1, 2);
                        }
                        continue;
                    }
                    // kind 1 items report through hero.lastFailReason whether or not they could be used.
                    if(selectedItem.kind == 1)
                    {
                        if(hero != null)
                        {
                            if(hero.canUse(1, selectedItem))
                            {
                                hero.useItem(bag, selectedItem);
                                bag.removeItem(selectedItem.id, 1);
                            }
                            showTimedMessage(g, hero.lastFailReason, -1, 2);
                        }
                        continue;
                    }
                    // Items of other kinds cannot be used from the bag.
                    showTimedMessage(g, "\u5F53\u524D\u7269\u54C1\u4E0D\u80FD\u7528", -1, 2);
                    continue;

                case 1: // '\001'
                    showBuyDialog(g, 1, selectedItem);
                    continue;

                default:
                    continue;
                }
            }
            flag = true;
        }
    }

    /**
     * Battle setup list. Each member shows its name, a battle or standby state, and either the
     * formation from the team score (kind 0) or an affinity level (other kinds). Confirm toggles
     * inBattle: row 0 cannot change, at most three members may fight, and a dead member can leave
     * battle only when at least two members are dead. Back returns.
     */
    private static void runBattleSetup(Graphics g)
    {
        String slotLabels[] = new String[party.length];
        String slotLabels2[] = new String[party.length];
        String slotLabels3[] = new String[party.length];
        byte slotIcons[] = new byte[party.length];
        boolean exit = false;
        while(!exit) 
        {
            for(int i = 0; i < party.length; i++)
            {
                if(party[i].kind != 0 && party[i].kind != 3)
                {
                    if(party[i].kind == 1)
                        slotIcons[i] = 0;
                    else
                    if(party[i].kind == 2)
                        slotIcons[i] = 0;
                    else
                        slotIcons[i] = -1;
                } else
                {
                    slotIcons[i] = 0;
                }
                slotLabels[i] = party[i].name;
                slotLabels2[i] = party[i].inBattle ? "\u6218\u6597" : "\u5f85\u547d";
                String formationName = "";
                if(party[i].kind == 0)
                {
                    GameEngine.team.refreshStats();
                    int formationScore = GameEngine.team.formationScore;
                    // Picks the first threshold at or above the score, or the last name when there
                    // is none. With thresholds 10, 20, 30, score 15 gives name 1 and score 50
                    // gives name 2.
                    for(int k = 0; k < GameEngine.formationThresholds.length; k++)
                    {
                        formationName = GameEngine.formationNames[k];
                        if(GameEngine.formationThresholds[k] >= formationScore)
                            break;
                    }

                    slotLabels3[i] = (new StringBuffer()).append("\u5f53\u524d\u9635\u6cd5:").append(formationName).toString();
                } else
                {
                    // Affinity of role r is read from flags[15 + r].
                    int affinity = GameEngine.flags[15 + party[i].kind];
                    for(int k = 0; k < GameEngine.affinityThresholds.length; k++)
                    {
                        formationName = GameEngine.affinityNames[k];
                        if(GameEngine.affinityThresholds[k] >= affinity)
                            break;
                    }

                    slotLabels3[i] = (new StringBuffer()).append("\u597d\u611f:").append(formationName).toString();
                }
            }

            int slot = runItemMenu(g, slotIcons, slotLabels, slotLabels2, 4, slotLabels3, null);
            if(slot > 0)
            {
                Character hero = party[slot];
                if(hero.inBattle)
                {
                    int deadCount = 0;
                    for(int k1 = 0; k1 < party.length; k1++)
                        if(!party[k1].alive)
                            deadCount++;

                    if(deadCount >= 2)
                    {
                        hero.inBattle = false;
                        continue;
                    }
                    if(!hero.alive)
                    {
                        showTimedMessage(g, "\u961f\u53cb\u5df2\u6b7b\u4ea1\uff0c\u4e0d\u80fd\u8131\u79bb\u6218\u6597", 10, 2);
                        continue;
                    }
                    hero.inBattle = false;
                    continue;
                }
                hero.inBattle = true;
                int popCount = 0;
                for(int j1 = 0; j1 < party.length; j1++)
                    if(party[j1].inBattle)
                        popCount++;

                // Joining is undone when it would make four fighters.
                if(popCount > 3)
                {
                    showTimedMessage(g, "\u6700\u591a\u4e09\u4eba\u53c2\u6218", 10, 2);
                    hero.inBattle = false;
                }
                continue;
            }
            if(slot == 0)
                showTimedMessage(g, "\u4e3b\u89d2\u5fc5\u987b\u52a0\u5165\u6218\u6597", 10, 2);
            else
                exit = true;
        }
    }

    /**
     * Returns the chosen member, or null on back.
     */
    private static Character pickPartyMember(Graphics g)
    {
        String labels[] = new String[party.length];
        for(int i = 0; i < labels.length; i++)
            labels[i] = party[i].name;

        int selected = showChoiceMenu(g, "\u9009\u62e9\u4eba\u7269", labels, true, false);
        if(selected < 0)
            return null;
        else
            return party[selected];
    }

    /**
     * Builds the shop menu from shopTable[shopIndex][0]. Entry 1 above 0 adds the artifact view
     * for that item id, and entry 3 above 0 adds the forge. j and k stay -2 when absent, so they
     * never match a choice. The last entry and back (-1) match nothing and close the shop, which
     * ends in restoreParty.
     */
    public static void runShop(Graphics g, int shopIndex, Redrawable scene)
    {
        loadPartySnapshot();
        int j = -2;
        int k = -2;
        boolean flag = GameEngine.shopTable[shopIndex][0][1] > 0;
        boolean flag1 = GameEngine.shopTable[shopIndex][0][3] > 0;
        String labels[];
        int j3;
        if(flag && flag1)
        {
            labels = (new String[] {
                "\u8D2D\u4E70\u5546\u54C1", "\u9274\u8D4F\u795E\u5668", "\u6B66\u5668\u5F3A\u5316", "\u9000\u51FA\u5546\u5E97"
            });
            j3 = 0;
            j = 1;
            k = 2;
        } else
        if(flag)
        {
            labels = (new String[] {
                "\u8D2D\u4E70\u5546\u54C1", "\u9274\u8D4F\u795E\u5668", "\u9000\u51FA\u5546\u5E97"
            });
            j3 = 0;
            j = 1;
        } else
        if(flag1)
        {
            labels = (new String[] {
                "\u8D2D\u4E70\u5546\u54C1", "\u6B66\u5668\u5F3A\u5316", "\u9000\u51FA\u5546\u5E97"
            });
            j3 = 0;
            k = 1;
        } else
        {
            labels = (new String[] {
                "\u8D2D\u4E70\u5546\u54C1", "\u9000\u51FA\u5546\u5E97"
            });
            j3 = 0;
        }
        selectedIndex = 0;
        scrollOffset = 0;
        boolean flag2 = false;
        while(!flag2) 
        {
            // The scene is redrawn before each menu so the previous screen does not show behind
            // it.
            scene.redraw(g);
            int choice = showChoiceMenu(g, "\u6B22\u8FCE\u5149\u4E34", labels, true, false);
            if(choice == j3)
                runShopBuy(g, shopIndex);
            else
            if(choice == j)
                showArtifact(GameEngine.shopTable[shopIndex][0][1], true);
            else
            if(choice == k)
                runForge(g, shopIndex);
            else
                flag2 = true;
        }
        restoreParty();
    }

    /**
     * shopTable[shopIndex][0][0] selects both the item table and the icon style. Table 0 buys
     * through mode 2 (equipment) and other tables through mode 3 (items). The list is rebuilt
     * after each dialog.
     */
    private static void runShopBuy(Graphics g, int shopIndex)
    {
        short shop = GameEngine.shopTable[shopIndex][0][0];
        boolean flag = false;
        while(!flag) 
        {
            Item items[] = ItemTable.getShopItems(shop, GameEngine.shopTable[shopIndex][1]);
            String labels[] = new String[items.length];
            String values[] = new String[items.length];
            String details[] = new String[items.length];
            byte iconIndices[] = new byte[items.length];
            for(int i = 0; i < items.length; i++)
            {
                iconIndices[i] = itemIconIndex(shop, items[i]);
                labels[i] = items[i].name;
                values[i] = String.valueOf(items[i].price);
                details[i] = items[i].description;
                if(shop == 1 && items[i].kind == 1)
                    details[i] = (new StringBuffer()).append(details[i]).append(",").append(items[i].minLevel).append("\u7EA7\u53EF\u7528").toString();
            }

            int slot = runItemMenu(g, iconIndices, labels, values, 5, details, null);
            if(slot >= 0)
            {
                if(shop == 0)
                    showBuyDialog(g, 2, items[slot]);
                else
                    showBuyDialog(g, 3, items[slot]);
            } else
            {
                flag = true;
            }
        }
    }

    // weapon upgrade
    private static void runForge(Graphics g, int shopIndex)
    {
        // Upgrades the picked member's slot-0 weapon. The step l is the weapon id minus
        // weaponTable[role][3], and a step outside upgradeCosts shows forgeMessages[0]. Too little
        // money shows forgeMessages[1] and offers feature 1, but the forge ends either way.
        // Otherwise the cost is paid and the weapon is unequipped and removed before the roll.
        Character hero = pickPartyMember(g);
        if(hero == null)
            return;
        // Roles 0 to 3 map to weaponTable rows 0 to 3, and any other kind uses row 0.
        int j = 0;
        if(hero.kind == 0)
            j = 0;
        else
        if(hero.kind == 1)
            j = 1;
        else
        if(hero.kind == 2)
            j = 2;
        else
        if(hero.kind == 3)
            j = 3;
        Item weapon = hero.getEquipment(0);
        if(weapon == null)
        {
            showTimedMessage(g, "\u89D2\u8272\u672A\u88C5\u5907\u6B66\u5668", -1, 2);
            return;
        }
        int l = weapon.id - GameEngine.weaponTable[j][3];
        if(l < 0 || l >= GameEngine.upgradeCosts.length)
        {
            showTimedMessage(g, GameEngine.forgeMessages[0], -1, 2);
            return;
        }
        if(GameEngine.upgradeCosts[l] > GameEngine.team.money)
        {
            showTimedMessage(g, GameEngine.forgeMessages[1], -1, 2);
            confirmUseFeature(g, 1);
            return;
        }
        GameEngine.team.money -= GameEngine.upgradeCosts[l];
        hero.equip(0, null);
        GameEngine.team.removeEquipment(weapon.id, 1);
        // Success and downgrade percentages per step. l indexes this table too, so upgradeCosts
        // may hold at most six entries.
        int probabilities[][] = {
            {
                90, 0
            }, {
                75, 10
            }, {
                60, 20
            }, {
                45, 30
            }, {
                30, 40
            }, {
                15, 50
            }
        };
        int successChance = probabilities[l][0];
        int downgradeChance = probabilities[l][1];
        // Step 2, for example, succeeds at 60 percent and gives id + 1, or weaponTable[role][5]
        // from the last step. On failure, a second roll against 20 percent returns the weapon one
        // id lower, but only above step 0. Otherwise the base weapon weaponTable[role][2] is
        // returned.
        if(MathUtil.random(99) < successChance)
        {
            int k2 = weapon.id + 1;
            if(l >= GameEngine.upgradeCosts.length - 1)
                k2 = GameEngine.weaponTable[j][5];
            showTimedMessage(g, (new StringBuffer()).append("\u83B7\u5F97\u65B0\u6B66\u5668").append(ItemTable.get(0, k2).name).toString(), -1, 2);
            GameEngine.team.addEquipment(k2, 1);
            showTimedMessage(g, GameEngine.forgeMessages[2], -1, 2);
        } else
        if(MathUtil.random(99) < downgradeChance && l > 0)
        {
            GameEngine.team.addEquipment(weapon.id - 1, 1);
            showTimedMessage(g, GameEngine.forgeMessages[3], -1, 2);
        } else
        {
            GameEngine.team.addEquipment(GameEngine.weaponTable[j][2], 1);
            showTimedMessage(g, GameEngine.forgeMessages[4], -1, 2);
        }
    }

    /**
     * Fills partyInView with in-battle members, creates the battle sprites and loads the bar and
     * background images. A batLevel outside 1 to 3 falls back to 1 for both the b_bat image and
     * the fill color. It must run before any battle drawing, since drawBackground and drawTopBars
     * read these fields without null checks.
     */
    public static void loadBattleResources()
    {
        Party bag = GameEngine.team;
        int i = 0;
        for(int j = 0; j < bag.memberCount; j++)
        {
            if(!((Character) GameEngine.team.members[j]).inBattle || i > 3)
                continue;
            i++;
        }

        partyInView = new Character[i];
        int k = 0;
        for(int l = 0; l < bag.memberCount; l++)
        {
            if(!((Character) GameEngine.team.members[l]).inBattle || i > 3)
                continue;
            partyInView[k++] = (Character) GameEngine.team.members[l];
        }

        bossSprite = new Sprite("a_npc26", 0, true);
        bossSprite.x = 120;
        bossSprite.y = 266;
        choiceFrameSprite = new Sprite("ui_02", 0, true);
        priceFrameSprite = new Sprite("ui_07", 0, true);
        priceFrameSprite.play(0, false, false, true, false, 120, 20);
        sideBarImage = GameEngine.loadImage("/u_38.png");
        numberBarImage = GameEngine.loadImage("/u_48.png");
        topBarImage = GameEngine.loadImage("/u_29.png");
        topBarAltImage = GameEngine.loadImageWithIndex("/u_29.png", 4);
        topCornerImage = GameEngine.loadImage("/u_9.png");
        int i1 = batLevel;
        if(i1 < 1 || i1 > 3)
            i1 = 1;
        batBackground = GameEngine.loadImage((new StringBuffer()).append("/b_bat").append(i1).append(".png").toString());
        batBackgroundColor = (new int[] {
            0, 15325300, 13150817, 15390369
        })[i1];
    }

    /**
     * Releases the three sprites and drops the battle images and partyInView. It calls release on
     * the sprites directly, so loadBattleResources must have run first.
     */
    public static void releaseBattleResources()
    {
        choiceFrameSprite.release();
        priceFrameSprite.release();
        bossSprite.release();
        bossSprite = null;
        choiceFrameSprite = null;
        priceFrameSprite = null;
        batBackground = null;
        unusedImage = null;
        numberBarImage = null;
        topBarImage = null;
        sideBarImage = null;
        topBarAltImage = null;
        partyInView = null;
        GameEngine.releaseResources(2);
    }

    /**
     * Both gauges run from 0 to 300 and map to 52 pixels, so 150 gives 26. The ally bar grows
     * rightward from x 18; the enemy bar is the same image mirrored at x 224 and clipped to its
     * width from the right. A full gauge makes its side use the alternate top image on positive
     * even frameTick values, and the ally side is checked first.
     */
    public static void drawTopBars(Graphics g)
    {
        int j1 = 320 == 320 ? 12 : 8;
        int l1 = numberBarImage.getWidth();
        int i2 = numberBarImage.getHeight() / 3;
        int ai[] = {
            6381389, 14079680, 3885102
        };
        renderer.drawRegion(topCornerImage, topCornerImage.getWidth() / 2, 0, topCornerImage.getWidth() / 2, topCornerImage.getHeight() / 2, ScreenDraw.getTransform(false, false), 11, j1, 0);
        renderer.drawRegion(topCornerImage, topCornerImage.getWidth() / 2, 0, topCornerImage.getWidth() / 2, topCornerImage.getHeight() / 2, ScreenDraw.getTransform(true, false), 70, j1, 0);
        renderer.drawRegion(topCornerImage, topCornerImage.getWidth() / 2, 0, topCornerImage.getWidth() / 2, topCornerImage.getHeight() / 2, ScreenDraw.getTransform(false, false), 224 - l1 - 8, j1, 0);
        renderer.drawRegion(topCornerImage, topCornerImage.getWidth() / 2, 0, topCornerImage.getWidth() / 2, topCornerImage.getHeight() / 2, ScreenDraw.getTransform(true, false), (224 - l1) + 52, j1, 0);
        drawRoundedFrameSimple(g, 15, j1, l1 + 6, i2 + 6, ai, true, false, shadowPalette[0]);
        drawRoundedFrameSimple(g, 224 - l1 - 3, j1, l1 + 6, i2 + 6, ai, true, false, shadowPalette[0]);
        int i4 = (Battle.instance.allies.gauge * 52) / 300;
        renderer.drawRegion(numberBarImage, 0, 0, i4, i2, ScreenDraw.getTransform(false, false), 18, j1 + 3, 0);
        int j4 = (Battle.instance.enemies.gauge * 52) / 300;
        ScreenDraw.setClip(g, 224 - j4, j1 + 3, j4, i2);
        renderer.drawTransformed(numberBarImage, 224, j1 + 3, ScreenDraw.getTransform(true, false), 24);
        ScreenDraw.resetClip(g);
        priceFrameSprite.draw(g, 0, 0);
        priceFrameSprite.update();
        Image image = topBarImage;
        if(frameTick > 0 && frameTick % 2 == 0)
            image = topBarAltImage;
        if(Battle.instance.allies.gauge >= 300)
        {
            renderer.drawRegion(image, 0, 0, topBarImage.getWidth() / 2, topBarImage.getHeight(), 0, 4, j1 - 2, 0);
            renderer.drawRegion(topBarImage, topBarImage.getWidth() / 2, 0, topBarImage.getWidth() / 2, topBarImage.getHeight(), 0, 236 - topBarImage.getWidth() / 2, j1 - 2, 0);
        } else
        if(Battle.instance.enemies.gauge >= 300)
        {
            renderer.drawRegion(image, topBarImage.getWidth() / 2, 0, topBarImage.getWidth() / 2, topBarImage.getHeight(), 0, 236 - topBarImage.getWidth() / 2, j1 - 2, 0);
            renderer.drawRegion(topBarImage, 0, 0, topBarImage.getWidth() / 2, topBarImage.getHeight(), 0, 4, j1 - 2, 0);
        } else
        {
            renderer.drawRegion(topBarImage, 0, 0, topBarImage.getWidth() / 2, topBarImage.getHeight(), 0, 4, j1 - 2, 0);
            renderer.drawRegion(topBarImage, topBarImage.getWidth() / 2, 0, topBarImage.getWidth() / 2, topBarImage.getHeight(), 0, 236 - topBarImage.getWidth() / 2, j1 - 2, 0);
        }
    }

    /**
     * Stores the caption and draws it at once on the engine graphics, without a flush.
     */
    public static void setCaption(String text)
    {
        captionText = text;
        drawCaption(GameEngine.graphics);
    }

    /**
     * Draws the caption in black at (16, 14) when one is set.
     */
    public static void drawCaption(Graphics g)
    {
        int i = 16;
        if(captionText == null || captionText == "")
            return;
        g.setColor(0);
        if(240 == 176)
            renderer.drawString(g, captionText, 6, i - 2, 2);
        else
            renderer.drawString(g, captionText, i, i - 2, 2);
    }

    /**
     * Lets the player move a cursor over chooser and marks maxSelections consecutive entries from
     * it, wrapping past the end. Confirm returns the marked entries in array order. Back, when
     * allowed, clears the markers and returns null. An empty chooser or maxSelections 0 returns an
     * empty array at once.
     */
    public static Combatant[] selectHeroes(Combatant chooser[], int maxSelections, boolean allowBack)
    {
        if(chooser.length == 0 || maxSelections == 0)
            return new Combatant[0];
        ScreenDraw.resetInput();
        int maxSel = Math.min(maxSelections, chooser.length);
        Vector sel = new Vector();
        int i = 0;
        setCaption(chooser[i].name);
        boolean flag = false;
        while(!flag) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isKeyPressed(1))
            {
                if(--i < 0)
                    i += chooser.length;
                setCaption(chooser[i].name);
            } else
            if(ScreenDraw.isKeyPressed(16))
            {
                i++;
                i %= chooser.length;
                setCaption(chooser[i].name);
            } else
            if(ScreenDraw.isConfirmPressed())
            {
                // Confirm collects the markers set at the end of the previous frame.
                for(int j = 0; j < chooser.length; j++)
                    if(chooser[j].showMarker)
                        sel.addElement(chooser[j]);

                flag = true;
            } else
            if(allowBack && ScreenDraw.isBackPressed())
            {
                for(int j = 0; j < chooser.length; j++)
                    chooser[j].showMarker = false;

                ScreenDraw.endInput();
                return null;
            }
            ScreenDraw.endInput();
            // the selection window wraps around the end of the list
            for(int j = 0; j < chooser.length; j++)
                if(j >= maxSel - (chooser.length - i) && (j < i || j >= i + maxSel))
                    chooser[j].showMarker = false;
                else
                    chooser[j].showMarker = true;

            // This redraw shows the markers just set. With 5 entries, maxSel 2 and cursor 4,
            // entries 4 and 0 are marked.
            redrawBattle(1);
        }
        for(int j = 0; j < chooser.length; j++)
            chooser[j].showMarker = false;

        Combatant ret[] = new Combatant[sel.size()];
        for(int j = 0; j < sel.size(); j++)
            ret[j] = (Combatant)sel.elementAt(j);

        return ret;
    }

    /**
     * Battle command cursor with five positions. Key 1 selects 5, key 16 selects 3, key 64 selects
     * 2 and key 4 selects 4; pressing the key of the opposite position returns to the center, 1.
     * It returns the position on confirm or -1 on back, and iconIds maps each position to a sprite
     * frame.
     */
    public static int runMenuCursor(Character hero)
    {
        int cursor = 1;
        Graphics g = GameEngine.graphics;
        choiceFrameSprite.play(0, true, false, true, false, 120, 190);
        byte iconIds[] = {
            0, 0, 3, 2, 1, 4
        };
        choiceFrameSprite.setFrame(0, iconIds[cursor]);
        boolean flag = false;
        while(!flag) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isKeyPressed(1))
            {
                if(cursor == 3)
                    cursor = 1;
                else
                    cursor = 5;
                choiceFrameSprite.setFrame(0, iconIds[cursor]);
            } else
            if(ScreenDraw.isKeyPressed(16))
            {
                if(cursor == 5)
                    cursor = 1;
                else
                    cursor = 3;
                choiceFrameSprite.setFrame(0, iconIds[cursor]);
            } else
            if(ScreenDraw.isKeyPressed(64))
            {
                if(cursor == 4)
                    cursor = 1;
                else
                    cursor = 2;
                choiceFrameSprite.setFrame(0, iconIds[cursor]);
            } else
            if(ScreenDraw.isKeyPressed(4))
            {
                if(cursor == 2)
                    cursor = 1;
                else
                    cursor = 4;
                choiceFrameSprite.setFrame(0, iconIds[cursor]);
            } else
            if(ScreenDraw.isConfirmPressed())
                flag = true;
            else
            if(ScreenDraw.isBackPressed())
            {
                cursor = -1;
                flag = true;
            }
            ScreenDraw.endInput();
            drawBattleScene(g);
            drawHeroInfo(g, hero);
            choiceFrameSprite.draw(g, 0, 30);
            renderer.flush();
            GameEngine.sleepFrame();
        }
        return cursor;
    }

    /**
     * Animates 50-pixel hp, qi and anger bars for each member from the before values toward the
     * after values, over up to 20 frames 60 ms apart, then waits for a key. Panel height is 30
     * plus one portrait row per member plus 10 between rows. If no value changed, it stops after
     * the first frame.
     */
    private static void drawLevelUp(Graphics g, int beforeStats[][], int afterStats[][], Character chooser[])
    {
        Image image = GameEngine.loadImage("/u_8.png");
        int i = image.getHeight() / 4;
        int j = chooser.length;
        int l = 130;
        int k = 30 + i * chooser.length + (j - 1) * 10;
        int i1 = 240 - l >> 1;
        int j1 = 320 - k >> 1;
        int k1 = 1;
        int l1 = 20;
        drawRoundedFrameBare(g, i1, j1, l, k, new int[] {
            2697245, 16118749, 9662270
        }, true, true, shadowPalette[4], true);
        int ai1[][] = new int[j][3];
        boolean aflag[][] = new boolean[j][3];
        for(int k2 = 0; k2 < afterStats.length; k2++)
        {
            ai1[k2][0] = afterStats[k2][0] - beforeStats[k2][0];
            if(ai1[k2][0] != 0)
                aflag[k2][0] = true;
            ai1[k2][1] = afterStats[k2][1] - beforeStats[k2][1];
            if(ai1[k2][1] != 0)
                aflag[k2][1] = true;
            ai1[k2][2] = afterStats[k2][2] - beforeStats[k2][2];
            if(ai1[k2][2] != 0)
                aflag[k2][2] = true;
        }

        int l2 = 0;
        for(int i3 = 0; i3 < afterStats.length; i3++)
        {
            for(int j2 = 0; j2 < 3; j2++)
            {
                boolean flag = false;
                if(aflag[i3][j2])
                    flag = true;
                if(flag)
                    l2++;
            }

        }

        int ai2[][] = new int[j][3];
        for(int l3 = 0; l3 < afterStats.length; l3++)
        {
            ai2[l3][0] = (beforeStats[l3][0] * 50) / chooser[l3].maxHp;
            ai2[l3][1] = (beforeStats[l3][1] * 50) / chooser[l3].maxQi;
            ai2[l3][2] = (beforeStats[l3][2] * 50) / chooser[l3].maxAnger;
        }

        int ai3[][] = new int[afterStats.length][3];
        for(int i4 = 0; i4 < afterStats.length; i4++)
        {
            ai3[i4][0] = (afterStats[i4][0] * 50) / chooser[i4].maxHp;
            ai3[i4][1] = (afterStats[i4][1] * 50) / chooser[i4].maxQi;
            ai3[i4][2] = (afterStats[i4][2] * 50) / chooser[i4].maxAnger;
        }

        int ai4[][] = new int[afterStats.length][3];
        for(int j4 = 0; j4 < afterStats.length; j4++)
        {
            // The step per frame is (delta / 20) * 50 / max + 1 pixels. With maxHp 200 and hp
            // going from 100 to 200, the bar starts at 25, ends at 50, and steps 5 * 50 / 200 + 1
            // = 2.
            ai4[j4][0] = ((ai1[j4][0] / l1) * 50) / chooser[j4].maxHp + 1;
            ai4[j4][1] = ((ai1[j4][1] / l1) * 50) / chooser[j4].maxQi + 1;
            ai4[j4][2] = ((ai1[j4][2] / l1) * 50) / chooser[j4].maxAnger + 1;
        }

        boolean flag1 = false;
        while(!flag1) 
        {
            for(int k5 = 0; k5 < afterStats.length; k5++)
                renderer.drawRegion(image, 0, chooser[k5].kind * i, image.getWidth(), i, 0, i1 + 10, j1 + 15 + 25 * k5, 20);

            for(int l4 = 0; l4 < afterStats.length; l4++)
            {
                g.setColor(0);
                g.drawRect(i1 + 8 + image.getWidth() + 7, j1 + 8 + 25 * l4 + 5, 51, 3);
                g.drawRect(i1 + 8 + image.getWidth() + 7, j1 + 15 + 25 * l4 + 5, 51, 3);
                g.drawRect(i1 + 8 + image.getWidth() + 7, j1 + 22 + 25 * l4 + 5, 51, 3);
                g.setColor(16711680);
                // Width is start + step * frame, capped at the after value. A falling stat is past
                // its cap from the first frame, so it shows its after value at once.
                g.fillRect(i1 + 8 + image.getWidth() + 8, j1 + 9 + 25 * l4 + 5, ai2[l4][0] + ai4[l4][0] * k1 < ai3[l4][0] ? ai2[l4][0] + ai4[l4][0] * k1 : ai3[l4][0], 2);
                g.setColor(49149);
                g.fillRect(i1 + 8 + image.getWidth() + 8, j1 + 16 + 25 * l4 + 5, ai2[l4][1] + ai4[l4][1] * k1 < ai3[l4][1] ? ai2[l4][1] + ai4[l4][1] * k1 : ai3[l4][1], 2);
                g.setColor(16774656);
                g.fillRect(i1 + 8 + image.getWidth() + 8, j1 + 23 + 25 * l4 + 5, ai2[l4][2] + ai4[l4][2] * k1 < ai3[l4][2] ? ai2[l4][2] + ai4[l4][2] * k1 : ai3[l4][2], 2);
            }

            renderer.flush();
            GameEngine.waitMillis(60L);
            if(++k1 < l1 && l2 != 0)
                continue;
            flag1 = true;
        }
        waitForKey(false);
    }

    /**
     * Shows a stat sheet and returns waitForKey's result. The last two entries are divided by 100
     * in place, so the caller's array changes. Row 0 shows entries 0 and 1 as a-b, and rows 1 to 5
     * show entries 2 to 6, so stats needs at least 7 entries. flag prefixes '+' on non-negative
     * values except entry 1, which follows the '-'. flag1 adds 16 pixels for soft keys, and flag2
     * hides the right key.
     */
    public static boolean showStatChange(Graphics g, int stats[], boolean flag, int j, boolean flag1, boolean flag2)
    {
        stats[stats.length - 2] /= 100;
        stats[stats.length - 1] /= 100;
        Image image = GameEngine.loadImage("/u_8.png");
        Image image1 = GameEngine.loadImage("/u_32.png");
        String strings[] = new String[stats.length];
        for(int k2 = 0; k2 < stats.length; k2++)
            if(flag && stats[k2] >= 0 && k2 != 1)
                strings[k2] = (new StringBuffer()).append('+').append(String.valueOf(stats[k2])).toString();
            else
                strings[k2] = String.valueOf(stats[k2]);

        int l = flag1 ? 144 : 128;
        int j1 = 320 - l >> 1;
        // Icon cell in u_32.png for each row, 24 pixels per cell.
        byte ai3[][] = {
            {
                4
            }, {
                0
            }, {
                1
            }, {
                5
            }, {
                6
            }, {
                7
            }
        };
        int i2 = image1.getHeight();
        int ai1[] = {
            2697245, 16118749, 9662270
        };
        if(flag2)
        {
            drawRoundedFrameBare(g, 56, j1, 128, l, ai1, true, true, shadowPalette[4], true);
            fillBlock(g, 60, j1 + 4, 120, l - 26, 4);
        } else
        {
            drawRoundedFrameBare(g, 56, j1, 128, l, ai1, true, true, shadowPalette[4], true);
            fillBlock(g, 60, j1 + 4, 120, l - 26, 4);
        }
        int k3 = image.getHeight() / 4;
        renderer.drawRegion(image, 0, j * k3, image.getWidth(), k3, 0, 56 + (128 - image.getWidth()) / 2, j1 + 10, 0);
        for(int j3 = 0; j3 < 6; j3++)
        {
            int k4 = 1;
            int l4 = j1 + 10 + j3 * 15 + 20;
            int i5 = 66;
            drawFramedBox(g, i5, l4, 108, 15, 1, ai1, true, shadowPalette[4]);
            for(int j5 = 0; j5 < ai3[j3].length; j5++)
                renderer.drawRegion(image1, ai3[j3][j5] * 24, 0, 24, i2, 0, i5 + j5 * 24 + 5, l4 + 2, 0);

            if(j3 == 0)
                drawDigits(g, k4, 0, encodeGlyphs((new StringBuffer()).append(strings[0]).append('-').append(strings[1]).toString()), 169, l4 + 4, 1);
            else
                drawDigits(g, k4, 0, encodeGlyphs(strings[j3 + 1]), 169, l4 + 4, 1);
        }

        if(flag1)
            drawSoftKeys(g, 56, j1, 128, l, 0, flag2 ? -1 : 1);
        renderer.flush();
        return waitForKey(false);
    }

    /**
     * Card n sits at x = 33 + 68 * n, giving 33, 101 and 169 for three 35-wide cards. Role art
     * comes from row kind of the 19-pixel strip. The hp and qi bars are current * 31 / max pixels
     * wide.
     */
    private static void drawHeroCard(Graphics g, Image image, Character hero, int index)
    {
        int i = 35;
        int j = 19;
        int k = (240 - i * 3) / 4;
        int ai[] = {
            3355443, 10066329
        };
        int i1 = k + (k + i) * index;
        renderer.drawRegion(image, 0, hero.kind * j, i, j, 0, i1, 272, 0);
        drawRoundedFrameSimple(g, i1 - 2, 270, i + 4, j + 4, ai, false, true, shadowPalette[1]);
        drawDigits(g, 2, -1, encodeGlyphs((new StringBuffer()).append(hero.hp).append("/").append(hero.maxHp).toString()), i1 + i / 2, 292, 2);
        drawRoundedFrameSimple(g, i1, 298, i, 6, ai, false, true, shadowPalette[1]);
        int j1 = (hero.hp * (i - 4)) / hero.maxHp;
        g.setColor(16711680);
        g.fillRect(i1 + 2, 300, j1, 2);
        drawDigits(g, 2, -1, encodeGlyphs((new StringBuffer()).append(hero.qi).append("/").append(hero.maxQi).toString()), i1 + i / 2, 304, 2);
        drawRoundedFrameSimple(g, i1, 310, i, 6, ai, false, true, shadowPalette[1]);
        int k1 = (hero.qi * (i - 4)) / hero.maxQi;
        g.setColor(255);
        g.fillRect(i1 + 2, 312, k1, 2);
    }

    public static void drawPartyCards(Graphics g)
    {
        for(int i = 0; i < partyInView.length; i++)
            drawHeroCard(g, sideBarImage, partyInView[i], i);

    }

    /**
     * Battle info for the acting hero: 52-pixel hp and qi bars filled as in drawCharacterDetail
     * (at least 1 pixel while above 0), and a vertical anger meter at the top right. The meter
     * shows the bottom anger / maxAnger share of its image, so with a 40-pixel image and half
     * anger the fill starts at row 20.
     */
    private static void drawHeroInfo(Graphics g, Character hero)
    {
        drawRoleHead(g, hero.kind, 0, 0, 340);
        int ai[][] = {
            {
                hero.hp, hero.qi
            }, {
                hero.maxHp, hero.maxQi
            }
        };
        Image image = GameEngine.loadImage("/u_10.png");
        Image image1 = GameEngine.loadImage("/u_48.png");
        Image image2 = GameEngine.loadImage("/u_9.png");
        int k = image1.getHeight() / 3;
        int ai1[] = {
            6381389, 14079680, 3885102
        };
        renderer.drawRegion(image2, 0, 0, image2.getWidth() / 2, image2.getHeight() / 2, ScreenDraw.getTransform(false, false), ((170 - image.getWidth()) + image.getWidth()) - 4, 281, 0);
        renderer.drawRegion(image2, 0, 0, image2.getWidth() / 2, image2.getHeight() / 2, ScreenDraw.getTransform(true, false), (170 - image.getWidth()) + image.getWidth() + 54, 281, 0);
        renderer.drawRegion(image2, 0, image2.getHeight() / 2, image2.getWidth() / 2, image2.getHeight() / 2, ScreenDraw.getTransform(false, false), ((170 - image.getWidth()) + image.getWidth()) - 4, 301, 0);
        renderer.drawRegion(image2, 0, image2.getHeight() / 2, image2.getWidth() / 2, image2.getHeight() / 2, ScreenDraw.getTransform(true, false), (170 - image.getWidth()) + image.getWidth() + 54, 301, 0);
        for(int i2 = 0; i2 < 2; i2++)
        {
            renderer.drawRegion(image, 0, i2 * 13, 25, 13, 0, 140, 281 + i2 * 20, 20);
            int j2;
            if(ai[1][i2] > 0)
            {
                int k2 = (ai[0][i2] * 52) / ai[1][i2];
                j2 = k2 <= 0 && ai[0][i2] > 0 ? 1 : k2;
            } else
            {
                j2 = 0;
            }
            drawRoundedFrameSimple(g, (170 - image.getWidth()) + image.getWidth(), 281 + i2 * 20, 58, k + 6, ai1, true, false, shadowPalette[0]);
            renderer.drawRegion(image1, 0, (i2 + 1) * k, j2, k, 0, (170 - image.getWidth()) + image.getWidth() + 3, 281 + i2 * 20 + 3, 20);
            drawDigits(g, 2, 2, encodeGlyphs((new StringBuffer()).append(String.valueOf(ai[0][i2])).append('/').append(String.valueOf(ai[1][i2])).toString()), 170 + image1.getWidth() / 4 + 14, (281 + i2 * 20) - 7, 2);
        }

        Image image3 = GameEngine.loadImage("/u_21.png");
        renderer.drawRegion(image3, 24, 0, 24, image3.getHeight(), 0, 240 - 24 - 15, 5, 0);
        int i3 = image3.getHeight() - (image3.getHeight() * hero.anger) / hero.maxAnger;
        renderer.drawRegion(image3, 0, i3, image3.getWidth() - 24, image3.getHeight(), 0, 240 - 24 - 15, i3 + 5, 0);
        byte digits[] = encodeGlyphs(String.valueOf(hero.anger));
        drawDigits(g, 2, -1, digits, 240, 20, 1);
    }

    /**
     * Shows two rows at a time and returns the chosen item, or null on back. An item the hero
     * cannot use shows hero.lastFailReason and keeps the list open; confirm does nothing on an empty
     * list.
     */
    public static Item pickItem(Item candidates[], Character hero, int itemType)
    {
        Item item = null;
        Graphics g = GameEngine.graphics;
        Image image = GameEngine.loadImage("/u_35.png");
        int ai[][] = {
            {
                2697245, 16118749, 9662270
            }, {
                14989862, 16118749, 9662270
            }, {
                13342273, 16767236, 7612435
            }, {
                13342273, 16711684, 7612435
            }
        };
        int i2 = 0;
        int j2 = 0;
        if(candidates.length > 0)
            setCaption(candidates[i2].description);
        boolean flag1 = false;
        while(!flag1) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isKeyPressed(1))
            {
                if(i2 > 0)
                {
                    i2--;
                    setCaption(candidates[i2].description);
                    if(i2 < j2)
                        j2--;
                }
            } else
            if(ScreenDraw.isKeyPressed(16))
            {
                if(i2 < candidates.length - 1)
                {
                    i2++;
                    setCaption(candidates[i2].description);
                    // The two-row window scrolls down once the cursor is two rows past its top.
                    if(i2 - j2 > 1 && j2 < candidates.length - 1)
                        j2++;
                }
            } else
            if(ScreenDraw.isConfirmPressed())
            {
                if(candidates.length == 0)
                    continue;
                item = candidates[i2];
                if(!hero.canUse(itemType, item))
                    showTimedMessage(g, hero.lastFailReason, -1, 3);
                else
                    flag1 = true;
            } else
            if(ScreenDraw.isBackPressed())
            {
                item = null;
                flag1 = true;
            }
            ScreenDraw.endInput();
            drawBattleScene(g);
            drawRoleHead(g, hero.kind, 0, 0, 340);
            for(int l2 = 0; l2 < 2; l2++)
            {
                int ai1[];
                int k2;
                if(l2 + j2 != i2)
                {
                    ai1 = ai[0];
                    k2 = 14475189;
                } else
                {
                    ai1 = ai[1];
                    k2 = 16449426;
                }
                drawRoundedFrameSimple(g, 120, 275 + l2 * 20, 20, 20, ai1, true, true, shadowPalette[1]);
                drawRoundedFrameSimple(g, 144, 275 + l2 * 20, 80, 20, ai1, true, true, shadowPalette[1]);
                g.setColor(k2);
                if(j2 + l2 < candidates.length)
                {
                    drawItemIcon(itemIconIndex(itemType, candidates[l2 + j2]), 120, 275 + l2 * 20);
                    renderer.drawString(g, candidates[j2 + l2].name, 184, 275 + l2 * 20 + 10, 3);
                }
            }

            if(candidates.length > 0)
            {
                int i3 = 0;
                int l3 = -1;
                int l4 = -1;
                // Skills show their cost as a negative number. For effectKind 0 it is
                // qiCostPercent of maxQi plus qiCost, so 10 percent of 300 plus 5 shows -35;
                // effectKind 1 uses the anger equivalent. Items show their count.
                if(itemType == 2)
                {
                    if(candidates[i2].effectKind == 0)
                    {
                        i3 = 1;
                        l3 = -((candidates[i2].qiCostPercent * hero.maxQi) / 100 + candidates[i2].qiCost);
                        l4 = 5;
                    } else
                    if(candidates[i2].effectKind == 1)
                    {
                        i3 = 1;
                        l3 = -((candidates[i2].angerCostPercent * hero.maxAnger) / 100 + candidates[i2].angerCost);
                        l4 = 7;
                    }
                } else
                if(itemType == 1)
                {
                    i3 = 1;
                    l4 = 9;
                    l3 = candidates[i2].count;
                }
                if(i3 != 0)
                {
                    // The label is a 26-pixel slice at x 13 * l4, followed by a 13-pixel slice
                    // taken from x 26.
                    renderer.drawRegion(image, 13 * l4, 0, 26, image.getHeight(), 0, 156, 253, 0);
                    renderer.drawRegion(image, 26, 0, 13, image.getHeight(), 0, 182, 253, 0);
                    drawDigits(g, 1, 0, encodeGlyphs(String.valueOf(l3)), 195, 255, 0);
                }
            }
            renderer.flush();
            GameEngine.sleepFrame();
        }
        return item;
    }

    /**
     * Battle shop with seven rows 24 pixels apart, each showing a name and a price followed by a
     * unit character. Confirm opens showBuyDialog mode 5 and the list stays open; back leaves. A
     * ticker under the list cycles the selected item's description at double speed and restarts
     * when the cursor moves.
     */
    public static void runShopBuyItem(Character hero, Item items[])
    {
        if(GameEngine.thirdRank > 1)
            setCaption("\u5f53\u524d\u6298\u62635\u6298");
        else
            setCaption("\u672a\u8d2d\u4e70\u6253\u6298\u5361");
        int rowColors[][] = {
            {
                14475189
            }, {
                16449426
            }
        };
        Graphics g = GameEngine.graphics;
        int arrowTick = 0;
        int tickerTick = 0;
        String labels[] = new String[items.length];
        String prices[] = new String[items.length];
        String details[][] = new String[items.length][];
        for(int i = 0; i < items.length; i++)
        {
            labels[i] = items[i].name;
            prices[i] = (new StringBuffer()).append(String.valueOf(items[i].price)).append('\u4e24').toString();
            details[i] = MathUtil.splitLines(items[i].description, '|', 152);
        }

        int selected = 0;
        int first = 0;
        boolean done = false;
        while(!done) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isConfirmPressed())
                showBuyDialog(g, 5, items[selected]);
            else
            if(ScreenDraw.isBackPressed())
                done = true;
            else
            if(ScreenDraw.isKeyPressed(1))
            {
                if(selected > 0)
                {
                    tickerTick = 0;
                    if(--selected < first)
                        first--;
                }
            } else
            if(ScreenDraw.isKeyPressed(16) && selected < labels.length - 1)
            {
                tickerTick = 0;
                selected++;
                // The window scrolls once the cursor is more than six rows past its top.
                if(selected - first > 6 && first < labels.length - 1)
                    first++;
            }
            ScreenDraw.endInput();
            drawBattleScene(g);
            drawPartyCards(GameEngine.graphics);
            drawRoundedFrameBare(g, 0, 28, 180, 237, focusHighlightColors, true, true, borderColors[4], true);
            arrowTick++;
            fillBlock(g, 7, 235, 166, 23, 1);
            tickerTick += 2;
            drawSelectList(g, tickerTick, details[selected], 7, 235, 166, 23, 3, 2697245);
            arrowTick %= 6;
            if(arrowTick < 3)
                drawArrows(g, 0, 28 + arrowTick, 180, ((-arrowTick * 2 + 168) + 30) - 2, 6, true);
            else
                drawArrows(g, 0, 28 + (6 - arrowTick), 180, ((-(6 - arrowTick) * 2 + 168) + 30) - 2, 6, true);
            int frames[][] = {
                {
                    2697245, 16118749, 9662270
                }, {
                    14989862, 16118749, 9662270
                }, {
                    13342273, 16767236, 7612435
                }, {
                    13342273, 16711684, 7612435
                }
            };
            for(int j = 0; j < 7; j++)
            {
                if(selected != first + j)
                {
                    drawFramedBox(g, 7, 43 + j * 24, 165, 21, 1, frames[0], true, shadowPalette[2]);
                    g.setColor(rowColors[0][0]);
                } else
                {
                    drawFramedBox(g, 7, 43 + j * 24, 165, 21, 1, frames[1], true, shadowPalette[2]);
                    g.setColor(rowColors[1][0]);
                }
                if(first + j < labels.length)
                {
                    renderer.drawString(g, labels[first + j], 14, 43 + j * 24 + 11, 6);
                    renderer.drawString(g, prices[first + j], 166, 43 + j * 24 + 11, 10);
                }
            }

            renderer.flush();
            GameEngine.sleepFrame();
        }
    }

    /**
     * Draws loops full battle frames, each flushed and followed by a frame sleep.
     */
    public static void redrawBattle(int loops)
    {
        for(int i = 0; i < loops; i++)
        {
            drawBattleScene(GameEngine.graphics);
            drawPartyCards(GameEngine.graphics);
            renderer.flush();
            GameEngine.sleepFrame();
        }

    }

    /**
     * Drawing order is background, Battle.instance.update, boss sprite, then the caption, so the
     * caption lands on top.
     */
    public static void drawBattleScene(Graphics g)
    {
        drawBackground(g);
        Battle.instance.update();
        drawBossSprite(g);
        drawCaption(g);
    }

    private static void drawBossSprite(Graphics g)
    {
        if(bossSprite.visible)
        {
            bossSprite.draw(g, 0, 0);
            bossSprite.update();
        }
    }

    /**
     * Priority is solid black, then a flash frame, then the tiled background. flashCountdown is
     * decremented on every call that reaches its test. startFlash(3) sets 6, and the calls that
     * see 4, 2 and 0 after the decrement show a flash, alternating with normal frames.
     */
    public static void drawBackground(Graphics g)
    {
        if(isScreenBlack)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else
        if(flashCountdown-- > 0 && flashCountdown % 2 == 0)
        {
            g.setColor(flashColor);
            g.fillRect(0, 0, 240, 320);
        } else
        {
            int i = 0;
            int j = 0;
            // shakeTick keeps counting on every normal frame, and only the seven frames after
            // startShake resets it get an offset.
            if(shakeTick++ < shakeOffsets.length)
            {
                if(shakeHorizontal)
                    i += shakeOffsets[shakeTick - 1];
                if(shakeVertical)
                    j += shakeOffsets[shakeTick - 1];
            }
            int strideW = batBackground.getWidth();
            g.setColor(batBackgroundColor);
            g.fillRect(0, 0, 240, 320);
            // Tiles enough copies to cover 240 pixels; a width of 100 needs 3.
            int tileCount = 240 / strideW + (240 % strideW > 0 ? 1 : 0);
            for(int i1 = 0; i1 < tileCount; i1++)
                g.drawImage(batBackground, i + i1 * strideW, j, 0);

            int ai[] = {
                2697245, 16118749, 6971720, 9662270
            };
            // Bottom panel, 54 pixels tall, behind the party cards.
            drawRoundedFrameBare(g, 0, 320 - 54, 240, 54, ai, true, true, shadowPalette[3], true);
        }
    }

    public static void setScreenBlack(boolean flag)
    {
        isScreenBlack = flag;
    }

    /**
     * Vibrates for 500 and restarts the shake sequence on the given axes.
     */
    public static void startShake(boolean horizontal, boolean vertical)
    {
        MathUtil.vibrate(500);
        shakeTick = 0;
        shakeVertical = vertical;
        shakeHorizontal = horizontal;
    }

    /**
     * flashes is the number of flashes; drawBackground counts them down.
     */
    public static void startFlash(int flashes, int color)
    {
        flashColor = color;
        flashCountdown = flashes * 2;
    }

    /**
     * Creates particleCount particles at random spawn points, which drawParticles later recycles.
     */
    private static void initParticles()
    {
        particles = new short[particleCount][5];
        for(int i = 0; i < particles.length; i++)
            resetParticle(i);

    }

    /**
     * Spawns the particle above the screen: x from 0 to screenWidth, y from -screenHeight to 0,
     * with a random frame row and a drift from -1 to 1. Column 4 keeps its old value.
     */
    private static void resetParticle(int index)
    {
        particles[index][0] = (short) MathUtil.randomRange(0, screenWidth);
        particles[index][1] = (short) MathUtil.randomRange(-screenHeight, 0);
        particles[index][2] = (short) MathUtil.random(5);
        particles[index][3] = (short) MathUtil.randomRange(-1, 1);
    }

    private static void clearParticles()
    {
        particles = null;
    }

    /**
     * Each frame a particle may reverse its drift, then moves by drift times 1 to 4 across and 2
     * down, and is drawn from its particleFrames rectangle. It respawns once y passes 300 or x
     * falls below -20.
     */
    private static void drawParticles(Graphics g, Image image)
    {
        for(int i = 0; i < particles.length; i++)
        {
            if(MathUtil.random(30 - particles[i][2]) == 0)
            {
                if((particles[i][4] & 8) != 0)
                {
                    particles[i][4] &= 8;
                    particles[i][4] |= 16;
                } else
                {
                    particles[i][4] &= 16;
                    particles[i][4] |= 8;
                }
                particles[i][3] *= -1;
            } else
            if(MathUtil.random(50) == 0)
                if((particles[i][4] & 2) != 0)
                {
                    particles[i][4] &= 2;
                    particles[i][4] |= 4;
                } else
                {
                    particles[i][4] &= 4;
                    particles[i][4] |= 2;
                }
            particles[i][0] += particles[i][3] * MathUtil.randomRange(1, 4);
            particles[i][1] += MathUtil.randomRange(2, 2);
            if(particles[i][0] + 20 >= particleLeftLimit && particles[i][1] + 20 <= screenHeight)
            {
                byte byte0 = particleFrames[particles[i][2]][0];
                byte byte1 = particleFrames[particles[i][2]][1];
                byte byte2 = particleFrames[particles[i][2]][2];
                byte byte3 = particleFrames[particles[i][2]][3];
                renderer.drawRegion(image, byte0, byte1, byte2, byte3, ScreenDraw.getTransform(false, false), particles[i][0], particles[i][1], 0);
            } else
            {
                resetParticle(i);
            }
        }

    }

    /**
     * Draws the closing label at (10, 300), shown by the typewriter and credits screens once they
     * can be closed.
     */
    private static void drawEndText(Graphics g)
    {
        MathUtil.drawOutlinedString(g, "\u7ED3\u675F", 10, 300, 16777215, 2236962, 0);
    }

    /**
     * Credits screen: picture u_cg1 (startIndex -1) or u_cg2 at y 38, text scrolling in the 154
     * pixels below it, and particles over both. Input is read only once the scroll tick passes 10,
     * which is 31 frames after its start at -20. From then on, confirm or back clears the
     * particles and returns.
     */
    public static void showCredits(int startIndex, String text)
    {
        initParticles();
        Image image = GameEngine.loadImage("/u_lizi.png");
        Graphics g1 = GameEngine.graphics;
        int i = 166;
        int j = (320 - i) / 4;
        Image image1 = GameEngine.loadImage(startIndex == -1 ? "/u_cg1.png" : "/u_cg2.png");
        String lines[] = MathUtil.splitLines(text, '|', 180);
        int k1 = -20;
        while(true) 
        {
            g1.setColor(0);
            g1.fillRect(0, 0, 240, 320);
            g1.drawImage(image1, 120, j, 17);
            drawScrollList(g1, k1++, lines, 30, j + i, 180, 320 - i, 16711680, 16777215);
            drawParticles(g1, image);
            if(k1 > 10)
            {
                drawEndText(g1);
                ScreenDraw.beginInput();
                if(ScreenDraw.isConfirmPressed())
                {
                    clearParticles();
                    return;
                }
                if(ScreenDraw.isBackPressed())
                {
                    clearParticles();
                    return;
                }
                ScreenDraw.endInput();
            }
            renderer.flush();
            GameEngine.sleepFrame();
        }
    }

    /**
     * Artifact viewer. effectGroup finds the item's group, and a group of 0 or less returns at
     * once. The table row gives the particle cell, motion type, particle count and base color; the
     * color becomes a 10-step gradient ending in 0, used for the content frame's rings and the
     * scrolling text. With flag set, confirm opens the purchase dialog (mode 2). The effect is
     * cleared on exit.
     */
    private static void showArtifact(int itemId, boolean flag)
    {
        Graphics g = GameEngine.graphics;
        int l = effectGroup(itemId);
        if(l <= 0)
            return;
        int ai[][] = {
            new int[0], {
                7, 1, 20, 25115
            }, {
                2, 4, 21, 10888211
            }, {
                3, 3, 20, 10763839
            }, {
                8, 5, 20, 2651650
            }, {
                5, 3, 20, 10178700
            }, {
                4, 4, 20, 4693916
            }, {
                5, 1, 20, 10106647
            }, {
                6, 3, 20, 7541642
            }, {
                6, 2, 20, 8466114
            }, {
                7, 3, 20, 1729302
            }, {
                0, 5, 20, 6890270
            }, {
                7, 1, 20, 747837
            }
        };
        // Group 2, for example, uses cell 2, motion type 4 and 21 particles.
        int i2 = ai[l][0];
        int j2 = ai[l][1];
        int ai1[] = MathUtil.gradient(10, ai[l][3], 0);
        ai1[ai1.length - 1] = 0;
        int l2 = contentX + 0;
        int i3 = contentY;
        int j3 = contentWidth - 0;
        int k3 = contentHeight;
        initEffect(j2, i2, ai[l][2], new int[] {
            l2, i3, j3, k3
        });
        Item item = ItemTable.get(0, itemId);
        Image image = GameEngine.loadImage((new StringBuffer()).append("/u_hv").append(l).append(".png").toString());
        String lines[] = MathUtil.splitLines(item.description, '|', j3 - 20);
        int j4 = 0;
        drawDialogFrame(g, true, true);
        drawPartyTabs(g, item.name, 5);
        boolean flag2 = false;
        while(!flag2) 
        {
            drawFramedBox(g, contentX, contentY, contentWidth, contentHeight, 1, slotHighlightColors, true, borderColors[0]);
            drawRoundedFrameSimple(g, contentX, contentY, contentWidth, contentHeight, ai1, true, true, -1);
            g.drawImage(image, l2 + j3 / 2, i3 + 9, 17);
            // j4 advances both the description scroll and the effect.
            drawScrollList(g, j4++, lines, contentX + 0, contentY + 0 + 94, contentWidth - 0, 50, ai1[0], 16777215);
            if(flag)
                drawSoftKeys(g, 0, 0, 240, 320, 2, 1);
            drawEffect(g, j4);
            ScreenDraw.beginInput();
            if(ScreenDraw.isConfirmPressed())
            {
                if(flag)
                    showBuyDialog(g, 2, item);
                flag2 = true;
            } else
            if(ScreenDraw.isBackPressed())
            {
                flag2 = true;
            }
            ScreenDraw.endInput();
            renderer.flush();
            GameEngine.sleepFrame();
        }
        clearEffect();
    }

    /**
     * Returns the first group index, counting from 1, whose list contains itemId, or -1 if none
     * does. Group 0 is never searched.
     */
    private static int effectGroup(int itemId)
    {
        int ret = -1;
        for(int i = 1; i < GameEngine.effectGroups.length; i++)
        {
            for(int j = 0; j < GameEngine.effectGroups[i].length; j++)
                if(itemId == GameEngine.effectGroups[i][j])
                {
                    ret = i;
                    break;
                }

            if(ret > 0)
                return ret;
        }

        return ret;
    }

    /**
     * Types 0 to 2 start at a random x inside the area. Type 0 starts in a band one area-height
     * above the top and falls 1 to 2 pixels per frame; types 1 and 2 start in a band below the
     * bottom and rise 1 to 2. Type 3 starts at the center with a speed of 1 to 4 on each axis and
     * a random sign. Types 4 and 5 set nothing here.
     */
    private static void resetEffect(int index)
    {
        switch(effectType)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            effectParticles[index][0] = (short)(effectRect[0] + MathUtil.random(effectRect[2]));
            effectParticles[index][2] = (short)MathUtil.randomRange(-1, 1);
            if(effectType == 0)
            {
                effectParticles[index][1] = (short)((effectRect[1] - effectRect[3]) + MathUtil.random(effectRect[3]));
                effectParticles[index][3] = (short)MathUtil.randomRange(1, 2);
                break;
            }
            effectParticles[index][1] = (short)(effectRect[1] + effectRect[3] + MathUtil.random(effectRect[3]));
            effectParticles[index][3] = (short)MathUtil.randomRange(-1, -2);
            break;

        case 3: // '\003'
            effectParticles[index][0] = (short)(effectRect[0] + effectRect[2] / 2);
            effectParticles[index][1] = (short)(effectRect[1] + effectRect[3] / 2);
            effectParticles[index][2] = (short)(MathUtil.randomRange(1, 4) * (MathUtil.random(1) > 0 ? 1 : -1));
            effectParticles[index][3] = (short)(MathUtil.randomRange(1, 4) * (MathUtil.random(1) > 0 ? 1 : -1));
            break;

        default:
            break;
        }
    }

    /**
     * Cells are 10 pixels with three per row, so cell 7 gives source (10, 20).
     */
    private static void initEffect(int type, int frameIndex, int count, int particleRect[])
    {
        effectType = type;
        effectParticleCount = count;
        effectRect = particleRect;
        effectSrcX = (frameIndex % 3) * 10;
        effectSrcY = (frameIndex / 3) * 10;
        effectParticles = new short[effectParticleCount][4];
        for(int i = 0; i < effectParticleCount; i++)
            resetEffect(i);

    }

    private static void clearEffect()
    {
        effectRect = null;
        effectParticles = null;
    }

    /**
     * Moves and draws every effect particle. Types 0 to 2 reset when they leave the sides; types 1
     * and 2 also reset when they pass the top, and type 0 when it passes the bottom. A particle
     * outside the area that is not reset is skipped, so falling particles appear only once they
     * are inside. Type 2 climbs 3 pixels per frame while it is in the lower half.
     */
    private static void drawEffect(Graphics g, int tick)
    {
        Image image = GameEngine.loadImage("/u_lizi.png");
        for(int i = 0; i < effectParticleCount; i++)
        {
            switch(effectType)
            {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                effectParticles[i][0] += effectParticles[i][2];
                if(2 == effectType && effectParticles[i][1] > effectRect[1] + effectRect[3] / 2)
                    effectParticles[i][1] -= 3;
                else
                    effectParticles[i][1] += effectParticles[i][3];
                if(effectParticles[i][0] < effectRect[0] || effectParticles[i][0] + 10 > effectRect[0] + effectRect[2])
                {
                    resetEffect(i);
                    continue;
                }
                if(effectParticles[i][1] < effectRect[1])
                {
                    if(effectType == 1 || effectType == 2)
                        resetEffect(i);
                    continue;
                }
                if(effectParticles[i][1] + 10 > effectRect[1] + effectRect[3])
                {
                    if(effectType == 0)
                        resetEffect(i);
                    continue;
                }
                break;

            // Burst particles respawn at the center as soon as any edge leaves the area.
            case 3: // '\003'
                effectParticles[i][0] += effectParticles[i][2];
                effectParticles[i][1] += effectParticles[i][3];
                if(effectParticles[i][0] >= effectRect[0] && effectParticles[i][1] >= effectRect[1] && effectParticles[i][0] + 10 <= effectRect[0] + effectRect[2] && effectParticles[i][1] + 10 <= effectRect[1] + effectRect[3])
                    break;
                resetEffect(i);
                continue;

            // Ring around (120, contentY + 44), with offsets from sin and cos divided by 6 and
            // phases spread by index. Indices where i % 7 is below 2 are not drawn, leaving gaps.
            case 4: // '\004'
                int x = MathUtil.sin(tick + (i * 72) / effectParticleCount) / 6;
                int y = MathUtil.cos(tick + (i * 72) / effectParticleCount) / 6;
                if(i % 7 < 2)
                    continue;
                effectParticles[i][0] = (short)(x + 120);
                effectParticles[i][1] = (short)(y + contentY + 44);
                break;

            // Spiral: particle i is phased by 3i and has radius factor 80 - 3i, scaled down by
            // 256, around (120, 160).
            case 5: // '\005'
                int step = i * 3;
                effectParticles[i][0] = (short)(((MathUtil.sin(tick + step) * (80 - step)) >> 8) + 120);
                effectParticles[i][1] = (short)(((MathUtil.cos(tick + step) * (80 - step)) >> 8) + 160);
                break;

            default:
                break;
            }
            // Type 0 draws even-indexed particles at half height, 10x5.
            if(effectType == 0 && i % 2 == 0)
                renderer.drawRegion(image, effectSrcX, effectSrcY, 10, 5, 0, effectParticles[i][0], effectParticles[i][1], 0);
            else
                renderer.drawRegion(image, effectSrcX, effectSrcY, 10, 10, 0, effectParticles[i][0], effectParticles[i][1], 0);
        }

    }

    /**
     * The current money is copied to inheritedGold before saving to slot 2.
     */
    public static void runDownloadScreen(Graphics g)
    {
        GameEngine.inheritedGold = GameEngine.team.money;
        GameEngine.saveGame(2);
        // Then plays track 0 and shows two texts; the second stays lit to the end of its 60
        // frames.
        MathUtil.playMusic(0, true);
        showFadingText(g, "\u91cd\u590d\u6e38\u620f|\u91d1\u94b1\u7ee7\u627f\u529f\u80fd|\u5df2\u7ecf\u5f00\u542f", 16776960, true, false);
        showFadingText(g, "\u611f\u8c22\u60a8\u7684\u652f\u6301|\u661f\u6cb3\u5de5\u4f5c\u5ba4|2009\u5e748\u6708", 16776960, true, true);
        GameEngine.waitForKeyRelease();
    }

    // fades the text in over 20 frames and, unless it stays, out again
    private static void showFadingText(Graphics g, String text, int color, boolean centered, boolean stay)
    {
        String lines[] = MathUtil.splitLines(text, '|', 240);
        // Lines are 24 pixels apart and centered vertically, so three lines start at (320 - 72) /
        // 2 = 124.
        int j = (320 - lines.length * 24) / 2;
        int fade[] = MathUtil.gradient(20, 0, color);
        // Runs 60 frames: 0 to 19 fade in through fade[i], 20 to 39 hold fade[19], and 40 to 59
        // fade out through fade[59 - i], from 19 down to 0. With stay set, the hold lasts to the
        // end.
        for(int i1 = 0; i1 < 60; i1++)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            int c;
            if(i1 < 20)
                c = fade[i1];
            else
            if(!stay && i1 >= 40)
                c = fade[59 - i1];
            else
                c = fade[19];
            g.setColor(c);
            for(int j1 = 0; j1 < lines.length; j1++)
                if(centered)
                    renderer.drawString(g, lines[j1], 240 / 2, j + 24 * j1, 3);
                else
                    renderer.drawString(g, lines[j1], (240 - 100) / 2, j + 24 * j1, 6);

            renderer.flush();
            GameEngine.sleepFrame();
        }

    }

    /**
     * Builds a line of 320 or more rows starting at a random x, each row stepping 2 pixels left or
     * right. A randomRange result above 0 steps right, so 0 and -1 both step left.
     */
    public static void buildWave()
    {
        int i = Math.abs(MathUtil.random(20)) + 320;
        waveOffsets = new int[i];
        waveOffsets[0] = Math.abs(MathUtil.random(240));
        for(int j = 1; j < i; j++)
            waveOffsets[j] = waveOffsets[j - 1] + (MathUtil.randomRange(-1, 1) > 0 ? 2 : -2);

    }

    /**
     * Rebuilds the wave on each call and draws it as one-pixel segments, moving down one row per
     * entry from y 5.
     */
    public static void drawWave(Graphics g)
    {
        buildWave();
        g.setColor(16777215);
        for(int i = 0; i < waveOffsets.length - 1; i++)
            g.drawLine(waveOffsets[i], 5 + i, waveOffsets[i + 1], 6 + i);

    }

    /**
     * Three promotion pages. They advance by themselves or with keys 64 and 4, wrapping around,
     * and back leaves. Confirm follows entry urlIndex of the page's link list when it exists,
     * stopping the engine and destroying the app; otherwise it shows a message.
     */
    public static void showPromotions(Graphics g)
    {
        boolean done = false;
        String banners[] = {
            "/g1.png", "/g2.png", "/g3.png"
        };
        String shots[] = {
            "/s1.png", "/s2.png", "/s3.png"
        };
        String texts[][] = {
            {
                "\u4e2d\u56fd\u6700\u706b\u7206\u4ed9\u4fa0\u5c0f\u8bf4\u7684\u540c\u540d\u624b\u6e38", "\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"
            }, {
                "2008\u5e74\u5ea6\u51a0\u519bRPG\u7b2c\u4e09\u4ee3", "\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"
            }, {
                "\u7206\u51fb\u52a8\u4f5c\u7cbe\u54c1", "\u8ba9\u4f60\u4f53\u9a8c\u6740\u622e\u7684\u5feb\u611f", "\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"
            }
        };
        int urlIndex = 1;
        int i8 = 0;
        int baseY = 320 - 50;
        int i10 = 0;
        int i11 = 5;
        String urls[][][] = null;
        if(MathUtil.isPromoEnabled())
            urls = (new String[][][] {
                {
                    {
                        "http://wap.portal.example/content.asp?StapleId=71&PageNo=1&CateId=0&ContentId=747&Intime=1249282716&PageId=1"
                    }, {
                        "http://wap.portal.example/content.asp?StapleId=71&PageNo=1&CateId=0&ContentId=748&Intime=1249282812&PageId=1"
                    }, {
                        "http://wap.portal.example/content.asp?StapleId=71&PageNo=1&ContentId=746&Intime=1249282518"
                    }, {
                        "http://wap.portal.example/content.asp?StapleId=71&PageNo=1&ContentId=761&Intime=1249283607"
                    }
                }, {
                    {
                        "http://wap.portal.example/content.asp?StapleId=64&PageNo=1&ContentId=629&Intime=1240213474"
                    }, {
                        "http://wap.portal.example/content.asp?StapleId=64&PageNo=1&CateId=0&ContentId=630&Intime=1240213617&PageId=1"
                    }, {
                        "http://wap.portal.example/content.asp?StapleId=64&PageNo=1&ContentId=628&Intime=1240212862"
                    }, {
                        "http://wap.portal.example/content.asp?StapleId=64&PageNo=1&ContentId=642&Intime=1240217375"
                    }
                }, {
                    {
                        "http://wap.portal.example/content.asp?StapleId=67&PageNo=1&CateId=0&ContentId=671&Intime=1245726189&PageId=1"
                    }, {
                        "http://wap.portal.example/content.asp?StapleId=67&PageNo=1&CateId=0&ContentId=672&Intime=1245726446&PageId=1"
                    }, {
                        "http://wap.portal.example/content.asp?StapleId=67&PageNo=1&ContentId=670&Intime=1245725986"
                    }
                }
            });
        Image bannerImages[] = new Image[3];
        Image shotImages[] = new Image[3];
        Sprite sprite = new Sprite("yuan", 0, true);
        sprite.play(i8, true, false, true, false, 240 / 2, baseY + 10);
        for(int i = 0; i < bannerImages.length; i++)
        {
            bannerImages[i] = GameEngine.loadImage(banners[i]);
            shotImages[i] = GameEngine.loadImage(shots[i]);
        }

        Image arrow = GameEngine.loadImage("/jiantou.png");
        int page = 0;
        int pageSeconds = 4;
        boolean pageChanged = true;
        long pageStart = 0L;
        while(!done) 
        {
            ScreenDraw.beginInput();
            if(ScreenDraw.isKeyPressed(64))
            {
                pageChanged = true;
                if(--page < 0)
                    page = 2;
            } else
            if(ScreenDraw.isKeyPressed(4))
            {
                pageChanged = true;
                page++;
                page %= 3;
            } else
            if(ScreenDraw.isBackPressed())
                done = true;
            else
            if(ScreenDraw.isConfirmPressed())
                if(urlIndex < urls[page].length)
                {
                    done = true;
                    GameEngine.stop();
                    MathUtil.openUrl(urls[page][urlIndex][0], true);
                    GameMIDlet.instance.destroyApp(true);
                    GameMIDlet.instance = null;
                } else
                {
                    showTimedMessage(g, "\u6682\u65e0\u63d0\u4f9b\u8be5\u673a\u578b\u4e0b\u8f7d", 10, 0);
                }
            ScreenDraw.endInput();
            // On a page change the clock restarts and the sprite's frames play through once,
            // flushed one after another without a frame sleep.
            if(pageChanged)
            {
                pageStart = System.currentTimeMillis();
                pageChanged = false;
                for(int j = 0; j < sprite.getFrameCount(); j++)
                {
                    sprite.draw(g, 0, 0);
                    sprite.update();
                    renderer.flush();
                }

            }
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(bannerImages[page], 240 / 2, 10, 17);
            g.drawImage(shotImages[page], 240 / 2 - i10, baseY - i11, 17);
            renderer.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), ScreenDraw.getTransform(true, false), 10, baseY, 0);
            renderer.drawTransformed(arrow, 240 - 10, baseY, ScreenDraw.getTransform(false, false), 24);
            g.setColor(16777215);
            for(int j = 0; j < texts[page].length; j++)
                renderer.drawString(g, texts[page][j], 240 / 2, 10 + bannerImages[page].getHeight() + (16 + 2) * j, 17);

            sprite.draw(g, 0, 0);
            renderer.drawString(g, "\u514d\u8d39\u4e0b\u8f7d", 0, 320 - 5, 36);
            renderer.drawString(g, "\u9000\u51fa", 240, 320 - 5, 40);
            renderer.flush();
            GameEngine.sleepFrame();
            // Elapsed milliseconds divided by 1000 must exceed 4, so a page changes after 5 whole
            // seconds.
            if((System.currentTimeMillis() - pageStart) / 1000L > pageSeconds)
            {
                page++;
                page %= 3;
                pageChanged = true;
            }
        }
    }

}
