/*
 * Staff-side operations: assign the least-busy staff to a user, move a user to another staff, and
 * list the staff who are online.
 */
package com.ym.im.service;

import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.StaffSocketInfo;

public interface StaffService {
    StaffSocketInfo getIdleStaff(Long userId);

    MsgBody forward(IdModel idModel);

    MsgBody getStaffList();
}
