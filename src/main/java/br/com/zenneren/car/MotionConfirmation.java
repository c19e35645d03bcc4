package br.com.zenneren.car;

/** Exige movimento sustentado: ao menos 3 amostras em 10 s, sem lacunas acima de 15 s. */
public final class MotionConfirmation {
    private int count;
    private long since = -1;
    private long last = -1;

    public boolean update(long now, boolean moving) {
        // A repeated or earlier timestamp returns false and leaves the state unchanged.
        if (now <= last) return false;
        if (!moving || (last >= 0 && now - last > 15_000)) {
            since = -1;
            count = 0;
        }
        last = now;
        if (!moving) return false;
        if (since < 0) since = now;
        count++;
        // Samples at 0, 5 and 10 s confirm; samples at 0, 1 and 2 s do not until one arrives at 10
        // s or later.
        return count >= 3 && now - since >= 10_000;
    }
}
