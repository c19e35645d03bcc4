package br.com.zenneren.car;

/** Distribui a tela em três regiões conforme a orientação. */
public final class ScreenLayout {

    /** Regiões no formato esquerda, topo, largura e altura. */
    public static int[] regions(int width, int height, boolean expanded) {
        // Landscape, including square. The first region takes the left 60%. The top-right region
        // gets the full height when expanded, leaving the bottom region 0 tall.
        if (width >= height) {
            int leftWidth = width * 60 / 100;
            // For 1920x1080 not expanded: leftWidth=1152, topHeight=723, and the bottom-right
            // region is 768x357.
            int topHeight = expanded ? height : height * 67 / 100;
            return new int[]{
                    0, 0, leftWidth, height,
                    leftWidth, 0, width - leftWidth, topHeight,
                    leftWidth, topHeight, width - leftWidth, height - topHeight
            };
        }
        // Portrait ignores the expanded flag. The first region is the middle band (30%..80%), the
        // second is the top, and the third takes the remainder so integer rounding never leaves a
        // gap.
        int topHeight = height * 30 / 100;
        int bandHeight = height * 50 / 100;
        return new int[]{
                0, topHeight, width, bandHeight,
                0, 0, width, topHeight,
                0, topHeight + bandHeight, width, height - topHeight - bandHeight
        };
    }
}
