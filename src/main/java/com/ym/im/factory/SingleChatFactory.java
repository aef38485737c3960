/*
 * Maps a connection type code to one of two injected ChatService beans, so socket handlers can
 * dispatch lifecycle calls without knowing which side of the chat a channel belongs to.
 */
package com.ym.im.factory;

import com.ym.im.entity.NettyConstant;
import com.ym.im.service.ChatService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SingleChatFactory {

    @Autowired
    private ChatService userSingleChatServiceImpl;

    @Autowired
    private ChatService staffSingleChatServiceImpl;


    /**
     * 根据类型获取对应的实现实例对象
     * 用于解决连接类型 type 与 对应service的映射
     * @param type 连接类类型
     * @return 对应的service，类型未知时为null
     */
    public ChatService getService(Integer type) {
        // A channel whose type attribute is missing yields null, which callers read as nothing to
        // clean up.
        if(type == null){
            return null;
        }
        switch (type) {
            case NettyConstant.CONNECT_TYPE_USER:
                return userSingleChatServiceImpl;
            case NettyConstant.CONNECT_TYPE_STAFF:
                return staffSingleChatServiceImpl;
        }
        return null;
    }
}
