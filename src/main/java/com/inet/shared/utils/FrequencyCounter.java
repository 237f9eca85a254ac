/*
 * Counts events in a sliding time window split into precision buckets. Increments go to the atomic
 * recentCount, advance shifts each finished bucket into the array, and total holds the sum of the
 * buckets. getCount adds the open bucket and subtracts the part of the oldest bucket that has
 * already slid out.
 */
package com.inet.shared.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FrequencyCounter {

    private final long               interval;

    private final int[]              buckets;

    private final AtomicInteger      recentCount = new AtomicInteger();

    private long                     windowStart;

    private int                      total;

    private long                     lastTime;

    public FrequencyCounter( long interval, TimeUnit unit ) {
        this(interval, unit, 16);
    }

    public FrequencyCounter( long interval, TimeUnit unit, int precision ) {
        this.interval = unit.toMillis(interval);
        if( this.interval <= 0 ) {
            throw new IllegalArgumentException( "Interval mus be a positive value:" + interval );
        }

        buckets = new int[precision];
        lastTime = now();
        // The window ends now, so the first bucket starts at construction.
        windowStart = lastTime - this.interval;
    }

    public void increment() {
        lastTime = now();
        advance( lastTime );
        recentCount.incrementAndGet();
    }

    public long getLastTime() {
        return lastTime;
    }

    public int getCount() {
        long now = now();
        advance( now );

        // Share of a bucket length the open bucket has run: 40 ms into a 100 ms bucket gives 0.4,
        // so 10 in buckets[0] lowers the count by 4.
        double estimationOffset = (double)( ( ( now - windowStart ) - interval ) * buckets.length ) / interval;
        int oldEstimation = (int)( buckets[0] * estimationOffset );
        return total + recentCount.get() - oldEstimation;
    }

    private void advance( long now ) {
        long timeDetla = ( now - windowStart ) - interval;
        // Time past the window end is how long the open bucket has run; past one bucket length,
        // for example 100 ms for 1600 ms and 16 buckets, the buckets shift. A precision of 0
        // throws ArithmeticException here.
        if( timeDetla > interval / buckets.length ) {
            synchronized( buckets ) {
                int bucketLength = buckets.length - 1;
                long bucketInterval = interval / ( bucketLength + 1 );
                outer: while( ( now - windowStart ) - interval > bucketInterval ) {
                    int recent = recentCount.getAndSet( 0 );
                    // When nothing has been counted, the window jumps to now instead of shifting
                    // empty buckets one at a time.
                    if( ( total | recent ) == 0 ) {
                        windowStart = now - interval;
                        break outer;
                    }
                    total = total + recent - buckets[0];
                    System.arraycopy( buckets, 1, buckets, 0, bucketLength );
                    buckets[bucketLength] = recent;
                    windowStart += bucketInterval;
                }
            }
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }
}
