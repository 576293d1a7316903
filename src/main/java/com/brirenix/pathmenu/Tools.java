/*
 * Places menu icons on an arc around a home button. calculateCoordinate gives x and y offsets for
 * one index on an arc from 45 to 135 degrees, using iconDiameter as the radius.
 * getCoordianteSeries turns those offsets into margins relative to the home button's layout
 * params, listed from the last index down to the first.
 */
package com.brirenix.pathmenu;

import android.widget.RelativeLayout;

import java.util.ArrayList;

public class Tools {

    private double arcRadius;
    private int originX;
    private int originY;
    private int iconDiameter; // 半径

    public Tools(int originX, int originY, int iconDiameter) {
        this.originX = originX;
        this.originY = originY;
        // This constructor scales the given size by 1.2, while the single-argument one stores it
        // unchanged.
        this.iconDiameter  = (int) (iconDiameter * 1.2);
    }

    public Tools(int iconDiameter) {
        this.iconDiameter = iconDiameter;
    }

    public int getIconDiameter() {
        return iconDiameter;
    }

    public void setIconDiameter(int iconDiameter) {
        this.iconDiameter = iconDiameter;
    }

    public double getArcRadius() {
        return arcRadius;
    }

    public int[] calculateCoordinate(int serialNO, int totalCount) {
        // Example: totalCount 3 with diameter 100 gives angles π/4, π/2 and 3π/4, so the points
        // are (70,70), (100,0) and (70,-70). With totalCount 1 the divisor is zero and the NaN
        // angle casts to (0,0).
        double arcRadius = Math.PI/4 + ((Math.PI/2 )* serialNO / (totalCount -1));
        double tempX = iconDiameter * Math.sin(arcRadius);
        double tempY = iconDiameter * Math.cos(arcRadius);
        int x = (int) tempX;
        int y = (int) tempY;
        return new int[] { x, y };
    }

    public ArrayList<int[]> getCoordianteSeries(int totalCount, RelativeLayout.LayoutParams homeParams) {
        ArrayList<int[]> coordianteSeries = new ArrayList<int[]>();
        for (int i = totalCount - 1; i >= 0; i--) {
            int[] coordinate = calculateCoordinate(i, totalCount);
            coordinate[0] = homeParams.leftMargin - coordinate[0];
            // y is measured from the home top margin and shifted down by half the home height to
            // line up with the button's centre.
            coordinate[1] = homeParams.topMargin - coordinate[1] + homeParams.height/2;
            coordianteSeries.add(coordinate);
        }
        return coordianteSeries;
    }
}
