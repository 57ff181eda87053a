package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The particle emitters the level effects run on. */
public class cParticleHandlerTest {
    @Test
    public void aSpawnWithFrequencyZeroEmitsOnceATick() {
        cParticleHandler particles = new cParticleHandler(4);
        particles.createSpawn(0, 0, 500, 0, 2, 0);
        particles.tick(50);
        particles.tick(50);
        particles.tick(50);
        int alive = 0;
        for (int p = 0; p < 4; p++) {
            alive += particles.lifeLeft[p] > 0 ? 1 : 0;
        }
        // the count of 2 is used up
        assertEquals(2, alive);
    }
}
