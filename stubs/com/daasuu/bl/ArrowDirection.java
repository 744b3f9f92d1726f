// Stand-in for the BubbleLayout library's ArrowDirection (com.daasuu.bl): the side of a
// BubbleLayout its arrow points from. Only the side the app uses.
package com.daasuu.bl;

public enum ArrowDirection {
    BOTTOM
}
