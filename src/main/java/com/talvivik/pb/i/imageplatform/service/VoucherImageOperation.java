/*
 * Pairs a VoucherImage with an int operation code, held in plain fields; nothing here limits which
 * operation values are allowed.
 */
package com.talvivik.pb.i.imageplatform.service;

public class VoucherImageOperation {
	private VoucherImage voucherImage;
	private int operation;
	
	public VoucherImageOperation(){
		
	}
	
	public VoucherImage getVoucherImage() {
		return voucherImage;
	}
	public void setVoucherImage(VoucherImage voucherImage) {
		this.voucherImage = voucherImage;
	}
	public int getOperation() {
		return operation;
	}
	public void setOperation(int operation) {
		this.operation = operation;
	}
}
