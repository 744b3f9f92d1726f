/*
 * Counts consecutive calls with motionState true in one static counter shared by every caller, and
 * returns true once, on the call where the run reaches exactly 450.
 */
package com.pelvilor.manythingrecorder.motion;

public class NoMovementCounter {
    private static final String TAG = NoMovementCounter.class.getSimpleName();

    // Motion detection fields
    private static int noMovementCount = 0;

    public static boolean checkNoMovement(boolean motionState) {
        new StringBuilder("mAmountOfNoMovement: ").append(noMovementCount);

        boolean noMovement = false;
        if(motionState) {
            noMovementCount++;
            if(noMovementCount == 450) {
                noMovement = true;
            }
            else if(noMovementCount >= 900) {
            }
        }
        else {
            // A false call resets the run, so the next true result needs 450 more true calls.
            noMovementCount = 0;
        }
        return noMovement;

    }


}
