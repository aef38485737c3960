/*
 * Chat message record with Lombok-generated accessors whose setters return this, allowing chained
 * calls. Validation groups choose which fields are checked at each stage. Default checks every
 * constrained field. The save group checks the id, userId, msgType, sendReceive, scope, sendTime
 * and createTime fields. The send group checks only msgType and sendTime, the receive group only
 * receiveTime, and the staff-send group only userId.
 */
package com.ym.im.entity;

import com.ym.im.validation.group.ChatRecordReceiveGroup;
import com.ym.im.validation.group.ChatRecordSaveGroup;
import com.ym.im.validation.group.ChatRecordSendGroup;
import com.ym.im.validation.group.StaffSendGroup;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.groups.Default;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 聊天记录
 *
 */
@Data
@Accessors(chain = true)
public class ChatRecord implements Serializable {

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 发送标识
	 */
	@ApiModelProperty("以用户为第一人称：发送")
	public static final int SEND = 0;

	/**
	 * 接收标识
	 */
	@ApiModelProperty("以用户为第一人称：接收")
	public static final int RECEIVE = 1;

	@NotNull(message = "{error.chat_id_empty}", groups = { Default.class, ChatRecordSaveGroup.class })
	@Positive(message = "{error.chat_id_greater_than_zero}", groups = { Default.class, ChatRecordSaveGroup.class })
	private Long id;

	@NotNull(message = "{error.user_id_empty}", groups = { Default.class, ChatRecordSaveGroup.class,
			StaffSendGroup.class })
	@Positive(message = "{error.user_id_greater_than_zero}", groups = { Default.class, ChatRecordSaveGroup.class,
			StaffSendGroup.class })
	@ApiModelProperty("用户Id")
	private Long userId;

	/**
	 * The staff id is checked only in the Default group, so a record validated with the save or
	 * send groups may have no staff.
	 */
	@NotNull(message = "{error.staff_id_empty}", groups = { Default.class })
	@Positive(message = "{error.staff_id_greater_than_zero}", groups = { Default.class })
	@ApiModelProperty("员工（客服）Id")
	private Long staffId;

	@NotNull(message = "{error.chat_msg_type_empty}", groups = { Default.class, ChatRecordSaveGroup.class,
			ChatRecordSendGroup.class })
	@ApiModelProperty("消息类型：1、聊天信息，2、PDF")
	private Integer msgType;

	/**
	 * No constraint applies to msgInfo, so it may be null or empty in every group.
	 */
	@ApiModelProperty("信息内容：msg_type为聊天信息时为聊天内容，msg_type为PDF时为下载地址")
	private String msgInfo;

	@Min(value = 0, message = "{error.chat_send_receive}", groups = { Default.class, ChatRecordSaveGroup.class })
	@Max(value = 1, message = "{error.chat_send_receive}", groups = { Default.class, ChatRecordSaveGroup.class })
	@ApiModelProperty("收或发（以用户为第一人称,0:用户 1:客服）")
	private Integer sendReceive;

	/**
	 * The default of 0 lies within the allowed range of 0 to 2, so a record that never sets scope
	 * passes validation.
	 */
	@Min(value = 0, message = "{error.chat_scope}", groups = { Default.class, ChatRecordSaveGroup.class })
	@Max(value = 2, message = "{error.chat_scope}", groups = { Default.class, ChatRecordSaveGroup.class })
	@ApiModelProperty("内容范围: 1、机票，2、酒店等")
	private Integer scope = 0;

	/**
	 * Starts at 0 and carries no constraint.
	 */
	@ApiModelProperty("重试次数")
	private Integer retryCount = 0;

	@NotNull(message = "{error.chat_send_time_empty}", groups = { Default.class, ChatRecordSaveGroup.class,
			ChatRecordSendGroup.class })
	@ApiModelProperty("发送时间（前端设置）")
	private Date sendTime;

	/**
	 * Only Default and the receive group require this value, so a record checked with the save
	 * group can still lack a receive time.
	 */
	@NotNull(message = "{error.chat_receive_time_empty}", groups = { Default.class, ChatRecordReceiveGroup.class })
	@ApiModelProperty("接收时间（前端设置）")
	private Date receiveTime;

	@NotNull(message = "{error.chat_create_time_empty}", groups = { Default.class, ChatRecordSaveGroup.class })
	@ApiModelProperty("创建时间（服务端设置）")
	private Date createTime;

	/**
	 * Only the Default group requires this value, so save-group validation accepts a record
	 * without a modify time.
	 */
	@NotNull(message = "{error.chat_modify_time_empty}", groups = { Default.class })
	@ApiModelProperty("修改时间（服务端设置）")
	private Date modifyTime;

}
