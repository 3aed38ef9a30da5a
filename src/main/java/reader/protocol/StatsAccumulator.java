package reader.protocol;

import com.fenvevo.reader.core.pinplus.a_2;

/**
 * Running totals of the a_2 fields over every accumulated event.
 */
public class StatsAccumulator {

    private int sumA;
    private int sumB;
    private long sumC;
    private int sumD;
    private int sumE;
    private int sumF;
    private int sumG;
    private int sumH;

    public void accumulate(a_2 stats) {
        sumA += stats.a();
        sumB += stats.c();
        // Only the d() total is a long. The other totals are int and wrap on overflow.
        sumC += stats.d();
        sumD += stats.g();
        sumE += stats.f();
        sumF += stats.e();
        sumG += stats.h();
        sumH += stats.b();
    }
}
