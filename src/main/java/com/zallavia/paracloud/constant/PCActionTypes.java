/*
 * Each constant carries a fixed int code, 1 to 3, that getActionTypeValue returns.
 */
package com.zallavia.paracloud.constant;

public enum PCActionTypes {

	AD_CREDENTIALS_CREATE(1), AD_CREDENTIALS_UPDATE(2), AD_CREDENTIALS_DELETE(3);

	private final int actionTypeValue;

	PCActionTypes(int actionTypeValue) {
		this.actionTypeValue = actionTypeValue;
	}

	public int getActionTypeValue() {
		return actionTypeValue;
	}
}
