/*
 * Wraps failed server requests in one checked exception type. Instances are built only through the
 * static factories, so each one carries a type code and, for HTTP status failures, the status
 * code.
 */
package com.fenrivo.app;

import java.net.SocketException;

/**
 * 应用程序异常：记录错误类型和错误码（HTTP 状态码）
 */
public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	private final static byte TYPE_NETWORK = 0x01;
	private final static byte TYPE_SOCKET = 0x02;
	private final static byte TYPE_HTTP_CODE = 0x03;
	private final static byte TYPE_HTTP_ERROR = 0x04;

	private AppException(byte type, int code, Exception excp) {
		// Type and code are kept only in the message text, e.g. http(404) gives "type=3,
		// code=404".
		super("type=" + type + ", code=" + code, excp);
	}

	/** 服务器返回非200状态 */
	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	/** HTTP 协议错误 */
	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP_ERROR, 0, e);
	}

	/** 网络错误 */
	public static AppException network(Exception e) {
		// Socket failures get their own type; every other exception passed here is a general
		// network error.
		if (e instanceof SocketException) {
			return new AppException(TYPE_SOCKET, 0, e);
		}
		return new AppException(TYPE_NETWORK, 0, e);
	}
}
