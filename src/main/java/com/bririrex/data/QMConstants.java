/*
 * Shared constants for payment types, order-status labels and server result codes, plus a lookup
 * that turns a result code into a user-facing message. The label arrays are indexed by code, and
 * the lookup can also broadcast a notification for one code.
 */
package com.bririrex.data;

import com.bririrex.data.extra.NotificationCenter;

public class QMConstants
{

	public static final int PAY_TYPE_ALI_PAY = 1;
	public static final int PAY_TYPE_WEIXIN = 2;
	public static final int PAY_TYPE_UNION_PAY = 3;
	public static final int PAY_TYPE_ONDELIVER_PAY = 4;
	public static final int PAY_TYPE_QINMI_PAY = 5;
	/**
	 * Entry 0 is a placeholder, so each PAY_TYPE_* code from 1 to 5 indexes its label directly;
	 * for example, PAY_TYPE[PAY_TYPE_WEIXIN] is element 2.
	 */
	public static final String[] PAY_TYPE = new String[]{"","支付宝支付","微信支付","银联支付","货到付款","代付"};
	/**
	 * Six labels indexed from 0 to 5; an order status outside that range would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] ORDER_STATUS = new String[]{"已发送给用户","用户已确认","已付款","已完成","已取消","已退款"};

	/**
	 * Negative codes are failures and zero is success. NO_DATA is the only positive code, and it
	 * still maps to a non-empty message.
	 */
	public static class RequestResultCode
	{
		public static final int PARAMETER_INVALID = -2;
		public static final int SESSION_TOKEN_ERROR = -3;
		public static final int UNKNOW_ERROR = -1;
		public static final int NO_DATA = 1;
		public static final int SUCCESS = 0;
		public static final int USER_NOT_EXIST = -101;
		public static final int USER_FORBIDDEN = -102;
		public static final int USER_REGISTER_FAIL = -103;
		public static final int USER_PASSWORD_ERROR = -104;
		public static final int USER_ALREADY_EXISTED = -105;
		public static final int COMPANY_APPLY_FAIL = -501;
		public static final int UPLOAD_CLOUD_STORE_FAIL = -201;
		public static final int ORDER_SUBMIT_FAIL = -301;
		public static final int ORDER_NOT_EXIST = -302;
		public static final int ORDER_QUERY_FAIL = -303;
		public static final int ORDER_QUREY_EXCEPTION = -304;
		public static final int ORDER_FEEDBACK_FAIL = -305;
		public static final int SMS_VERIFY_CODE_ERROR = -401;

		/**
		 * Codes not listed here keep the initial empty message, so callers cannot tell an unknown
		 * code from SUCCESS by the text alone.
		 */
		public static String getErrorMessage(int errorCode)
		{
			String errorMessage = "";
			switch (errorCode)
			{
				case NO_DATA:
					errorMessage = "没有数据";
					break;
				case SUCCESS:
					errorMessage = "";
					break;
				case UNKNOW_ERROR:
					errorMessage = "未知错误";
					break;
				case PARAMETER_INVALID:
					errorMessage = "参数错误";
					break;
				// This case has a side effect: every lookup of -3 posts "sessionTokenError"
				// through NotificationCenter. Calling this method twice for one failure posts the
				// notification twice.
				case SESSION_TOKEN_ERROR:
					errorMessage = "身份过期，请重新登录";
					NotificationCenter.getInstance()
							.postNotification(null, "sessionTokenError", null);
					break;
				case USER_NOT_EXIST:
					errorMessage = "用户不存在";
					break;
				case USER_FORBIDDEN:
					errorMessage = "用户已被封禁";
					break;
				case USER_REGISTER_FAIL:
					errorMessage = "用户注册失败";
					break;
				case USER_PASSWORD_ERROR:
					errorMessage = "用户名或密码错误";
					break;
				case USER_ALREADY_EXISTED:
					errorMessage = "该手机号已被注册";
					break;
				case COMPANY_APPLY_FAIL:
					errorMessage = "公司申请失败";
					break;
				case UPLOAD_CLOUD_STORE_FAIL:
					errorMessage = "上传失败";
					break;
				case ORDER_SUBMIT_FAIL:
					errorMessage = "订单提交失败";
					break;
				case ORDER_NOT_EXIST:
					errorMessage = "订单不存在";
					break;
				case ORDER_QUERY_FAIL:
					errorMessage = "订单查询失败";
					break;
				case ORDER_QUREY_EXCEPTION:
					errorMessage = "订单查询出错";
					break;
				case ORDER_FEEDBACK_FAIL:
					errorMessage = "评分失败";
					break;
				case SMS_VERIFY_CODE_ERROR:
					errorMessage = "验证码错误";
			}
			return errorMessage;
		}
	}

}
