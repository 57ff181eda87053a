/*
 * Supplies the shared fixed-point geometry for ball physics: vector arithmetic, distances, nearest
 * points on segments, normals, line intersection and box tests. It is built on the mul, div and
 * sqrt inherited from cFixedPoint, with 12 fractional bits. Collision geometry is held in the
 * static parallel arrays line (segment endpoints) and lineIndex (owning object per slot), and
 * per-segment queries measure against the static player position. Most helpers write into the
 * static scratch vectors tempVect or tempVect2 and return them, so a result is overwritten by the
 * next helper call and must be copied with copyTo or clone before another call.
 */
package monkey;

public class cBaseManager extends cFixedPoint 
{


    static final int MBOOSTER_MAX_INSTANCES =        1;

    public static final int PHYSICS_SCALE =         50000;
    public static final int PHYSICS_INCREMENT =         409;

    public static final int F_ANGLE_SCALE =			71;

    public static final int BALL_RADIUS =			17;
    public static final int F_BALL_RADIUS =			17<<12;
    /**
     * Equals BALL_RADIUS squared in 12-bit fixed point: 17 * 17 = 289, and 289 << 12 = 1183744.
     */
    public static final int BALL_COLLISION =		1183744;

    public static final int BALL_DIAMETER =			34;

    public static final int F_BALL_CIRCUMFERENCE =	437512;



    public static final int COLLISION_NONE =		0;
    public static final int COLLISION_LINE =		1;
    public static final int COLLISION_CIRCLE =		2;

    /**
     * 34816 is 8.5 in 12-bit fixed point, and F_DELTA_CLAMP (696320) is 170.
     */
    public static final int F_VELOCITY_CLAMP =		34816;

    public static final int F_DELTA_CLAMP =			696320;

    public static final int LEFT_VERTEX_COLLISION =      0;
    public static final int RIGHT_VERTEX_COLLISION =     1;
    public static final int INSIDE_LINE_COLLISION =      2;

    /**
     * Left and right are ±1 and up and down are ±2, so negating a direction reverses it along the
     * same axis.
     */
    public static final int DIRECTION_NONE =			0;
    public static final int DIRECTION_LEFT =			-1;
    public static final int DIRECTION_RIGHT =			1;
    public static final int DIRECTION_UP = 				-2;
    public static final int DIRECTION_DOWN =			2;

    public static final int COLLISION_LEFT =         8;
    public static final int COLLISION_RIGHT =        4;
    public static final int COLLISION_TOP =          1;
    public static final int COLLISION_BOTTOM =       2;

    /**
     * Written by nearestPointOnLine to record whether the nearest point was the start vertex, the
     * end vertex or inside the segment.
     */
    public static int lineCollisionType =		-1;

    protected int collisionIndex =			-1;
    protected int collisionSegment;
    protected int closestIndex;

    protected static Vector2d player;

    protected int ballAngleDelta;
    protected int ballAngle;
    protected Vector2d playerDelta;
    protected Vector2d kick;
    protected Vector2d playerOld;
    protected Vector2d playerRealDelta;
    protected int playerDir;

    public Vector2d collision;
    protected static Vector2d normal;
    protected Vector2d slide;
    protected Vector2d bounce;
    protected Vector2d gravity;

    /**
     * Consecutive entries form segments: slot i runs from line[i] to line[i + 1], and lineIndex[i]
     * holds the object index that owns slot i.
     */
    public static Vector2d line[];

    public static int lineIndex[];

    protected static int objectType[];

    public static Vector2d objectLocations[];
    protected static boolean objectActive[];
    protected static int objectField[][];

    public static int collisionTimer[];

    protected static int collisionType;
    protected static int oldCollisionType;
    // shared scratch vectors, reused to avoid allocating new vectors
    protected static Vector2d tempVect = new Vector2d();
    protected static Vector2d tempVect2 = new Vector2d();
    protected static int lastMag;

    public static final int dot(Vector2d a, Vector2d b)
    {
        return mul(a.x,b.x) + mul(a.y,b.y);
    }
    public static final Vector2d normalise(Vector2d a)
    {

        // A zero-length vector yields (0, 0) instead of dividing by zero.
        int mg = mag(a);
        if (mg == 0) {
            tempVect.x = 0;
            tempVect.y = 0;
        } else
        {
            tempVect.x = div(a.x, mg);
            tempVect.y = div(a.y, mg);
        }
        return tempVect;
    }

    public static final int magSqr(Vector2d a)
    {
        // components too large to square safely count as "infinitely" far
        if (((Math.abs(a.x) > MAX_SQUARE) || (Math.abs(a.y) > MAX_SQUARE))) {
            return Integer.MAX_VALUE;
        } else
        {
            // Clears errorCode so that the check below sees only what these two mul calls report;
            // a negative sum also catches wrap-around, and either case returns Integer.MAX_VALUE.
            errorCode = ERROR_NONE;
            int x = mul(a.x ,a.x);
            int y = mul(a.y, a.y);
            if ((errorCode == ERROR_OVERFLOW) || (x + y) < 0){
                return Integer.MAX_VALUE;
            } else
            {
                return x + y;
            }
        }
    }

    public static final int mag(Vector2d a)
    {
        errorCode = ERROR_NONE;
        if (((Math.abs(a.x) > MAX_SQUARE) || (Math.abs(a.y) > MAX_SQUARE))) {
            lastMag = Integer.MAX_VALUE;
            return Integer.MAX_VALUE;
        } else
        {
            // Also cached in lastMag; oversized components or any error from the sqrt step give
            // Integer.MAX_VALUE.
            lastMag =
                    sqrt(mul(a.x ,a.x) + mul(a.y, a.y));
            if (errorCode != ERROR_NONE) {
                lastMag = Integer.MAX_VALUE;
            }
            return lastMag;
        }
    }

    public static final int len(Vector2d a, Vector2d b)
    {
        tempVect.x = a.x - b.x;
        tempVect.y = a.y - b.y;
        return mag(tempVect);
    }

    public static final Vector2d scale(Vector2d a, int b)
    {
        tempVect.x = mul(a.x, b);
        tempVect.y = mul(a.y, b);
        return tempVect;
    }

    public static final Vector2d add(Vector2d a, Vector2d b)
    {
        tempVect.x = a.x + b.x;
        tempVect.y = a.y + b.y;
        return tempVect;
    }

    public static final Vector2d sub(Vector2d a, Vector2d b)
    {
        tempVect.x = a.x - b.x;
        tempVect.y = a.y - b.y;
        return tempVect;
    }

    public static final boolean inRange(Vector2d a, Vector2d b, int range)
    {
        // A range of Integer.MAX_VALUE means no limit, which skips squaring a value that cannot be
        // squared.
        if (range >= Integer.MAX_VALUE) {
            return true;
        } else
        {
            errorCode = ERROR_NONE;
            // Squared distances are compared so no square root is needed, and magSqr saturates at
            // Integer.MAX_VALUE, which then never counts as in range.
            if (magSqr(sub(a, b)) < mul(range, range)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean inMag(Vector2d a, int range)
    {
        if (magSqr(a) < mul(range, range)) {
            return true;
        } else
        {
            return false;
        }
    }

    public static final int distSqr(Vector2d a, Vector2d b)
    {
        // Unlike magSqr, there is no overflow guard here, so points far apart can produce a
        // wrapped result.
        return mul(a.x - b.x , a.x - b.x) + mul(a.y - b.y , a.y - b.y);
    }

    /**
     * Returns the squared distance from p to the nearest point of segment a-b, found by projecting
     * p - a onto the unit direction of the segment. In whole units, with a=(0,0), b=(10,0) and
     * p=(5,3), projMag is 5 and 25 < 100, so the nearest point is (5,0) and the result is 9.
     */
    public static final int linePointDistance(Vector2d a, Vector2d b, Vector2d p)
    {
        Vector2d c;
        int projMag;
        errorCode = ERROR_NONE;
        // Copied out first because normalise on the next line overwrites tempVect.
        sub(p, a).copyTo(tempVect2);
        c = normalise(sub(b, a));
        projMag = dot(tempVect2, c);
        if (projMag <= 0)
        {
            // A projection at or before a clamps to the start vertex, and one past the length of
            // the segment (or an overflow) clamps to b.
            a.copyTo(tempVect2);
        } else if ((mul(projMag, projMag) >= distSqr(a, b)) || (errorCode == ERROR_OVERFLOW))
        {
            b.copyTo(tempVect2);
        } else
        {
            c.copyTo(tempVect2);
            scale(tempVect2, projMag).copyTo(tempVect2);
            add(tempVect2, a).copyTo(tempVect2);
        }
        return
                magSqr(sub(p, tempVect2));
    }

    public static final Vector2d nearestPointOnLine(Vector2d a, Vector2d b, Vector2d p)
    {
        Vector2d c;
        int projMag;
        sub(p, a).copyTo(tempVect2);
        // Cloned because scale and add below reuse tempVect, which normalise returned.
        c = normalise(sub(b, a)).clone();
        projMag = dot(tempVect2, c);
        Vector2d result;
        if (projMag <= 0)
        {
            lineCollisionType = LEFT_VERTEX_COLLISION;
            result = a;
        }
        else if (mul(projMag, projMag) >= distSqr(a, b))
        {
            lineCollisionType = RIGHT_VERTEX_COLLISION;
            result = b;
        }
        else
        {
            lineCollisionType = INSIDE_LINE_COLLISION;
            result = add(scale(c, projMag), a);
        }
        // Copying into tempVect2 keeps the caller from receiving a reference to a or b themselves.
        result.copyTo(tempVect2);
        return tempVect2;
    }

    /**
     * Symmetric clamp into the range -mx to mx.
     */
    public static final int clamp(int p, int mx)
    {
        if (p > mx)
        {
            p = mx;
        }
        else if (p < -mx)
        {
            p = -mx;
        }
        return p;

    }

    public static final int clamp(int mi, int p, int mx)
    {
        if (p > mx)
        {
            return mx;
        }
        else if (p < mi)
        {
            return mi;
        }
        return p;

    }

    public static final int sign(int p)
    {
        // Zero counts as positive and gives 1.
        if (p >= 0)
        {
            return 1;
        }
        return -1;
    }

    public static final boolean inBox(Vector2d p, Vector2d pos, int width, int height)
    {
        if (getDirectionFlags(p, pos, width, height) == 0)
        {
            return true;
        }
        return false;

    }

    /**
     * Builds a bit mask of the sides of the box that p lies outside; the edges count as inside. A
     * point left of and above the box gives COLLISION_LEFT | COLLISION_TOP = 9, and 0 means
     * inside.
     */
    public static final int getDirectionFlags(Vector2d p, Vector2d pos, int width, int height)
    {
        int flags = 0;
        if (p.x < pos.x)
        {
            flags |= COLLISION_LEFT;
        }
        else if (p.x > (pos.x + width))
        {
            flags |= COLLISION_RIGHT;
        }
        if (p.y < pos.y)
        {
            flags |= COLLISION_TOP;
        }
        else if (p.y > (pos.y + height))
        {
            flags |= COLLISION_BOTTOM;
        }
        return flags;
    }

    public static final boolean lineInBounds(Vector2d s, Vector2d e, Vector2d pos, int width, int height)
    {
        int flagsA = getDirectionFlags(s, pos, width, height);
        int flagsB = getDirectionFlags(e, pos, width, height);
        // both ends on the same outer side of the box
        if ((flagsA & flagsB) > 0){
            return false;
        }
        if (((flagsA | flagsB) == 0)) {
            return true;
        }

        return true;
    }

    public static final void setLineSegment(int index, Vector2d p, int objIndex)
    {
        // Stores the reference without copying, so later changes to p move this endpoint.
        line[index] = p;
        lineIndex[index] = objIndex;
    }

    public static final int getLineDistance(int index)
    {
        // index + 1 must also be a valid slot, because the segment ends at the next entry.
        return linePointDistance(line[index], line[index + 1], player);
    }

    public static final Vector2d getLineCollision(int index)
    {
        return nearestPointOnLine(line[index], line[index + 1], player);
    }

    public static final Vector2d getObjectNormal(int index)
    {
        // The object must own at least one slot, since an index of -1 from getSegmentStart would
        // be used to index line.
        return getNormal(getSegmentStart(index));
    }

    public static final Vector2d getNormal(int index)
    {
        return getNormal(line[index], line[index + 1]);
    }

    public static final Vector2d getNormal(Vector2d a, Vector2d b)
    {
        // Rotates the direction (dx, dy) to (dy, -dx) and scales it to unit length; for a=(0,0)
        // and b=(1,0) the normal is (0,-1).
        tempVect.x =  b.y - a.y;
        tempVect.y =  a.x - b.x;
        int mg = mag(tempVect);
        tempVect.x =  div(tempVect.x, mg);
        tempVect.y =  div(tempVect.y, mg);
        return tempVect;
    }

    public static final int getSegmentStart(int index)
    {
        // A linear scan that returns the first slot owned by the object, or -1 when none is.
        for (int i = 0; i < lineIndex.length; i++)
        {
            if (lineIndex[i] == index) {
                return i;
            }
        }
        return -1;
    }

    public static final Vector2d getSegmentStartVector(int index)
    {
        int result = getSegmentStart(index);
        if (result == -1) {
            return null;
        }
        return line[result];
    }

    public static final Vector2d findLineIntersection(Vector2d la1, Vector2d la2, Vector2d lb1, Vector2d lb2)
    {
        int numerator;
        int denominator;
        // Solves for t, the fraction along la1-la2 where the two infinite lines meet; t is not
        // limited to 0..1. For la (0,0)-(2,0) and lb (1,-1)-(1,1), the numerator is 2, the
        // denominator is 4, t is 0.5, and the point is (1,0).
        numerator = mul((la1.y - lb1.y),(lb2.x - lb1.x)) - mul((la1.x - lb1.x) , (lb2.y - lb1.y));
        denominator = mul((la2.x - la1.x) , (lb2.y - lb1.y)) - mul((la2.y - la1.y) , (lb2.x - lb1.x));
        // parallel lines
        if (denominator == 0) {
            return null;
        }
        int result = div(numerator,denominator);
        Vector2d inter = tempVect2;
        inter.x = la1.x + mul(result, (la2.x - la1.x));
        inter.y = la1.y + mul(result , (la2.y - la1.y));
        return inter;

    }

    public static final Vector2d clamp(Vector2d a, int mx)
    {
        // Modifies a in place and returns the same object.
        a.x = clamp(a.x, mx);
        a.y = clamp(a.y, mx);
        return a;
    }

    public static final boolean isFlag(int ts, int flag)
    {
        // True only when every bit of flag is set in ts.
        return ((ts & flag) == flag);
    }

    public static final class Vector2d
    {

        public int x;
        public int y;

        public static Vector2d getInstance(int px, int py)
        {
            return getInstance(px, py, true);
        }

        public static Vector2d getInstance()
        {
            return getInstance(0, 0, false);
        }

        /**
         * When fp is true, whole-unit coordinates are shifted left 12 bits into fixed point; the
         * no-argument form gives (0, 0) with no shift.
         */
        public static Vector2d getInstance(int px, int py, boolean fp)
        {
            Vector2d v = new Vector2d();

            v.x = px;
            v.y = py;

            // convert integer coordinates to 12-bit fixed point
            if (fp)
            {
                v.x = v.x << 12;
                v.y = v.y << 12;
            }
            return v;
        }

        public Vector2d clone()
        {
            Vector2d b = new Vector2d();
            b.x = this.x;
            b.y = this.y;
            return b;
        }

        public void copyTo(Vector2d b)
        {
            b.x = x;
            b.y = y;
        }

        public void clear()
        {
            x = 0;
            y = 0;
        }
    }
}
