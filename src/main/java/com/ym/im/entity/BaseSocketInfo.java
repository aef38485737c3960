/*
 * Connection state shared by users and staff: the token and the live Netty channel.
 */
package com.ym.im.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.Serializable;

import lombok.Data;

/**
 * 连接信息
 */
@Data
public class BaseSocketInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String token;

    /**
     * Left out of both Json and Java serialization, so copies sent over REST or stored elsewhere
     * carry no channel.
     */
    @JsonIgnore
    private transient NioSocketChannel channel;
}
