/*
 * Plain holder for the fields a purchase verification returns.
 */
package app.billing;

public class PurchaseInfo {
	public String error;
	public boolean success, shouldConsume;
	public String token;
	public long startTime, endTime;
	public int quantity;
	
}
