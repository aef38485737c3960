/*
 * Writes chat records to the chat_record table with plain JdbcTemplate SQL. insertSelective builds
 * an INSERT from only the non-null fields and stores the database-generated key back into the
 * record. updateReceiveTime sets the two time columns by Id.
 */
package com.ym.im.service.impl;

import com.ym.im.entity.ChatRecord;
import com.ym.im.service.ChatRecordService;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

@Service
public class ChatRecordServiceImpl implements ChatRecordService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public int insertSelective(ChatRecord record) {
        // LinkedHashMap keeps column order equal to value order, so each placeholder lines up with
        // its value.
        Map<String, Object> columns = new LinkedHashMap<>();
        columns.put("id", record.getId());
        columns.put("user_id", record.getUserId());
        columns.put("staff_id", record.getStaffId());
        columns.put("msg_type", record.getMsgType());
        columns.put("msg_info", record.getMsgInfo());
        columns.put("send_receive", record.getSendReceive());
        columns.put("scope", record.getScope());
        columns.put("send_time", record.getSendTime());
        columns.put("receive_time", record.getReceiveTime());
        columns.put("create_time", record.getCreateTime());
        columns.put("modify_time", record.getModifyTime());
        // Dropping null columns lets the table defaults apply. For example, a record with only
        // userId, msgType, msgInfo and sendTime gives INSERT INTO chat_record (user_id, msg_type,
        // msg_info, send_time) VALUES (?, ?, ?, ?). Column names come only from the fixed keys
        // above; values go through placeholders.
        columns.values().removeIf(value -> value == null);
        List<Object> values = new ArrayList<>(columns.values());
        String sql = "INSERT INTO chat_record (" + String.join(", ", columns.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        int rows = jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            new ArgumentPreparedStatementSetter(values.toArray()).setValues(ps);
            return ps;
        }, keyHolder);
        // getKey expects exactly one generated key. If there is none, it returns null and
        // longValue throws; if there are several, getKey throws.
        record.setId(keyHolder.getKey().longValue());
        return rows;
    }

    @Override
    public int updateReceiveTime(ChatRecord record) {
        // Returns the number of rows changed, which is 0 when no row has that Id. Null times are
        // written as NULL.
        return jdbcTemplate.update("UPDATE chat_record SET receive_time = ?, modify_time = ? WHERE id = ?",
                record.getReceiveTime(), record.getModifyTime(), record.getId());
    }
}
