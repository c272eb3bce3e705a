/*
 * Tag attached to each attendee row view, recording the attendee's userId, a type, the status that
 * chose its icon, and the owning adapter.
 */
package com.zalsabex.wanghuimeeting.adapter;

/**
 * {@link AttendeeTag}与会者视口资源标签
 * */
public class AttendeeTag {
    /** 会场标识 */
    public long userId;
    /** 与会者资源类型 */
    public int type;
    /** 与会者状态 */
    public short status;
    final AttendeeAdapter adapter;
    
    public AttendeeTag(AttendeeAdapter adapter) { 
        this.adapter = adapter;
        userId = 0;
        type = -1;
        status = -1;
    }
}
