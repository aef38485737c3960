/*
 * Defines the one RedisTemplate the program uses. It is registered under two bean names, so
 * injection by either name gets the same template.
 */
package com.ym.im.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
public class RedisConfig {

    /**
     * 键与哈希键按字符串存储（Long类型的Id与String.valueOf(Id)对应同一项），值保留其Java类型
     */
    @Bean(name = {"myRedisTemplate", "redisTemplate"})
    public RedisTemplate<Object, Object> myRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(redisConnectionFactory);
        // Keys are plain strings, so patterns such as "MSG: *" and "staff.userIds: *" match them
        // directly.
        template.setKeySerializer(new StringRedisSerializer());
        // The test that writes 13102L into the im.users hash, and the check that looks up a long
        // record Id in a message hash, both rely on hash keys being written in their toString
        // form.
        template.setHashKeySerializer(new GenericToStringSerializer<>(Object.class));
        // Values use Java serialization, so stored objects must be Serializable, and reading them
        // needs the same classes on the classpath.
        template.setValueSerializer(new JdkSerializationRedisSerializer());
        template.setHashValueSerializer(new JdkSerializationRedisSerializer());
        return template;
    }
}
