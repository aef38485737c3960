/*
 * Staff connection state: the staff Id and the set of user Ids bound to that staff. Equality also
 * compares the inherited token and channel.
 */
package com.ym.im.entity;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 客服连接信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class StaffSocketInfo extends BaseSocketInfo {

    private static final long serialVersionUID = 1L;

    private Long staffId;

    private Set<Long> userIds;
}
