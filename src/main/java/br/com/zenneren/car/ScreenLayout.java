package br.com.zenneren.car;

/** Distribui a tela em três regiões conforme a orientação. */
public final class ScreenLayout {

    /** Regiões no formato esquerda, topo, largura e altura. */
    public static int[] regions(int width, int height, boolean map) {
        // Landscape, including square. The map takes the left 60%. The top-right region gets the
        // full height when map is true, leaving the bottom region 0 tall.
        if (width >= height) {
            int mapa = width * 60 / 100;
            // For 1920x1080 without map: mapa=1152, linha=723, and the bottom-right region is
            // 768x357.
            int linha = map ? height : height * 67 / 100;
            return new int[]{
                    0, 0, mapa, height,
                    mapa, 0, width - mapa, linha,
                    mapa, linha, width - mapa, height - linha
            };
        }
        // Portrait ignores the map flag. The first region is the middle band (30%..80%), the
        // second is the top, and the third takes the remainder so integer rounding never leaves a
        // gap.
        int mapa = height * 30 / 100;
        int linha = height * 50 / 100;
        return new int[]{
                0, mapa, width, linha,
                0, 0, width, mapa,
                0, mapa + linha, width, height - mapa - linha
        };
    }
}
