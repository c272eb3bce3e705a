package com.base.surface;

/**
 * rotation holds the formatTimestamp type used to name the record's file.
 */
class LogRecord
{
	public int level;//优先级
	public int rotation;
	public String fileName;//所属文件
	public String  message;//消息体
}
