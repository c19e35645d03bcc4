package br.com.zenneren.car;

/** Navegação circular que também aceita deslocamentos negativos. */
public final class ChannelNavigation {
    /**
     * floorMod keeps the result in 0..size-1: step(0, -1, 5) gives 4. -1 means the list is empty.
     */
    public static int step(int current, int offset, int size) {
        return size <= 0 ? -1 : Math.floorMod(current + offset, size);
    }
}
