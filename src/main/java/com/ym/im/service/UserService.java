/*
 * User-side operations that a staff member calls: read their user list, drop a user, and check a
 * user's binding.
 */
package com.ym.im.service;

import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;

public interface UserService {
    MsgBody getUserList(Long staffId);

    MsgBody deleteUserFromList(IdModel idModel);

    MsgBody checkBinding(IdModel idModel);
}
