/*
 * A device error that carries a numeric code plus optional details: remaining attempts, a vendor
 * error code, and vendor and product names. getMessage appends a suffix built from whichever of
 * these apply. The copy constructor carries over every detail.
 */
package com.melrinia.security.token;

import com.melrinia.security.KeyStorageException;

/**
 * Ошибка устройства.
 */
public class DeviceException extends KeyStorageException {
	private static final long serialVersionUID = 8195072778849957934L;

	/**
	 * -1 means no vendor code was given. Only the four-argument constructor sets it.
	 */
	private int deviceCode = -1;
	private String vendorName = "";
	private String productName = "";
	/**
	 * -1 marks "not set". getSuffix checks for this value before appending attempts.
	 */
	private int remainedAttempts = -1;

	public DeviceException(int code) {
		super(code);
	}
	
	public DeviceException(int code, int remainedAttempts) {
		super(code);
		this.remainedAttempts = remainedAttempts;
	}

	/**
	 * @param code код ошибки
	 * @param deviceCode код ошибки по вендору
	 * @param vendorName имя вендора
	 * @param productName имя продукта
	 */
	public DeviceException(int code, int deviceCode, String vendorName, String productName) {
		super(code);
		this.deviceCode = deviceCode;
		this.vendorName = vendorName;
		this.productName = productName;
	}
	
	public DeviceException(DeviceException de) {
		super(de.getCode());
		this.remainedAttempts = de.remainedAttempts;
		this.deviceCode = de.deviceCode;
		this.vendorName = de.vendorName;
		this.productName = de.productName;
	}
	
	public int getDeviceCode() {
		return deviceCode;
	}
	
	public String getVendorName() {
		return vendorName;
	}

	public String getProductName() {
		return productName;
	}

	public boolean isBlockedPIN() {
		return getCode() == 208;
	}

	public boolean isBlockedPUK() {
		return getCode() == 209;
	}

	public String getSuffix() {
		String suffix = "";
		// A known attempt count wins over vendor details. Example: remainedAttempts 3 gives the
		// suffix " 3" whatever the code. Vendor details appear only for code 213 when no count is
		// set.
		if(remainedAttempts != -1){
			suffix = " "+remainedAttempts;
		}else if (this.getCode() == 213) {
			suffix = " Vendor: "+vendorName+". Device: "+productName+". Code: "+deviceCode+".";
		}
		return suffix;
	}
	
	public String getMessage() {
		return super.getMessage() + getSuffix();
	}
	
}
