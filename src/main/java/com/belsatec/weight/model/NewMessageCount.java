package com.belsatec.weight.model;

/**
 * Reply of /app/new_message_count (unread nutritionist messages).
 */
public class NewMessageCount {
}
