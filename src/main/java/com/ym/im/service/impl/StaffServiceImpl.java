/*
 * Manages staff assignment in the in-memory STAFF_GROUP and USER_GROUP maps: it picks the staff
 * with the fewest users, moves a user between staff, and lists who is online. An assignment
 * changes a StaffSocketInfo's user-id set and a UserSocketInfo's staffId together, and tells the
 * affected clients with a type-6 message.
 */
package com.ym.im.service.impl;

import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.entity.base.ResultStatus;
import com.ym.im.service.ChannelGroupService;
import com.ym.im.service.StaffService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class StaffServiceImpl implements StaffService {
    @Override
    public StaffSocketInfo getIdleStaff(Long userId) {
        //按接待用户数升序排列客服
        LinkedHashMap<Long, StaffSocketInfo> collect = ChannelGroupService.STAFF_GROUP.entrySet().stream().
                sorted(Map.Entry.comparingByValue(new Comparator<StaffSocketInfo>() {
                    @Override
                    public int compare(StaffSocketInfo o1, StaffSocketInfo o2) {
                        return Integer.valueOf(o1.getUserIds().size()).compareTo(o2.getUserIds().size());
                    }
                })).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(), (e1, e2) -> e2, LinkedHashMap::new));

        // With no staff online, the user's binding is cleared and null is returned, so callers
        // must handle a missing staff.
        if (collect.size() == 0) {
            UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(userId);
            if (userSocketInfo != null) {
                userSocketInfo.setStaffId(null);
            }
            return null;
        } else {
            //接待用户数最少的客服
            StaffSocketInfo staffSocketInfo = collect.entrySet().iterator().next().getValue();
            // The user ids are held in a set, so adding a user this staff already holds changes
            // nothing. With B chosen above, B's count goes from 1 to 2.
            staffSocketInfo.getUserIds().add(userId);
            Long staffId = staffSocketInfo.getStaffId();
            UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(userId);
            if (userSocketInfo != null) {
                userSocketInfo.setStaffId(staffId);
                userSocketInfo.getChannel().writeAndFlush(new MsgBody<>(6, new IdModel(staffId, userId)));
            }
            return staffSocketInfo;
        }
    }

    @Override
    public MsgBody forward(IdModel idModel) {
        // Both the user and the target staff must be online. Otherwise FORWARD_FAILURE is returned
        // and nothing changes.
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(idModel.getUserId());
        StaffSocketInfo staffSocketInfo = ChannelGroupService.STAFF_GROUP.get(idModel.getStaffId());
        if (staffSocketInfo != null && userSocketInfo != null) {
            //从原客服的userIds中移除该用户
            Long oldStaffId = userSocketInfo.getStaffId();
            StaffSocketInfo oldStaffSocketInfo = oldStaffId == null ? null : ChannelGroupService.STAFF_GROUP.get(oldStaffId);
            if (oldStaffSocketInfo != null) {
                oldStaffSocketInfo.getUserIds().remove(idModel.getUserId());
            }
            staffSocketInfo.getUserIds().add(idModel.getUserId());
            userSocketInfo.setStaffId(idModel.getStaffId());
            // The same type-6 message, carrying the new staff and user ids, goes to both parties.
            MsgBody<IdModel> msgBody = new MsgBody<>(6, idModel);
            userSocketInfo.getChannel().writeAndFlush(msgBody);
            staffSocketInfo.getChannel().writeAndFlush(msgBody);
            return new MsgBody<>(ResultStatus.SUCCESS.getCode());
        }
        return new MsgBody<>(ResultStatus.FORWARD_FAILURE.getCode(), ResultStatus.FORWARD_FAILURE.getMessage());
    }


    @Override
    public MsgBody getStaffList() {
        // Copies the current values, so the caller gets a list rather than the live map.
        List<StaffSocketInfo> staffs = new ArrayList<>();
        ChannelGroupService.STAFF_GROUP.forEach((k, v) -> {
            staffs.add(v);
        });
        return new MsgBody<>(ResultStatus.SUCCESS.getCode(), staffs);
    }
}
