/*
 * Holds one word's spaced-repetition state: grade, easiness, repetition and lapse counts, and the
 * last and next learning dates. A scheduler reads one instance and builds a fresh one with updated
 * values, and getIntervalDays derives the current interval from the two dates.
 */
package com.dordario.eew.scheduling;

import java.util.Date;

public class LearningData {

	private Long id;
	private Date lastLearnDate;
	private Date nextLearnDate;
	private Integer grade;
	private Float easiness;
	private Integer acqReps;
	private Integer retReps;
	private Integer lapses;
	private Integer acqRepsSinceLapse;
	private Integer retRepsSinceLapse;
	private Integer bookId;
	private Integer wordId;
    private Integer status;

	/**
	 * Defaults describe an item that was never studied: zero counts, easiness 2.5 and both dates
	 * at the same fixed instant, so getIntervalDays returns 0.
	 */
	public LearningData() {
		this.id = 0L;
		this.lastLearnDate = new Date(1262304000000L);
		this.nextLearnDate = new Date(1262304000000L);
		this.grade = 0;
		this.easiness = 2.5f;
		this.acqReps = 0;
		this.retReps = 0;
		this.lapses = 0;
		this.acqRepsSinceLapse = 0;
		this.retRepsSinceLapse = 0;
		this.bookId = 1;
		this.wordId = 1;
        this.status = 0;
	}

	public LearningData(Integer wordId, Integer bookId) {
		this();
		this.wordId = wordId;
		this.bookId = bookId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getBookId() {
		return bookId;
	}

	public void setBookId(Integer bookId) {
		this.bookId = bookId;
	}

	public Integer getWordId() {
		return wordId;
	}

	public void setWordId(Integer wordId) {
		this.wordId = wordId;
	}

	/**
	 * Flattens book and word into one number with 600 slots per book; for example book 2, word 5
	 * gives (2-1)*600+5 = 605, and book 1, word 1 gives 1.
	 */
	public Integer getGlobalIndex() {
		return (this.bookId-1)*600+this.wordId;
	}

    public Integer getStatus() {
        return status;
    }

    /**
     * Only status 1 counts as active; the default 0 and any other value do not, and a null status
     * throws NullPointerException on unboxing.
     */
    public boolean isActive() {
        return status == 1;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

	public Date getLastLearnDate() {
		return lastLearnDate;
	}

	/**
	 * Dates are set from epoch milliseconds and stored as new Date objects.
	 */
	public void setLastLearnDate(long lastLearnDate) {
		this.lastLearnDate = new Date(lastLearnDate);
	}

	public Date getNextLearnDate() {
		return nextLearnDate;
	}

	public void setNextLearnDate(long nextLearnDate) {
		this.nextLearnDate = new Date(nextLearnDate);
	}

	public Integer getGrade() {
		return grade;
	}

	public void setGrade(Integer grade) {
		this.grade = grade;
	}

	public Float getEasiness() {
		return easiness;
	}

	public void setEasiness(Float easiness) {
		this.easiness = easiness;
	}

	public Integer getAcqReps() {
		return acqReps;
	}

	public void setAcqReps(Integer acqReps) {
		this.acqReps = acqReps;
	}

	public Integer getRetReps() {
		return retReps;
	}

	public void setRetReps(Integer retReps) {
		this.retReps = retReps;
	}

	public Integer getLapses() {
		return lapses;
	}

	public void setLapses(Integer lapses) {
		this.lapses = lapses;
	}

	public Integer getAcqRepsSinceLapse() {
		return acqRepsSinceLapse;
	}

	public void setAcqRepsSinceLapse(Integer acqRepsSinceLapse) {
		this.acqRepsSinceLapse = acqRepsSinceLapse;
	}

	public Integer getRetRepsSinceLapse() {
		return retRepsSinceLapse;
	}

	public void setRetRepsSinceLapse(Integer retRepsSinceLapse) {
		this.retRepsSinceLapse = retRepsSinceLapse;
	}

	/**
	 * Fractional days from the last to the next learning date; a 36-hour gap gives 1.5, and a next
	 * date before the last gives a negative value.
	 */
	public double getIntervalDays() {
		return TimeUtil.daysBetween(getLastLearnDate(), getNextLearnDate());
	}

	@Override
	public String toString() {
		return "LearningData [id=" + id
				+ ", lastLearnDate=" + lastLearnDate
				+ ", nextLearnDate=" + nextLearnDate + ", grade=" + grade
				+ ", easiness=" + easiness + ", acqReps=" + acqReps
				+ ", retReps=" + retReps + ", lapses=" + lapses
				+ ", acqRepsSinceLapse=" + acqRepsSinceLapse
				+ ", retRepsSinceLapse=" + retRepsSinceLapse
				+ ", Word_id=" + wordId
				+ ", Book_id=" + bookId + "]";
	}
}
