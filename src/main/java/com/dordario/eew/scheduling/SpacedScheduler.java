/*
 * Turns a grade for one repetition into a new LearningData. The previous and the new grade each
 * count as passing or failing through ScheduleParams, and that pair picks a case that updates
 * counters, easiness and the interval in days. Optional jitter is then added, and the next date is
 * set that many rounded days after today's normalized date. The input object is only read, never
 * changed.
 */
package com.dordario.eew.scheduling;

import com.dordario.eew.util.DateUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class SpacedScheduler implements Scheduler {

	private ScheduleParams params = new ScheduleParams();

	@Override
	public LearningData schedule(LearningData input, int grade, boolean useJitter) {
		Date today = new Date();
		double daysSinceLastRep = TimeUtil.daysBetween(input.getLastLearnDate(), today);
		double interval = input.getIntervalDays();

		int lastGrade = input.getGrade();
		int lapses = input.getLapses();
		int acqReps = input.getAcqReps();
		int retReps = input.getRetReps();
		int acqRepsSinceLapse = input.getAcqRepsSinceLapse();
		int retRepsSinceLapse = input.getRetRepsSinceLapse();
		float easiness = input.getEasiness();

		// count reviews sooner than the threshold as the threshold
		if (daysSinceLastRep <= params.getRetentionThreshold()) {
			daysSinceLastRep = params.getRetentionThreshold();
		}

		// A never-repeated item takes its first interval straight from the grade, for example
		// grade 3 schedules it 3 days out, and it starts at the default easiness.
		if (acqReps == 0) {
			// new item
			easiness = params.getDefaultEasiness();
			interval = params.getAcqInterval(grade);
			acqReps += 1;
			acqRepsSinceLapse = 1;
		} else if (!isPassingGrade(lastGrade, false) && !isPassingGrade(grade, false)) {
			// still in acquisition
			acqReps += 1;
			acqRepsSinceLapse += 1;
			interval = 0;
		} else if (!isPassingGrade(lastGrade, false) && isPassingGrade(grade, false)) {
			// acq --> rec
			acqReps += 1;
			acqRepsSinceLapse += 1;
			interval = params.getRetInterval(grade);
		} else if (isPassingGrade(lastGrade, false) && !isPassingGrade(grade, false)) {
			// lapsed item
			retReps += 1;
			lapses += 1;
			easiness = params.getDefaultEasiness();
			interval = 0;
			acqRepsSinceLapse = 0;
			retRepsSinceLapse = 0;
		} else if (isPassingGrade(lastGrade, false) && isPassingGrade(grade, false)) {
			// successful repetition
			retReps += 1;
			retRepsSinceLapse += 1;

			// Easiness and interval change only when the review is not early. With a stored
			// interval of 4, 5 days elapsed and grade 5, easiness becomes 2.6 and the interval
			// 4*2.6 = 10.4; with exactly 4 days elapsed, 4*2.6 = 10.4 also beats 4.
			if (daysSinceLastRep >= interval) {
				easiness += params.getEasinessDelta(grade);
				// Rounding to two decimals keeps float error from building up across repetitions,
				// so 2.5 - 0.14 stays 2.36.
				easiness = Float
					.valueOf(String.format(Locale.ENGLISH, "%.2f", easiness));

				if (easiness < params.getMinEasiness())
					easiness = params.getMinEasiness();

				// an overdue item may use the current interval if more
				// appropriate
				if (daysSinceLastRep > interval) {
					interval *= easiness;
				} else {
					double nextInterval = daysSinceLastRep * easiness;
					if (nextInterval > interval) {
						interval = nextInterval;
					}
				}
			}

			if (interval <= params.getRetentionThreshold()) {
				interval = params.getRetentionThreshold();
			}

			// minimum interval
			if (interval < 2)
				interval = 2;
		} else {
			interval = 0;
		}

		// Jitter grows with the interval: none up to 0.9 days, 0 to +1 below 2 days, ±1 up to 10,
		// ±3 up to 60 and ±5% beyond, so 10.4 days can land anywhere from 7.4 to 13.4 before
		// rounding.
		if (useJitter && params.isJitterEnabled()) {
			interval += randomJitter(interval);
		}

		today = TimeUtil.normalizeDate(today);

		// Every field except status is set on the copy, so status keeps the constructor default of
		// 0.
		LearningData output = new LearningData();

		output.setId(input.getId());
		output.setWordId(input.getWordId());
		output.setBookId(input.getBookId());
		output.setEasiness(easiness);
		output.setGrade(grade);
		output.setLapses(lapses);
		output.setAcqReps(acqReps);
		output.setAcqRepsSinceLapse(acqRepsSinceLapse);
		output.setRetReps(retReps);
		output.setRetRepsSinceLapse(retRepsSinceLapse);
		output.setLastLearnDate(today.getTime());
		output.setNextLearnDate(DateUtils.addDays(today, (int) Math.round(interval)).getTime());

		return output;
	}

	@Override
	public boolean isMastered(LearningData item) {
		return !isNew(item) && (item.getGrade() >= 2);
	}

	@Override
	public boolean isNew(LearningData item) {
		return item.getAcqReps() == 0;
	}

	private boolean isPassingGrade(int grade, boolean isInLearningPhase) {
		boolean passes = true;

		if (isInLearningPhase)
			passes = params.getAcqInterval(grade) >= params.getRetentionThreshold();
		else
			passes = params.getRetInterval(grade) >= params.getRetentionThreshold();

		return passes;
	}

	private double randomJitter(double interval) {
		double jitter = 0.0;

		if (interval <= params.getRetentionThreshold())
			jitter = 0;
		else if (interval <= 1.99999)
			jitter = randomBetween(0.0, 1.0);
		else if (interval <= 10)
			jitter = randomBetween(-1.0, 1.0);
		else if (interval <= 60)
			jitter = randomBetween(-3.0, 3.0);
		else
			jitter = randomBetween(-0.05 * interval, 0.05 * interval); // between -5%
		// and 5%

		return jitter;
	}

	private double randomBetween(double min, double max) {
		return min + new Random().nextDouble() * (max - min);
	}
}
