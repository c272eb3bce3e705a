package com.net.api;

import com.base.config.PacketHeader;

/**
 * 客户端连接管理器
 * */
public interface ClientManager {

    /**
     * 是否发送视频
     * 
     * @param mask 选项
     * @return 1:发送，0:不发送
     */
    int getVideoEnabled(byte mask);

    /**
     * 设置视频通道是否运行
     * 
     * @param mask 选项
     * @param running 1:运行
     * @return 错误码
     */
    int setVideoRunning(byte mask, int running);

    /**
     * 发送视频数据
     * 
     * @param cat 连接类型
     * @param param 参数一
     * @param opcode 操作码
     * @param data 数据内容
     * @param size 数据长度
     * @param bforce 是否是强制
     * @param h 包头
     * @return 错误码
     */
    int sendVideo(char cat, short param, short opcode, byte[] data, int size,
            boolean bforce, PacketHeader h);

    /**
     * 发送数据
     * 
     * @param handle
     * @param opcode
     * @param data
     * @param size
     * @param force
     * @return 错误码
     */
    int sendOnHandle(short handle, short opcode, byte[] data,
                     int size, boolean force);

    /**
     *  获得连接
     * 
     * @param index 索引
     * @return 连接对象
     */
    NetConnection getConnection(short index);

    /**
     * 初始化
     *
     * @param id 标识
     * @param mode 模式
     * @param sendBufferSize 发送缓冲大小
     * @param receiveBufferSize 接收缓冲大小
     * @param callback 回调接口
     */
    public void init(short id, int mode, int sendBufferSize, int receiveBufferSize, ClientCallback callback);

    /**
     * 关闭
     */
    public void close();

    /**
     * 设置是否发送视频
     * 
     * @param mask  选项
     * @param value 1:发送
     * @return 错误码
     */
    public int setVideoEnabled(byte mask, int value);

    /**
     * 新建连接
     * 
     * @return 连接对象
     */
    public NetConnection createConnection();

    /**
     * 关闭连接
     * 
     * @param index 关闭句柄
     */
    public void closeConnection(short index);

    /**
     * 检测 handle是否连接
     * 
     * @param handle
     * @return true:已连接，false:未连接
     */
    public boolean isConnected(short handle);

    /**
     * 释放连接
     * 
     * @param index 连接句柄
     */
    public void releaseConnection(short index);
};
