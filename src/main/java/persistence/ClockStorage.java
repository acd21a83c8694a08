package persistence;

import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import vectorclock.VectorClock;

/**
 * A node's vector clocks, by primary key.
 */
@Singleton
public class ClockStorage extends ConcurrentHashMap<String, VectorClock> {
}
