/*
 * Drives SpacedScheduler.schedule through the grade rules for new and reviewed cards and checks
 * the resulting intervals, repetition counters and easiness. card builds a LearningData whose last
 * and next learn dates are placed relative to now. The scheduled interval is therefore daysAgo +
 * dueIn, and the sign of dueIn makes the card overdue or early. days rounds getIntervalDays to
 * whole days, so the few milliseconds between building a card and scheduling it don't matter. The
 * tests also check that schedule leaves the counters of the card it was given unchanged.
 */
package com.dordario.eew.scheduling;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpacedSchedulerTest {

    /**
     * Milliseconds in a day, used to turn day offsets into dates.
     */
    private static final long DAY = 86400000L;
    private final SpacedScheduler scheduler = new SpacedScheduler();

    /** A card last rated lastGrade, daysAgo days ago, due in dueIn days (negative: overdue). */
    private static LearningData card(int lastGrade, double daysAgo, double dueIn, float easiness) {
        // Word 7 of book 1, as the getWordId and getBookId checks expect.
        LearningData card = new LearningData(7, 1);
        long now = System.currentTimeMillis();
        card.setGrade(lastGrade);
        // The counters are seeded so later checks can count from them: acqReps 1 becomes 2 after
        // another wrong answer, and retReps 2 becomes 3 after a review.
        card.setAcqReps(1);
        card.setRetReps(2);
        card.setAcqRepsSinceLapse(1);
        card.setRetRepsSinceLapse(2);
        card.setEasiness(easiness);
        // For example, card(4, 10, -6, ...) has a scheduled interval of 10 - 6 = 4 days and is six
        // days overdue.
        card.setLastLearnDate(now - (long) (daysAgo * DAY));
        card.setNextLearnDate(now + (long) (dueIn * DAY));
        return card;
    }

    private static long days(LearningData card) {
        // Rounded because the dates are built from a clock reading taken before schedule runs.
        return Math.round(card.getIntervalDays());
    }

    @Test
    public void newCardsTakeTheAcquisitionIntervalOfTheirGrade() {
        LearningData fresh = new LearningData(7, 1);
        LearningData wrong = scheduler.schedule(fresh, 0, false);
        // Grade 0 on a new card gives no interval, so the card is due at once and not mastered.
        assertEquals(0, days(wrong));
        assertFalse(wrong.getNextLearnDate().after(new Date()));
        assertFalse(scheduler.isMastered(wrong));
        assertTrue(scheduler.isNew(fresh));

        LearningData hard = scheduler.schedule(fresh, 3, false);
        // Grade 3 gives three days, one acquisition repetition and the default easiness 2.5, and
        // already counts as mastered; grade 5 gives five days.
        assertEquals(3, days(hard));
        assertEquals(1, (int) hard.getAcqReps());
        assertEquals(2.5f, hard.getEasiness(), 0f);
        assertTrue(scheduler.isMastered(hard));
        assertEquals(5, days(scheduler.schedule(fresh, 5, false)));
        // The input stays as it was.
        assertEquals(0, (int) fresh.getAcqReps());
        assertEquals(7, (int) hard.getWordId());
        assertEquals(1, (int) hard.getBookId());
    }

    @Test
    public void reviewedCardsMoveByAcquisitionLapseAndRepetition() {
        // Still wrong while learning: due again at once.
        LearningData again = scheduler.schedule(card(0, 1, -1, 2.5f), 0, false);
        // A wrong answer on a card last rated 0 keeps it in acquisition: no interval, and acqReps
        // goes up from 1 to 2.
        assertEquals(0, days(again));
        assertEquals(2, (int) again.getAcqReps());
        // Learnt at last: one day.
        assertEquals(1, days(scheduler.schedule(card(0, 1, -1, 2.5f), 4, false)));
        // Forgotten: a lapse, easiness back to the default, due at once.
        LearningData lapse = scheduler.schedule(card(4, 10, -6, 1.8f), 0, false);
        // Grade 0 on a card last rated 4 counts a lapse. It adds a retention repetition (2 to 3),
        // zeroes the acquisition reps since the lapse and brings easiness 1.8 back to 2.5.
        assertEquals(0, days(lapse));
        assertEquals(1, (int) lapse.getLapses());
        assertEquals(3, (int) lapse.getRetReps());
        assertEquals(0, (int) lapse.getAcqRepsSinceLapse());
        assertEquals(2.5f, lapse.getEasiness(), 0f);
        // Remembered when overdue: the easiness moves by the grade and multiplies the interval.
        LearningData easy = scheduler.schedule(card(4, 10, -6, 2.5f), 5, false);
        // Grade 5 raises easiness from 2.5 to 2.6; the four-day scheduled interval times 2.6 is
        // 10.4, which rounds to 10.
        assertEquals(2.6f, easy.getEasiness(), 0.001f);
        assertEquals(10, days(easy));
        assertEquals(3, (int) easy.getRetReps());
        LearningData veryHard = scheduler.schedule(card(4, 10, -6, 1.35f), 2, false);
        // Grade 2 brings easiness 1.35 down to 1.3, and 4 × 1.3 = 5.2 days rounds to 5.
        assertEquals(1.3f, veryHard.getEasiness(), 0.001f);
        assertEquals(5, days(veryHard));
        // Remembered early: easiness and interval stay; two days at least.
        LearningData early = scheduler.schedule(card(4, 1, 3, 2.5f), 4, false);
        // Reviewed one day into a four-day interval with grade 4, easiness stays 2.5 and the
        // interval stays 4.
        assertEquals(2.5f, early.getEasiness(), 0f);
        assertEquals(4, days(early));
        // Here the last and next dates coincide, a scheduled interval of zero, yet the result is
        // still two days.
        assertEquals(2, days(scheduler.schedule(card(4, 0.5, -0.5, 2.5f), 4, false)));
    }
}
