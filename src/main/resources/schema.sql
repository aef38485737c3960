CREATE TABLE IF NOT EXISTS chat_record (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    staff_id BIGINT,
    msg_type INT NOT NULL,
    msg_info TEXT,
    send_receive INT NOT NULL,
    scope INT NOT NULL DEFAULT 0,
    send_time DATETIME(3) NOT NULL,
    receive_time DATETIME(3),
    create_time DATETIME(3) NOT NULL,
    modify_time DATETIME(3)
) DEFAULT CHARSET = utf8mb4;
