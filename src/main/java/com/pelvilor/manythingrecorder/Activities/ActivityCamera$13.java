package com.pelvilor.manythingrecorder.Activities;

/**
 * Sets the info text view to the string given at construction when run.
 */
final class ActivityCamera$13 implements Runnable {

    final String text;
    final ActivityCamera  outer;

    ActivityCamera$13(ActivityCamera outerClass, String str) {
        outer = outerClass;
        text = str;
    }

    @Override
    public void run() {
        outer.infoText.setText(text);
    }
}
