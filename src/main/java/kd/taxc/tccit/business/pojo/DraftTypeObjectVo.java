/*
 * Holds twenty-four DraftTypeVo references in separate named slots, each reached only through its
 * own getter and setter pair. No field is initialised, so every slot reads as null until its
 * setter is called. Setters store the passed reference itself without any check, so a caller that
 * later changes that DraftTypeVo also changes what this object returns. The slots are independent:
 * setting one never touches another, and the accessor order in the class does not follow the field
 * order.
 */
package kd.taxc.tccit.business.pojo;

/**
 * Has only the implicit no-argument constructor, so a new instance starts with all slots empty and
 * is filled one setter at a time.
 */
public class DraftTypeObjectVo {
	
	/**
	 * Bean property names come from the accessor names, so renaming a field without also renaming
	 * its getter and setter leaves the property spelled the way the accessors spell it.
	 */
	private DraftTypeVo apportion;
	private DraftTypeVo recoupDeficit;
	private DraftTypeVo qyyh;
	private DraftTypeVo zeroratingin;
	private DraftTypeVo yjAssets;
	private DraftTypeVo yjProfits;
	private DraftTypeVo accountingProfit;
	private DraftTypeVo fbsxAccounting;
	private DraftTypeVo investIncome;
	private DraftTypeVo dmsdse;
	private DraftTypeVo fdctdywNstz;
	private DraftTypeVo fdctdywMle;
	
	private DraftTypeVo yjNontax;
	
	private DraftTypeVo yjTreduced;
    /**
     * The spelling yjAddDuduction is shared by the field, getter and setter; anything that maps by
     * bean property name relies on this exact spelling, so changing it in only one place would
     * split the property.
     */
    private DraftTypeVo yjAddDuduction;
    private DraftTypeVo yjIncred;
    private DraftTypeVo yjTechtrans;
    private DraftTypeVo assertAcce;
    private DraftTypeVo seasonalCalcDet;
    private DraftTypeVo seasonalCalcSplit;
    private DraftTypeVo jmsdMiddApitude;
    private DraftTypeVo nontaxSummaryM;
    private DraftTypeVo adjustDetail;
    private DraftTypeVo adjustRecord;
    
    /**
     * Returns null if setApportion was never called or was last called with null, so callers must
     * check before use; the same holds for every getter here.
     */
    public DraftTypeVo getApportion() {
        return apportion;
    }
    /**
     * Replaces any earlier value, and passing null clears the slot; each setter here behaves the
     * same way.
     */
    public void setApportion(DraftTypeVo apportion) {
        this.apportion = apportion;
    }
    public DraftTypeVo getRecoupDeficit() {
        return recoupDeficit;
    }
    public void setRecoupDeficit(DraftTypeVo recoupDeficit) {
        this.recoupDeficit = recoupDeficit;
    }
    public DraftTypeVo getQyyh() {
        return qyyh;
    }
    public void setQyyh(DraftTypeVo qyyh) {
        this.qyyh = qyyh;
    }
    public DraftTypeVo getZeroratingin() {
        return zeroratingin;
    }
    public void setZeroratingin(DraftTypeVo zeroratingin) {
        this.zeroratingin = zeroratingin;
    }
	public DraftTypeVo getYjAssets() {
		return yjAssets;
	}
	public void setYjAssets(DraftTypeVo yjAssets) {
		this.yjAssets = yjAssets;
	}
	public DraftTypeVo getYjProfits() {
		return yjProfits;
	}
	public void setYjProfits(DraftTypeVo yjProfits) {
		this.yjProfits = yjProfits;
	}
	public DraftTypeVo getFdctdywNstz() {
		return fdctdywNstz;
	}
	public void setFdctdywNstz(DraftTypeVo fdctdywNstz) {
		this.fdctdywNstz = fdctdywNstz;
	}
	public DraftTypeVo getFdctdywMle() {
		return fdctdywMle;
	}
	public void setFdctdywMle(DraftTypeVo fdctdywMle) {
		this.fdctdywMle = fdctdywMle;
	}
    public DraftTypeVo getYjNontax() {
        return yjNontax;
    }
    public void setYjNontax(DraftTypeVo yjNontax) {
        this.yjNontax = yjNontax;
    }
    public DraftTypeVo getYjTreduced() {
        return yjTreduced;
    }
    public void setYjTreduced(DraftTypeVo yjTreduced) {
        this.yjTreduced = yjTreduced;
    }
    public DraftTypeVo getYjAddDuduction() {
        return yjAddDuduction;
    }
    public void setYjAddDuduction(DraftTypeVo yjAddDuduction) {
        this.yjAddDuduction = yjAddDuduction;
    }
    public DraftTypeVo getYjIncred() {
        return yjIncred;
    }
    public void setYjIncred(DraftTypeVo yjIncred) {
        this.yjIncred = yjIncred;
    }
    public DraftTypeVo getYjTechtrans() {
        return yjTechtrans;
    }
    public void setYjTechtrans(DraftTypeVo yjTechtrans) {
        this.yjTechtrans = yjTechtrans;
    }
    public DraftTypeVo getAssertAcce() {
        return assertAcce;
    }
    public void setAssertAcce(DraftTypeVo assertAcce) {
        this.assertAcce = assertAcce;
    }
    /**
     * adjustDetail and adjustRecord are separate slots even though their accessors sit apart, so
     * setting one leaves the other unchanged.
     */
    public DraftTypeVo getAdjustDetail() {
		return adjustDetail;
	}
	public void setAdjustDetail(DraftTypeVo adjustDetail) {
		this.adjustDetail = adjustDetail;
	}
	public DraftTypeVo getSeasonalCalcDet() {
        return seasonalCalcDet;
    }
    public void setSeasonalCalcDet(DraftTypeVo seasonalCalcDet) {
        this.seasonalCalcDet = seasonalCalcDet;
    }
    public DraftTypeVo getJmsdMiddApitude() {
        return jmsdMiddApitude;
    }
    public void setJmsdMiddApitude(DraftTypeVo jmsdMiddApitude) {
        this.jmsdMiddApitude = jmsdMiddApitude;
    }
    public DraftTypeVo getNontaxSummaryM() {
        return nontaxSummaryM;
    }
    public void setNontaxSummaryM(DraftTypeVo nontaxSummaryM) {
        this.nontaxSummaryM = nontaxSummaryM;
    }
    public DraftTypeVo getAdjustRecord() {
        return adjustRecord;
    }
    public void setAdjustRecord(DraftTypeVo adjustRecord) {
        this.adjustRecord = adjustRecord;
    }
    public DraftTypeVo getSeasonalCalcSplit() {
        return seasonalCalcSplit;
    }
    public void setSeasonalCalcSplit(DraftTypeVo seasonalCalcSplit) {
        this.seasonalCalcSplit = seasonalCalcSplit;
    }
	public DraftTypeVo getAccountingProfit() {
		return accountingProfit;
	}
	public void setAccountingProfit(DraftTypeVo accountingProfit) {
		this.accountingProfit = accountingProfit;
	}
	public DraftTypeVo getFbsxAccounting() {
		return fbsxAccounting;
	}
	public void setFbsxAccounting(DraftTypeVo fbsxAccounting) {
		this.fbsxAccounting = fbsxAccounting;
	}
	public DraftTypeVo getInvestIncome() {
		return investIncome;
	}
	public void setInvestIncome(DraftTypeVo investIncome) {
		this.investIncome = investIncome;
	}
	/**
	 * Last accessor pair; with it, each of the twenty-four fields has exactly one getter and one
	 * setter and no other way in.
	 */
	public DraftTypeVo getDmsdse() {
		return dmsdse;
	}
	public void setDmsdse(DraftTypeVo dmsdse) {
		this.dmsdse = dmsdse;
	}
}
