/*
 * Computes the learning state after one graded repetition and classifies items as new or mastered.
 */
package com.dordario.eew.scheduling;

public interface Scheduler {
	LearningData schedule(LearningData input, int grade, boolean useJitter);
	boolean isMastered(LearningData item);
	boolean isNew(LearningData item);
}
