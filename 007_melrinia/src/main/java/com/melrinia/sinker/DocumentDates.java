/*
 * Plain data holder for nine dates and four boolean flags that record transition dates, with a
 * getter and setter for each and no other logic. Every date starts as null and every flag as
 * false, whether or not the field has an explicit initializer.
 */
package com.melrinia.sinker;

import java.util.Date;

/**
 * бин для хранения дат переходов
 */
public class DocumentDates {
    private Date firstDate  = null;
    private boolean firstFlag    = false;
    private Date secondDate = null;
    private Date thirdDate = null;
    private boolean secondFlag = false;
    private Date fourthDate = null;
    private Date fifthDate = null;
	private boolean thirdFlag = false;
	/**
	 * These fields rely on Java defaults, null for Date and false for boolean, which match the
	 * explicit initializers above.
	 */
	private Date sixthDate;
	private Date seventhDate;
	private boolean fourthFlag;
	private Date eighthDate;
	private Date ninthDate;

	/**
	 * Setters store the given Date reference as is, so a caller who later changes that Date object
	 * changes the value held here too.
	 */
	public void setFirstFlag(boolean f) {
        firstFlag = f;
    }
    public void setSecondDate(Date d) {
        secondDate = d;
    }
    public void setThirdDate(Date d) {
        thirdDate = d;
    }
    
    
    
    public boolean isFirstFlag() {
        return firstFlag;
    }
    public Date getSecondDate() {
        return secondDate;
    }
    public Date getThirdDate() {
        return thirdDate;
    }
    public Date getFirstDate() {
        return firstDate;
    }
    public void setFirstDate(Date d) {
        firstDate = d;
    }

	public Date getFourthDate() {
		return fourthDate;
	}

	public void setFourthDate(Date fourthDate) {
		this.fourthDate = fourthDate;
	}

    public Date getFifthDate()
    {
        return fifthDate;
    }

    public void setFifthDate(Date fifthDate)
    {
        this.fifthDate = fifthDate;
    }

	public boolean isSecondFlag() {
		return secondFlag;
	}

	public void setSecondFlag(boolean secondFlag) {
		this.secondFlag = secondFlag;
	}

	public boolean isThirdFlag( ) {
		return thirdFlag;
	}

	public void setThirdFlag(boolean thirdFlag) {
		this.thirdFlag = thirdFlag;
	}

	public Date getSixthDate() {
		return sixthDate;
	}

	public void setSixthDate(Date sixthDate) {
		this.sixthDate = sixthDate;
	}

	public Date getSeventhDate()
    {
        return seventhDate;
    }

    public void setSeventhDate(Date seventhDate)
    {
        this.seventhDate = seventhDate;
    }

	public boolean isFourthFlag() {
		return fourthFlag;
	}

	public void setFourthFlag(boolean fourthFlag) {
		this.fourthFlag = fourthFlag;
	}

	public Date getEighthDate() {
		return eighthDate;
	}

	public void setEighthDate(Date eighthDate) {
		this.eighthDate = eighthDate;
	}

	public Date getNinthDate() {
		return ninthDate;
	}

	public void setNinthDate(Date ninthDate) {
		this.ninthDate = ninthDate;
	}
}
