/*
 * Holds one incentivized install from the rewards response: its install and referral timestamps,
 * both 0 until RewardParser sets them.
 */
package com.telvinix.offers.flurry;

public class FlurryReward {	
	
	private long installTime = 0;
	private long referalTime = 0;
	
	
	
	FlurryReward(){
	}	
	
	public void setInstallTime(long installTime) {
		this.installTime = installTime;
	}
	
	public void setReferalTime(long referalTime) {
		this.referalTime = referalTime;
	}

	public long getInstallTime() {
		return installTime;
	}
	
	public long getReferalTime() {
		return referalTime;
	}		
}
