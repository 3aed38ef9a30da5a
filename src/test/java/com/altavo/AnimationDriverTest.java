/*
 * Checks the order of AnimationDriver's callbacks: starting the animation tells the listener to
 * reset. Only the end makes the driver call the target's finish and then the listener's
 * onFinished. The Animator argument is passed as null.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An animated task tells its listener it finished only once its animation has ended. */
@RunWith(RobolectricTestRunner.class)
public class AnimationDriverTest {

    @Test
    public void theListenerHearsFinishedAtTheEndNotTheStart() {
        StringBuilder heard = new StringBuilder();
        AnimationDriver driver = new AnimationDriver(new AnimationTarget() {
            @Override
            public void update(float fraction) {
            }

            @Override
            public void finish() {
                heard.append("end;");
            }
        });
        driver.setListener(new TaskCallbacks() {
            @Override
            public void onFinished() {
                heard.append("finished;");
            }

            @Override
            public void onReset() {
                heard.append("reset;");
            }
        });
        driver.onAnimationStart(null);
        assertEquals("reset;", heard.toString());
        // end; comes before finished;, so the target is finished before the listener hears of it.
        driver.onAnimationEnd(null);
        assertEquals("reset;end;finished;", heard.toString());
    }
}
