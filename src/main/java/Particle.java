/*
 * One pooled visual particle driven through the Effect interface. init sets the position, the kind
 * and the per-kind life, speed, angle, colour, size, frame and variant. update steps the position
 * along the angle each tick, kills the particle once it leaves the 128 by 149 area, and then ages
 * it by kind. paint draws it as a rectangle, a line or a frame from EffectManager's sprites. A
 * particle is dead whenever life is negative, as it is after construction or kill.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle implements Effect
{
    public final boolean isAlive()
    {
        return life >= 0;
    }

    public final void update()
    {
        // angle is signed and measured from the vertical: its sign picks the horizontal side, and
        // 1024 - |angle| feeds cos for x and sin for y, so angle 0 gives no x step.
        int secondAngle = 1024 - Math.abs(angle);
        int horizontal = (angle < 0) ? -1 : (angle > 0) ? 1 : 0;
        x += (int)(((long)MathUtil.cos(secondAngle) * speed * horizontal) >> 12);
        y += (MathUtil.sin(secondAngle) * speed) >> 12;
        if(!(x >= 0 && x <= 128 && y >= 0 && y <= 149))
        {
            life = -1;  // Left the screen.
            return;
        }

        switch(kind)
        {
            default:
                break;

            // Kind 9 turns by length each tick. Variant 1 (negative start) adds and variant 0
            // (positive start) subtracts, so both turn toward angle 0.
            case 9:
                life--;
                if(variant == 1)
                {
                    angle += length;
                    return;
                }

                angle -= length;
                return;

            // Kind 8 uses the opposite sense: variant 0, set when the start angle is above 2048,
            // adds length.
            case 8:
                life--;
                if(variant == 0)
                {
                    angle += length;
                    return;
                }

                angle -= length;
                return;

            case 10:
                life--;
                // Drops by 227 per tick until it is 341 or less, which is 30 degrees under the
                // (deg << 12) / 360 conversion; a start of 1706 goes to 1479, then 1252.
                if(angle > 341)
                {
                    angle -= 227;
                }
                break;

            case 5:
                life--;
                // Speed doubles each tick, so 3 becomes 6, 12 and 24.
                speed <<= 1;
                break;

            case 6:
                life--;
                break;

            case 7:
                // Kind 7 never lowers life, so it ends only by leaving the area or by kill.
                speed += 10;
                break;

            case 1:
            {
                // Kind 1 also keeps its life. The line grows by 6 per tick, frame counts modulo
                // variant, and size rises once per full count, which lowers the line's end in
                // paint.
                length += 6;
                frame = (byte)((frame + 1) % variant);
                if(frame == 0)
                {
                    size++;
                }
                break;
            }

            case 3:
            {
                life--;
                // The icon frame advances only once life drops below 3, and it stops at 5.
                if(life < 3)
                {
                    frame++;
                }
                if(frame > 5)
                {
                    frame = 5;
                }
                break;
            }

            case 2:
            {
                life--;
                // size holds the spawn direction here; below 5 the frame advances each tick, up to
                // 10.
                if(size < 5)
                {
                    frame++;
                }
                if(frame > 10)
                {
                    frame = 10;
                }
                break;
            }
        }
    }

    public final void kill()
    {
        life = -1;
    }

    public final void init(int initX, int initY, byte newKind, int direction, int magnitude)
    {
        // Determine the particle attributes based on its type.
        x = initX;
        y = initY;
        kind = newKind;

        // direction and magnitude mean different things per kind: a side code of 1 or 3, a colour,
        // a speed, a size or an angle, as each case shows.
        switch(kind)
        {
            default:
                break;

            case 10:
                life = (byte)MathUtil.randomRange(7, 10);
                speed = MathUtil.randomRange(6, 10);
                // (deg << 12) / 360 turns degrees into 4096-unit angles; 150 gives 1706.
                angle = (MathUtil.randomRange(140, 170) << 12) / 360;
                break;

            case 9:
            {
                color = MathUtil.rgb(0xFF, MathUtil.randomRange(180, 232), MathUtil.randomRange(0, 177));
                life = (byte) MathUtil.randomRange(5, 7);
                int deviation = (MathUtil.randomBelow(30) << 12) / 360;
                angle = 0;
                length = (MathUtil.randomRange(5, 20) << 12) / 360;
                size = 2;
                // Direction 1 starts toward +x and 3 toward -x, at 796 (70 degrees) plus 0 to 29
                // degrees.
                if(direction == 1)
                {
                    angle = 796 + deviation;
                    variant = 0;
                }
                if(direction == 3)
                {
                    angle = -796 - deviation;
                    variant = 1;
                }
                speed = MathUtil.randomRange(8, 15);
                break;
            }

            case 8:
                life = (byte)(5 + MathUtil.randomRange(2, 4));
                angle = 1024 + MathUtil.randomBelow(2048);
                speed = MathUtil.randomRange(10, 15);
                // magnitude indexes both palettes, so it must be 0 to 6; frame 0 picks the
                // secondary colour and frame 1 keeps the primary.
                color = palettePrimary[magnitude];
                frame = (byte)MathUtil.randomBelow(2);
                if(frame == 0)
                    color = paletteSecondary[magnitude];
                size = (byte) MathUtil.randomRange(2, 3);
                length = (MathUtil.randomRange(10, 15) << 12) / 360;
                if(angle > 2048)
                    variant = 0;
                else
                    variant = 1;
                break;

            case 7:
                life = (byte) (1 + MathUtil.randomBelow(2));
                color = (MathUtil.randomRange(152, 237) << 16) + (MathUtil.randomRange(193, 245) << 8) + MathUtil.randomRange(225, 251);
                angle = 1024 + MathUtil.randomBelow(2048);
                length = MathUtil.randomRange(30, 50);
                // direction acts as a base speed here.
                speed = direction + MathUtil.randomRange(5, 20);
                break;

            case 6:
                life = (byte)(3 + MathUtil.randomBelow(2));
                // direction sets the sprite frame, clamped to 3..10; direction 9 gives 12, which
                // is held at 10.
                frame = (byte)(direction + 3);
                if(frame < 3)
                    frame = 3;
                if(frame > 10)
                    frame = 10;
                size = 5;
                speed = direction;
                // Adds -4 to +5 degrees to magnitude; +5 is 56 units and -4 is -45, since the
                // division truncates toward zero.
                angle = magnitude + (((5 - MathUtil.randomBelow(10)) << 12) / 360);
                break;

            case 5:
                life = (byte) (1 + MathUtil.randomBelow(2));
                // direction is the colour and magnitude the starting speed, which doubles in
                // update.
                color = direction;
                size = (byte) MathUtil.randomBelow(2);
                if(size == 0)
                    length = 0xE7FFFE;
                speed = magnitude;
                angle = MathUtil.randomBelow(4096);
                break;

            case 3:
            {
                life = (byte) MathUtil.randomRange(4, 6);
                speed = MathUtil.randomRange(10, 14);
                int deviation = (MathUtil.randomBelow(20) << 12) / 360;
                if(direction == 1)
                {
                    angle = (-magnitude + deviation);
                }
                if(direction == 3)
                {
                    angle = (-magnitude - deviation);
                }
                variant = (byte) MathUtil.randomRange(2, 5);
                frame = (byte)MathUtil.randomBelow(2);
                break;
            }

            case 2:
                life = (byte) MathUtil.randomRange(4, 5);
                speed = MathUtil.randomRange(5, 10);
                angle = magnitude;
                length = 0;
                color = 0;
                size = (byte) direction;
                frame = (byte) (3 + MathUtil.randomBelow(2));
                if(frame < 3)
                    frame = 3;
                if(frame > 10)
                    frame = 10;
                // Sizes below 5 get a shorter life of 2 or 3 and keep speed 5 to 10; sizes 5 and 6
                // crawl at speed 1.
                if(direction < 5)
                {
                    life = (byte) MathUtil.randomRange(2, 3);
                    return;
                }
                if(direction < 7)
                    speed = 1;
                break;

            case 1:
            {
                life = 10;
                speed = MathUtil.randomRange(18, 25);
                int deviation = (MathUtil.randomBelow(45) << 12) / 360;
                angle = 0;
                // 45 degrees (512) plus 0 to 44 more, on the +x side for direction 1 and the -x
                // side for 3.
                if(direction == 1)
                    angle = 512 + deviation;
                if(direction == 3)
                    angle = -512 - deviation;
                length = 15;
                color = MathUtil.rgb(0xFF, MathUtil.randomRange(180, 232), MathUtil.randomRange(0, 177));
                size = (byte) MathUtil.randomBelow(2);
                variant = (byte) MathUtil.randomRange(2, 5);
                frame = 0;
                break;
            }
        }
    }

    public final void paint(Graphics g)
    {
        switch(kind)
        {
            default:
                break;

            case 10:
                g.setColor(0xCCCC00);
                g.fillRect(x, y, 2, 3);
                break;

            case 9:
                g.setColor(color);
                g.fillRect(x, y, size, size);
                break;

            case 8:
                g.setColor(color);
                g.fillRect(x, y, size, size);
                break;

            case 7:
            {
                // The line runs from (x, y) for length along the same direction used for movement.
                int secondAngle = 1024 - Math.abs(angle);
                int horizontal = (angle < 0) ? -1 : (angle > 0) ? 1 : 0;
                int ex = x + ((int) (((long) MathUtil.cos(secondAngle) * length * horizontal) >> 12));
                int ey = y + ((MathUtil.sin(secondAngle) * length) >> 12);
                g.setColor(color);
                g.drawLine(x, y, ex, ey);
                break;
            }

            case 6:
                EffectManager.effectSprites.drawSequence(frame,x, y, 0);
                break;

            case 5:
                g.setColor(color);
                g.fillRect(x, y, 2, 2);
                break;

            case 3:
                EffectManager.iconSprites.drawSequence(frame,x, y, 0);
                break;

            case 2:
                EffectManager.effectSprites.drawSequence(frame,x, y, 0);
                break;

            case 1:
            {
                int secondAngle = 1024 - Math.abs(angle);
                int horizontal = (angle < 0) ? -1 : (angle > 0) ? 1 : 0;
                int ex = x + ((int) (((long) MathUtil.cos(secondAngle) * length * horizontal) >> 12));
                int ey = y + ((MathUtil.sin(secondAngle) * length) >> 12);
                // Lowered by 1.5 times size, rounded down; size 3 adds 4.
                ey += (3 * size) >> 1;
                g.setColor(color);
                g.drawLine(x, y, ex, ey);
                break;
            }
        }
    }

    Particle()
    {
        x = -1;
        y = -1;
        kind = 0;
        life = -1;
        speed = 0;
        angle = 0;
        length = 0;
        color = 0;
        size = 0;
        frame = 0;
        variant = 0;
    }

    private int x;
    private int y;
    private byte kind;
    private byte life;
    private int speed;
    /**
     * Signed, with 4096 units per turn, measured from the vertical; the sign picks the horizontal
     * side.
     */
    private int angle;
    /**
     * The turn step per tick for kinds 8 and 9, and the line length for kinds 1 and 7.
     */
    private int length;
    private int color;
    private byte size;
    private byte frame;
    /**
     * The turn direction for kinds 8 and 9, and the frame modulus (2 to 5) for kind 1.
     */
    private byte variant;
    /**
     * Indexed by magnitude for kind 8; frame chooses which palette applies.
     */
    private static int[] palettePrimary =
    {
        0x6EFE30, 0xFF6D03, 0xFF6D03, 0x4DDAFE, 0xFF6D03,
        0xFF6D03, 0xFF6D03
    };
    private static int[] paletteSecondary =
    {
        0x309D02, 0xCE0921, 0xA93700, 0x027AC9, 0xA93700,
        0xA93700, 0xA93700
    };
}
