/*
 * Stores a 10x6 motion mask, laid out as grid[column][row], in SharedPreferences. Each mask is
 * saved as a JSON array of the 1-based numbers of its set cells, numbered row by row (row*10 +
 * column + 1), so column 3 of row 1 is cell 14. The front and back cameras use separate keys, and
 * the FrontFacingCamera preference picks which one to read or write; without that preference the
 * back grid is used.
 */
package com.pelvilor.manythingrecorder.settings;

import android.content.SharedPreferences;

import com.pelvilor.manythingrecorder.motion.MotionConstants;
import com.pelvilor.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class MotionGridStore implements MotionConstants {
    public static boolean[][] loadMotionGrid(SharedPreferences settings) {
        boolean isCandidate = false;
        if(settings.contains("FrontFacingCamera")) {
            isCandidate = AppUtils.getBooleanPreference("FrontFacingCamera", settings);
        }
        return isCandidate?loadGridFor(true, settings):loadGridFor(false, settings);
    }

    private static boolean[][] loadGridFor(boolean isFront, SharedPreferences settings) {
        boolean[][] grid = new boolean[10][6];
        String p = "";
        if(isFront) {
            p = settings.getString("motionGridFront", "");
        } else {
            p = settings.getString("motionGridBack", "");
        }

        parseGrid(p, grid);
        return grid;
    }

    /**
     * Marks each cell whose number appears in the list; for example, "[1,12]" sets grid[0][0] and
     * grid[1][1]. Numbers outside 1..60 match nothing. An empty or malformed string throws
     * JSONException, which leaves the grid all false.
     */
    private static void parseGrid(String p, boolean[][] grid) {
        List<Integer> values = new ArrayList();

        try {
            JSONArray array = new JSONArray(p);
            if(array.length() > 0) {
                for(int i = 0; i < array.length(); ++i) {
                    values.add(Integer.valueOf(AppUtils.toInt(array.get(i))));
                }
            }

            if(values.size() > 0) {
                int v = 1;

                for(int i = 0; i < 6; ++i) {
                    for(int j = 0; j < 10; ++j) {
                        grid[j][i] = values.contains(Integer.valueOf(v));
                        ++v;
                    }
                }
            }

        } catch (JSONException ignored) {
            ;
        }
    }

    /**
     * Swaps the two indices, turning an [a][b] array into [b][a]; the outer array must be
     * non-empty because its first row sets the width.
     */
    public static boolean[][] transposeGrid(boolean[][] arrayIn) {
        int inHeight = arrayIn.length;
        int inWidth = arrayIn[0].length;
        boolean[][] arrayOut = new boolean[inWidth][inHeight];

        for(int row = 0; row < inWidth; ++row) {
            for(int col = 0; col < inHeight; ++col) {
                arrayOut[row][col] = arrayIn[col][row];
            }
        }

        return arrayOut;
    }

    /**
     * Numbers cells using grid.length as the row width, so only a [10][6] grid numbers its cells
     * the same way parseGrid reads them back. commit writes synchronously, and its result is
     * ignored.
     */
    public static void saveMotionGrid(boolean[][] grid, SharedPreferences settings) {
        JSONArray motionPoints = new JSONArray();
        boolean savedAsFront = false;
        if(settings.contains("FrontFacingCamera")) {
            savedAsFront = AppUtils.getBooleanPreference("FrontFacingCamera", settings);
        }

        int v = 1;
        int width = grid.length;
        int height = grid[0].length;

        for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
                if(grid[col][row]) {
                    motionPoints.put(v);
                }

                ++v;
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        if(savedAsFront) {
            editor.putString("motionGridFront", motionPoints.toString());
        } else {
            editor.putString("motionGridBack", motionPoints.toString());
        }

        editor.commit();
    }

    /**
     * Rebuilds the array from the parsed grid rather than returning the stored string, so numbers
     * outside 1..60 and duplicates are dropped and the result comes out in ascending order.
     */
    public static JSONArray getMotionGridJson(boolean isFront, SharedPreferences settings) {
        boolean[][] grid = loadGridFor(isFront, settings);
        JSONArray motionPoints = new JSONArray();
        int v = 1;
        int width = grid.length;
        int height = grid[0].length;

        for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
                if(grid[col][row]) {
                    motionPoints.put(v);
                }

                ++v;
            }
        }

        return motionPoints;
    }

    /**
     * Reverses the first index, which is the column in the [column][row] layout, so column 0 swaps
     * with column 9 in a 10-wide grid.
     */
    public static boolean[][] flipVertical(boolean[][] arrayIn) {
        int inWidth = arrayIn.length;
        int inHeight = arrayIn[0].length;
        boolean[][] arrayOut = new boolean[inWidth][inHeight];

        for(int col = 0; col < inWidth; ++col) {
            for(int row = 0; row < inHeight; ++row) {
                arrayOut[inWidth - col - 1][row] = arrayIn[col][row];
            }
        }

        return arrayOut;
    }
}
