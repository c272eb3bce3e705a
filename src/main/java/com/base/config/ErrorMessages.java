/*
 * Turns a numeric status code into a Chinese message for display, with fixed text for each known
 * code and a formatted numeric fallback for the rest.
 */
package com.base.config;

import com.base.surface.Unsigned;

public class ErrorMessages {
    public static String getErrorMessage(int errorID) {
        String errorMessage = "";

        // Only the low 16 bits of errorID are matched, as a signed short. An errorID of 60000
        // becomes 60000 - 65536 = -5536 and hits the first case, and 65536 becomes 0 and reads as
        // success.
        switch ((short) errorID) {
        case -5536:
            errorMessage = "认证失败：用户名或密码不正确";
            break;
        case -5494:
            errorMessage = "账号未找到";
            break;
        case -5492:
            errorMessage = "会议室已经达到人数上限";
            break;
        case -5491:
            errorMessage = "已经达到服务器最大并发数";
            break;
        case -5490:
            errorMessage = "正忙，请稍候再试";
            break;
        case -5488:
            errorMessage = "会议室密码错误";
            break;
        case -5486:
            errorMessage = "账号已经存在";
            break;
        case -5484:
            errorMessage = "数据异常";
            break;
        case -5483:
            errorMessage = "认证失败: 验证过程超时";
            break;
        case -5473:
            errorMessage = "等待处理中";
            break;
        case -5471:
            errorMessage = "已取消进入会议室";
            break;
        case -5470:
            errorMessage = "管理员拒绝了您的进入会议室的请求";
            break;
        case -5469:
            errorMessage = "管理员授权进入会议室";
            break;
        case -5468:
            errorMessage = "您没有权限进入该会议室";
            break;
        case -5466:
            errorMessage = "非本企业会议室，您无权进入该会议室";
            break;
        case -5465:
            errorMessage = "认证失败: 当前用户已被禁用";
            break;
        case -5428:
            errorMessage = "会议室已经被删除";
            break;
        case -4533:
            errorMessage = "网络连接失败";
            break;
        // Shares its message text with -4533.
        case -4522:
            errorMessage = "网络连接失败";
            break;
        case -4521:
            errorMessage = "您没有操作权限";
            break;
        case -4514:
            errorMessage = "停止线程";
            break;
        case 0:
            errorMessage = "成功";
            break;
        // An unknown code is shown by number, after the truncated short is passed through
        // Unsigned.unsignedShort.
        default:
            errorMessage = String.format("错误:%d",
                    Unsigned.unsignedShort((short) errorID));
            break;
        }

        return errorMessage;
    }
}
