/*
 * Lists the error codes and localized messages for rejecting view-link requests built from items.
 * The leading digit groups them: 1 for request-parameter problems, 2 for permissions, 3 for
 * matching failures and 5 for internal errors. Each constant holds a code and a message, the
 * message loaded through ResManager when the enum initialises.
 */
package kd.eafc.fr.constant;

import kd.bos.dataentity.resource.ResManager;

public enum EafcViewUrlErrorType {

	/** 100001: items 参数缺失或格式错误 */
	PARAMS_INVALID("100001", ResManager.loadKDString("items参数缺失或格式错误", "EafcViewUrlErrorType_0", "eafc-fr", new Object[0])),
	/** 100002: items 数量超出限制（最多 50 条） */
	PARAMS_OVER_LIMIT("100002", ResManager.loadKDString("items数量超出限制，最多50条", "EafcViewUrlErrorType_1", "eafc-fr", new Object[0])),
	/** 100003: expireMinutes 参数格式错误 */
	EXPIRE_INVALID("100003", ResManager.loadKDString("expireMinutes参数格式错误", "EafcViewUrlErrorType_2", "eafc-fr", new Object[0])),
	/** 100004: businessType 枚举值不合法，或不允许混合类型调阅 */
	BILLTYPE_INVALID("100004",
			ResManager.loadKDString("businessType枚举值不合法或不允许混合类型调阅", "EafcViewUrlErrorType_3", "eafc-fr", new Object[0])),
	/** 100005: voucherId 未传且 orgName 缺失 */
	VOUCHER_ORG_NAME_MISSING("100005",
			ResManager.loadKDString("voucherId未传且orgName缺失", "EafcViewUrlErrorType_7", "eafc-fr", new Object[0])),

	/** 100006: voucherId 未传且 voucherNum 缺失 */
	VOUCHER_NUM_MISSING("100006",
			ResManager.loadKDString("voucherId未传且voucherNum缺失", "EafcViewUrlErrorType_8", "eafc-fr", new Object[0])),
	/** 100007: billId 未传且 orgName 缺失 */
	BILL_ORG_NAME_MISSING("100007",
			ResManager.loadKDString("billId未传且orgName缺失", "EafcViewUrlErrorType_9", "eafc-fr", new Object[0])),
	/** 100008: billId 未传且 billNo 缺失 */
	BILL_NO_MISSING("100008", ResManager.loadKDString("billId未传且billNo缺失", "EafcViewUrlErrorType_10", "eafc-fr", new Object[0])),

	/** 200001: 操作权限不足 */
	NO_PERMISSION("200001", ResManager.loadKDString("操作权限不足", "EafcViewUrlErrorType_4", "eafc-fr", new Object[0])),

	/** 300001: 全部单据匹配失败 */
	ALL_FAILED("300001", ResManager.loadKDString("全部单据匹配失败", "EafcViewUrlErrorType_5", "eafc-fr", new Object[0])),

	/** 500001: 链接生成服务异常 */
	INTERNAL_ERROR("500001", ResManager.loadKDString("链接生成服务异常", "EafcViewUrlErrorType_6", "eafc-fr", new Object[0]));

	/**
	 * Both fields are final and set only in the constructor, so each code and message stay fixed
	 * once the enum is loaded.
	 */
	private final String code;
	private final String message;

	EafcViewUrlErrorType(String code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Codes are six-digit strings rather than numbers, so compare them with equals.
	 */
	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
