/*
 * Pairs server result codes with user-facing messages and turns a numeric code into its message by
 * linear search.
 */
package com.brirenix.common;

public enum RescodeEnum {

	/**
	 * Codes mirror the int constants in RescodeType, though each side has entries the other lacks,
	 * e.g. 10410 here and 10021 there.
	 */
	ERROR_REQ(-3, "网络错误或服务器错误"), BAD_REQ_PARAM(-2, "参数错误"), SYS_BUSY(-1, "服务器忙，稍后再试"), SUCCESS(0, "请求成功"), AUTH_TOKEN_FAIL(
			10001, "token错误"), AUTH_TOKEN_MISSING(10002, "token丢失"), BABY_NO_PERMISSION(
			10003, "没有该宝宝的权限"), TIMELINE_NO_PHOTO_VALID(10101, "动态中没有有效的照片视频"), PHOTO_ALREADY_EXIST(
			10201, "图片或视频已存在"), INVITE_CODE_ERROR(20001, "邀请码错误"), INVITE_CODE_EXPIRED(20002,
			"邀请码已过期"), BAD_PLATFORM(30001, "平台错误"), ACCESS_TOKEN_FAIL(30002,
			"access_token错误"), PHOTO_NOT_EXIST(10301, "图片或视频不存在"), RELATION_ALREADY_EXIST(
			10402, "该亲友已存在"), BABY_TOO_MANY(10401, "宝宝太多"), MOBILE_VERIFY_TOO_FAST(10005,
			"验证码请求过于频繁"), MOBILE_CODE_NOT_EXIST(10006, "验证码不存在"), MOBILE_CODE_EXPIRED(
			10007, "验证码已过期"), MOBILE_CODE_INCORRECT(10008, "验证码错误"), PHOTO_DELETE_NO_PERMISSION(
			10010, "没有删除权限"), COMMENT_NOT_EXIST(10503, "评论不存在"), NO_PERMISSION_TO_MODIFY_COMMENT(
			10504, "没有更改该评论的权限"), TIMELINE_NOT_EXIT(10102, "动态不存在"), DIARY_NOT_EXIT(
			10601, "日记不存在"), NO_PERMISSION_TO_MODIFY_DIARY(10602, "没有更改日记的权限"), 
			NO_PERMISSION_TO_MODIFY_RELATION(10408, "没有修改家人关系的权限"), USER_RELATION_ALREADY_EXIST(
			10409, "宝宝的该亲友已存在"), RELATION_REMARK_TOO_LONG(10407, "亲友名称过长"), USER_RELATION_NOT_EXIST(
			10403, "宝宝没有该亲友"), UNIQ_RELATION_AREADY_EXIST(10402, "该亲友关系唯一并且已存在"), OTHER_RELATION_REMARK_ALREADY_EXIST(
			10406, "宝宝已有相同名称的亲友了"), NO_CREATOR_PERMISSION(10410, "不是宝宝创建者，没有权限"), OTHER_RELATIVE_EXIST_YET(10411, "尚存在其他家人，不能删除"), CAN_NOT_DELETE_THE_LAST_BABY(10412, "仅有一个宝宝，不允许删除");

	private int rescode;

	private String msg;

	private RescodeEnum(int rescode, String msg) {
		this.rescode = rescode;
		this.msg = msg;
	}

	/**
	 * Scans values() in declaration order and returns the first match. So 10402, declared for both
	 * RELATION_ALREADY_EXIST and UNIQ_RELATION_AREADY_EXIST, yields RELATION_ALREADY_EXIST's
	 * message. Codes with no constant, e.g. 10021, return a generic prefix followed by the number,
	 * so the result is never null.
	 */
	public static String getMsg(int rcode) {
		for (RescodeEnum t : RescodeEnum.values()) {
			if (rcode == t.rescode) {
				return t.msg;
			}
		}
		return "错误码"+rcode;
	}
}
