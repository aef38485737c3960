/*
 * Answers staff-side questions about users. It returns the user-id list saved in Redis when a
 * staff went offline, removes a user from a staff's live set, and reports whether a user is bound
 * to someone else. The last two read and change the shared USER_GROUP and STAFF_GROUP maps.
 */
package com.ym.im.service.impl;

import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.NettyConstant;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.entity.base.ResultStatus;
import com.ym.im.service.ChannelGroupService;
import com.ym.im.service.UserService;

import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {
    private final static Logger log = LoggerFactory.getLogger(UserServiceImpl.class);
    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;

    @Override
    public MsgBody getUserList(Long staffId) {
        // The list can be read only once: a non-empty set is deleted after reading, so a second
        // call returns an empty set.
        Set userIds = redisTemplate.opsForSet().members(NettyConstant.STAFF_USERIDS_KEY + staffId);
        if (userIds.size() > 0) {
            //取出后删除
            redisTemplate.delete(NettyConstant.STAFF_USERIDS_KEY + staffId);
        }
        return new MsgBody<>(ResultStatus.SUCCESS.getCode(), userIds);
    }

    @Override
    public MsgBody deleteUserFromList(IdModel idModel) {
        StaffSocketInfo staffSocketInfo = ChannelGroupService.STAFF_GROUP.get(idModel.getStaffId());
        if (staffSocketInfo == null) {
            return new MsgBody<>(ResultStatus.REQUEST_ERROR.getCode(), ResultStatus.REQUEST_ERROR.getMessage());
        }
        // The user is removed even if they currently belong to someone else. The binding below is
        // cleared only when it points to this staff.
        staffSocketInfo.getUserIds().remove(idModel.getUserId());
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(idModel.getUserId());
        //解除用户与该客服的绑定
        if (userSocketInfo != null && idModel.getStaffId().equals(userSocketInfo.getStaffId())) {
            userSocketInfo.setStaffId(null);
        }
        return new MsgBody<>(ResultStatus.SUCCESS.getCode());
    }

    @Override
    public MsgBody checkBinding(IdModel idModel) {
        // Offline users, unbound users, and users bound to the asking staff all get SUCCESS. A
        // user bound to staff 5 and checked by staff 9 gets CHECK_FAILURE, with 5 as the data.
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(idModel.getUserId());
        if (userSocketInfo == null) {
            return new MsgBody<>(ResultStatus.SUCCESS.getCode());
        }
        if (userSocketInfo == null || !idModel.getStaffId().equals(userSocketInfo.getStaffId())) {
            if (userSocketInfo.getStaffId() != null) {
                return new MsgBody<>(ResultStatus.CHECK_FAILURE.getCode(), userSocketInfo.getStaffId());
            }
        }
        return new MsgBody<>(ResultStatus.SUCCESS.getCode());
    }
}
