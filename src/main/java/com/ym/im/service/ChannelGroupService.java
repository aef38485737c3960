/*
 * Process-wide registries of the users and staff who are online, keyed by id. Every service below
 * reads and changes these shared maps.
 */
package com.ym.im.service;

import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface ChannelGroupService {
    Map<Long, UserSocketInfo> USER_GROUP = new ConcurrentHashMap<>();
    Map<Long, StaffSocketInfo> STAFF_GROUP = new ConcurrentHashMap<>();
}
