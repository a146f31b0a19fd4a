/*
 * A modal choice box drawn over a 128 by 149 area. show sets the message, height and option list,
 * centres the box on y = 74 and sets Game.menuState to 3. update runs each tick to move the
 * highlight or set confirmed, and paint draws the band, the wrapped message and the option labels.
 * Callers poll isConfirmed, then read the choice through isSingleChoice and isNotDefaultSelected.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoicePopup
{

    ChoicePopup()
    {
        width = 0;
        height = 0;
        text = "";
        selected = 1;
        confirmed = false;
        options = pairChoices;
        fontId = 0;
        anchor = 3;
    }

    final void setAnchor(int anchor)
    {
        this.anchor = anchor;
    }

    final void setFontId(int fontId)
    {
        this.fontId = fontId;
    }

    public final void show(String message, int infoId, int popupHeight, boolean singleOption, boolean border)
    {
        // Show the popup with one or two choices.
        showBorder = border;
        confirmed = false;
        text = message;
        width = 128;
        height = popupHeight;
        x = 0;
        // Centres the box on y = 74; for popupHeight 60, y is 44 and the box spans rows 44 to 103.
        y = 74 - (popupHeight >> 1);
        Game.menuState = 3;
        Game.menuIndex = -1;

        if(singleOption)
        {
            options = oneChoice;
            selected = 0;
        }
        else
        {
            options = pairChoices;
            selected = 1;
        }
    }

    public final void paint(Graphics g)
    {
        // The clip limits the full-area fill below to the box rectangle, so only the band turns
        // black.
        g.setClip(x, y, width, height);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        if(showBorder)
        {
            g.setColor(0x902808);
            g.drawLine(x, y, x + width, y);
            g.drawLine(x, y + height - 1, x + width, y + height - 1);
        }
        Game.setFont(fontId);
        Game.fonts[Game.currentFont].setPage(0);
        // Line breaks are computed for width - 10, which is 118 pixels at the fixed width of 128.
        short[] lines = Game.fonts[Game.currentFont].measureString(text, (short)(width - 10));
        Game.fonts[Game.currentFont].drawLines(text, lines, 64, 74 - (height >> 2), 0, anchor, 3);
        Game.setFont(0);
        for(int i = 0; i < options.length; i++)
        {
            if(selected == i)
            {
                // Rows start one glyph height above 74 + height/4 and are two glyph heights apart;
                // with height 60 and glyph height 10 they sit at 79 and 99.
                Game.interfaceSprite.drawSequence(11, 64, (74 + (height >> 2)) - Game.fonts[Game.currentFont].glyphHeights[0] + ((i << 1) * Game.fonts[Game.currentFont].glyphHeights[0]), 0);
                Game.fonts[Game.currentFont].setPage(1);
            } else
            {
                Game.fonts[Game.currentFont].setPage(0);
            }
            Game.drawStringId(g, options[i], 64, (74 + (height >> 2)) - Game.fonts[Game.currentFont].glyphHeights[0] + ((i << 1) * Game.fonts[Game.currentFont].glyphHeights[0]), 3);
        }

        g.setClip(0, 0, 128, 149);
    }

    public final void update()
    {
        if((Game.keysPressed & 0x900) != 0 || (Game.keysPressed & 0x404) != 0)
        {
            // Wraps within the list: two options toggle between 0 and 1, and one option stays at
            // 0.
            selected = (selected + 1) % options.length;
        }
        if((Game.keysPressed & 0xc020) != 0)
        {
            confirmed = true;
        }
    }

    public final boolean isConfirmed()
    {
        return confirmed;
    }

    public final boolean isSingleChoice()
    {
        return options == oneChoice;
    }

    public final boolean isNotDefaultSelected()
    {
        // True when index 0 is chosen; in single-option mode selected is 0, so this is true there
        // as well.
        return selected != 1;
    }

    public final void resetSelection()
    {
        if(options == oneChoice)
        {
            selected = 0;
        }
        else
        {
            selected = 1;
        }
    }

    private int width;
    private int height;
    private int x;
    private int y;
    private String text;
    private int selected;
    private boolean confirmed;
    private boolean showBorder;
    /**
     * String ids passed to Game.drawStringId; index 1 is the default selection.
     */
    private static int[] pairChoices =
    {
        1, 0
    };
    private static int[] oneChoice =
    {
        0x15f
    };
    /**
     * Always one of the two static arrays, so isSingleChoice can compare references.
     */
    private int[] options;
    private int fontId;
    private int anchor;
}
