/*
 * Validates the server form's host and two ports. When they pass, it hands them to the
 * application's addServer and selectServer and closes the screen. Checks run in a fixed order:
 * empty host, empty TCP port, empty UDP port, UDP range, then TCP range. Each failure shows a
 * toast and stops. An empty UDP field counts as port 0 only so that the range check can run; the
 * save branch is reached only when both port fields are filled.
 */
package com.zalsabex.wanghuimeeting;

import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

/**
 * Save button handler: reads host and both ports, and stores the server only when all three fields
 * are non-empty and both ports lie in 0-65535.
 */
class SwitchLoginServerSaveListener implements View.OnClickListener {
    final SwitchLoginServer server;

    SwitchLoginServerSaveListener(SwitchLoginServer server) {
        this.server = server;
    }

    @Override
    public void onClick(View view) {
        String ip = server.ipEdit.getText().toString().trim();
        String tcpPortText = server.tcpPortEdit.getText().toString().trim();
        String udpPortText = server.udpPortEdit.getText().toString().trim();

        if (ip.length() == 0) {
            Toast.makeText(server, "请输入服务器ip地址", Toast.LENGTH_SHORT).show();
            if (!Patterns.WEB_URL.matcher(ip).matches()) {
                Toast.makeText(server, "ip格式错误", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Example: "70000" parses to 70000 and fails the range check below. "99999999999"
        // overflows an int, becomes -1 and fails it too.
        int udpPort = udpPortText.length() == 0 ? 0 : parsePort(udpPortText);
        if (tcpPortText.length() == 0) {
            Toast.makeText(server, "请输入tcp端口号", Toast.LENGTH_SHORT).show();
            if (udpPort < 0 || udpPort > 65535) {
                Toast.makeText(server, "UDP端口无效", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        int tcpPort = parsePort(tcpPortText);
        if (udpPortText.length() == 0) {
            Toast.makeText(server, "请输入udp端口号", Toast.LENGTH_SHORT).show();
            if (tcpPort < 0 || tcpPort > 65535) {
                Toast.makeText(server, "TCP端口无效", Toast.LENGTH_SHORT).show();
            }
        } else if (udpPort < 0 || udpPort > 65535) {
            Toast.makeText(server, "UDP端口无效", Toast.LENGTH_SHORT).show();
        } else if (tcpPort < 0 || tcpPort > 65535) {
            Toast.makeText(server, "TCP端口无效", Toast.LENGTH_SHORT).show();
        } else {
            server.app.addServer(0, ip, udpPort, tcpPort);
            server.app.selectServer(ip, udpPort, tcpPort);
            // finish is called only here, so any invalid input keeps the screen open for
            // correction.
            server.finish();
        }
    }

    /** The port typed, or -1 when its digits are past an int's range. */
    private static int parsePort(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
