/*
 * Shared constants for the Netty WebSocket server. They cover the channel AttributeKeys used for
 * per-connection state (id, type, staff, token, col) and the connection type codes. They also hold
 * the path segments and query parameter names, size and thread limits, key prefixes, and the retry
 * limit. AttributeKey.valueOf returns the same key for the same name everywhere in the JVM, so
 * these names are shared with any other code that uses them. CONNECT_TYPE maps a path segment to
 * its type code.
 */
package com.ym.im.entity;

import io.netty.util.AttributeKey;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务使用的常量
 *
 */
public class NettyConstant {
	/**
	 * 连接ID
	 */
	public static final AttributeKey<Long> ID = AttributeKey.valueOf("id");

	/**
	 * 0： 表示app连接 1：表示web连接
	 */
	public static final AttributeKey<Integer> TYPE = AttributeKey.valueOf("type");

	/**
	 * 客服ID
	 */
	public static final AttributeKey<Long> STAFF_ID = AttributeKey.valueOf("staff");

	/**
	 * token
	 */
	public static final AttributeKey<String> TOKEN_INFO = AttributeKey.valueOf("token");

	/**
	 * col
	 */
	public static final AttributeKey<String> COL_INFO = AttributeKey.valueOf("col");

	/**
	 * 普通用户标识
	 */
	public static final int CONNECT_TYPE_USER = 0;

	/**
	 * 客服标识
	 */
	public static final int CONNECT_TYPE_STAFF = 1;

	/**
	 * 建立连接路径
	 */
	public static final String WS = "/ws";

	/**
	 * 用户WS路径
	 */
	public static final String USER_WS = "app";

	/**
	 * 客服WS路径
	 */
	public static final String STAFF_WS = "web";

	/**
	 * 获取令牌token值参数名称
	 */
	public static final String TOKEN = "token";

	/**
	 * 获取col值参数名称
	 */
	public static final String COL = "col";

	/**
	 * 最大处理线程
	 */
	public static final Integer MAX_THREADS = 1024;

	/**
	 * 解码最大长度
	 */
	public static final Integer MAX_FRAME_LENGTH = 65535;

	/**
	 * 获取信息前缀
	 */
	public final static String MSG_KEY = "MSG: ";

	/**
	 * 当前客服的用户列表key值
	 */
	public final static String STAFF_USERIDS_KEY = "staff.userIds: ";

	/**
	 * 当前用户
	 */
	public final static String IM_USERS = "im.users";

	/**
	 * 最大重试次数
	 */
	public final static Integer RETRY_COUNT = 3;

	/**
	 * 标识类型
	 */
	public static final Map<String, Integer> CONNECT_TYPE = new HashMap<String, Integer>() {
		{
			// The double-brace initializer builds a mutable anonymous HashMap shared by all
			// callers. "app" maps to 0; a lookup with any segment other than the two entered here
			// returns null.
			put(NettyConstant.USER_WS, CONNECT_TYPE_USER);
			// "web" maps to 1, the staff connection code.
			put(NettyConstant.STAFF_WS, CONNECT_TYPE_STAFF);
		}
	};

}
