/*
 * Builds the platform data for cPhysicsManager by hand in cBaseManager's static objectField and
 * collisionTimer arrays. It then calls the manager on that data directly. @Before saves the
 * original arrays and @After puts them back, since every test replaces these shared statics.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Platform rules on one platform set up by hand, as a level file gives it. */
public class cPhysicsManagerTest {
    /**
     * The original static arrays, kept so that restore can put them back.
     */
    int[][] fields;
    int[] timers;
    cPhysicsManager physics;

    @Before
    public void platform() {
        fields = cBaseManager.objectField;
        timers = cBaseManager.collisionTimer;
        physics = new cPhysicsManager();
        // Gives the manager a kick vector before any test reaches the kick code.
        physics.kick = new cBaseManager.Vector2d();
    }

    @After
    public void restore() {
        cBaseManager.objectField = fields;
        cBaseManager.collisionTimer = timers;
    }

    /**
     * The two-second timeout fails the test if segCount or totalLen does not return in time.
     */
    @Test(timeout = 2000)
    public void aSecondExtraSegmentOfLength128OrMoreCountsAsThree() {
        // length 20, then 50 at 10 degrees, then 200 at 30 degrees
        cBaseManager.objectField = new int[][] {{0, 20, 0, 0, (200 << 24) | (30 << 16) | (50 << 8) | 10}};
        // 3 is the base segment plus both extras, and 270 is 20 + 50 + 200.
        assertEquals(3, physics.segCount(0));
        assertEquals(270, physics.totalLen(0));
    }

    @Test
    public void aChainedPlatformHoldsItsKickWhenItIsNotTheClosest() throws Exception {
        // The chained flag sits in the third field of platform 0.
        cBaseManager.objectField = new int[][] {{0, 5, cPhysicsManager.PLATFORM_INFO_CHAINED, 0, 0}};
        cBaseManager.collisionTimer = new int[] {1};
        physics.gameDuration = 5000;
        physics.collisionIndex = 0;
        // closestIndex -1 means platform 0 is not the closest one, which is the case under test.
        physics.closestIndex = -1;
        physics.kickActive = true;
        // kick is private, so it is reached by reflection; invoke returns its boolean boxed as a
        // Boolean.
        Method kick = cPhysicsManager.class.getDeclaredMethod("kick", int.class);
        kick.setAccessible(true);
        assertTrue((Boolean) kick.invoke(physics, 0));
        assertTrue(physics.kickActive);
    }
}
