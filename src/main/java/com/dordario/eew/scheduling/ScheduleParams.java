package com.dordario.eew.scheduling;

/**
 * All values are static and shared by every instance. The arrays are indexed by grade, so a grade
 * outside 0 to 5 throws ArrayIndexOutOfBoundsException.
 */
public class ScheduleParams {

	// base interval used for newly learned items
	private static float acqIntervals[] = { 0, 0, 1, 3, 4, 5 };

	// minimum interval in days, also the pass threshold for a grade
	private static float retentionThreshold = 0.9f;

	// interval used when an item leaves the acquisition phase
	private static float retIntervals[] = { 0, 0, 1, 1, 1, 1 };

	// learning difficulty
	private static float defaultEasiness = 2.5f;
	private static float minEasiness = 1.3f;
	/**
	 * Grades 4, 0 and 1 leave easiness unchanged.
	 */
	private static float easinessDeltas[] = { 0, 0, -0.16f, -0.14f, 0, 0.10f };

	// randomization of scheduled repetition dates
	private static boolean jitterEnabled = true;

	public float getAcqInterval(int pos) {
		return acqIntervals[pos];
	}

	public float getRetentionThreshold() {
		return retentionThreshold;
	}

	public float getRetInterval(int pos) {
		return retIntervals[pos];
	}

	public float getDefaultEasiness() {
		return defaultEasiness;
	}

	public float getMinEasiness() {
		return minEasiness;
	}

	public float getEasinessDelta(int pos) {
		return easinessDeltas[pos];
	}

	public boolean isJitterEnabled() {
		return jitterEnabled;
	}
}
